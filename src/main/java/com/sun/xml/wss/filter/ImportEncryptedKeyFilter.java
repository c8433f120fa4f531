package com.sun.xml.wss.filter;

import com.sun.xml.wss.KeyInfoHeaderBlock;
import com.sun.xml.wss.MessageConstants;
import com.sun.xml.wss.ReferenceListHeaderBlock;
import com.sun.xml.wss.SecurableSoapMessage;
import com.sun.xml.wss.XMLUtil;
import com.sun.xml.wss.XWSSecurityException;

import javax.xml.soap.SOAPElement;

import org.apache.xml.security.encryption.XMLCipher;
import org.apache.xml.security.encryption.XMLEncryptionException;

/**
 * Unwraps the key of the next header element with the receiver's private key that its
 * ds:KeyInfo/ds:KeyName names, and leaves it under the filter parameter "SecretKey", and its
 * nested xenc:ReferenceList under "ReferenceList", for DecryptReferenceListFilter, which marks the
 * element processed once it decrypted them.
 */
public class ImportEncryptedKeyFilter extends FilterBase {

    public void process(SecurableSoapMessage secureMessage) throws XWSSecurityException {
        SOAPElement encryptedKey = secureMessage.findSecurityHeader().getNextHeaderElement();
        SOAPElement keyInfo = XMLUtil.getChildElement(encryptedKey, MessageConstants.DSIG_NS, "KeyInfo");
        String alias = keyInfo == null ? null : new KeyInfoHeaderBlock(keyInfo).getKeyNameString(0);
        if ( alias == null ) {
            throw new XWSSecurityException("ds:KeyInfo/ds:KeyName expected in xenc:EncryptedKey");
        }
        try {
            XMLCipher cipher = XMLCipher.getInstance();
            cipher.init(XMLCipher.UNWRAP_MODE, secureMessage.getKey(alias));
            // XMLCipher takes only the key's algorithm, AES, from the data algorithm URI.
            secureMessage.setFilterParameter("SecretKey", cipher.decryptKey(
                    cipher.loadEncryptedKey(secureMessage.getSOAPMessage().getSOAPPart(), encryptedKey),
                    XMLCipher.AES_128));
        } catch ( XMLEncryptionException e ) {
            throw new XWSSecurityException(e);
        }
        SOAPElement referenceList = XMLUtil.getChildElement(encryptedKey, MessageConstants.XENC_NS, "ReferenceList");
        secureMessage.setFilterParameter("ReferenceList", referenceList == null
                ? new ReferenceListHeaderBlock() : new ReferenceListHeaderBlock(referenceList));
    }
}
