package com.sun.xml.wss.filter;

import com.sun.xml.wss.ReferenceListHeaderBlock;
import com.sun.xml.wss.SecurableSoapMessage;
import com.sun.xml.wss.XWSSecurityException;

/**
 * Leaves the next header element's references under the filter parameter "ReferenceList" for
 * DecryptReferenceListFilter, which marks the element processed once it decrypted them.
 */
public class ImportReferenceListFilter extends FilterBase {

    public void process(SecurableSoapMessage secureMessage) throws XWSSecurityException {
        secureMessage.setFilterParameter("ReferenceList",
                new ReferenceListHeaderBlock(secureMessage.findSecurityHeader().getNextHeaderElement()));
    }
}
