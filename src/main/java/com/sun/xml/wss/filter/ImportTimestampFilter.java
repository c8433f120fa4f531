/*
 * Checks the wsu:Timestamp that is the security header's next element. When it has a wsu:Expires
 * child, that text is parsed as an XML Schema dateTime and must not lie before the current clock;
 * only then does the timestamp become the current header element.
 */
package com.sun.xml.wss.filter;

import com.sun.xml.wss.MessageConstants;
import com.sun.xml.wss.SecurableSoapMessage;
import com.sun.xml.wss.SecurityHeader;
import com.sun.xml.wss.XMLUtil;
import com.sun.xml.wss.XWSSecurityException;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.soap.SOAPElement;

/**
 * Rejects a wsu:Timestamp whose wsu:Expires lies in the past.
 */
public class ImportTimestampFilter extends FilterBase {

    public void process(SecurableSoapMessage secureMessage) throws XWSSecurityException {
        SecurityHeader securityHeader = secureMessage.findSecurityHeader();
        SOAPElement timestamp = securityHeader.getNextHeaderElement();
        SOAPElement expires = XMLUtil.getChildElement(timestamp, MessageConstants.WSU_NS, "Expires");
        // Without wsu:Expires the timestamp is accepted as it is.
        if ( expires != null ) {
            long expiry = 0;
            try {
                // Text that is no valid dateTime raises IllegalArgumentException, which is wrapped
                // like the factory failure.
                expiry = DatatypeFactory.newInstance().newXMLGregorianCalendar(
                        expires.getTextContent().trim()).toGregorianCalendar().getTimeInMillis();
            } catch ( DatatypeConfigurationException | IllegalArgumentException e ) {
                throw new XWSSecurityException(e);
            }
            // Only a strictly earlier expiry fails; one equal to the current millisecond still
            // passes.
            if ( expiry < System.currentTimeMillis() ) {
                throw new XWSSecurityException("wsu:Timestamp has expired");
            }
        }
        securityHeader.setCurrentHeaderElement(timestamp);
    }
}
