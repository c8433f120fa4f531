package com.sun.xml.wss.filter;

import com.sun.xml.wss.MessageConstants;
import com.sun.xml.wss.SecurableSoapMessage;
import com.sun.xml.wss.SecurityHeader;
import com.sun.xml.wss.XWSSecurityException;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.xml.soap.SOAPElement;

/**
 * Decodes the base64 X.509 certificate of the next header element, which the key store must
 * trust, and keeps it as filter parameter "#" + its wsu:Id for the signatures that refer to it.
 */
public class ImportCertificateTokenFilter extends FilterBase {

    public void process(SecurableSoapMessage secureMessage) throws XWSSecurityException {
        SecurityHeader securityHeader = secureMessage.findSecurityHeader();
        SOAPElement token = securityHeader.getNextHeaderElement();
        X509Certificate certificate = null;
        try {
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(Base64.getMimeDecoder().decode(token.getTextContent().trim())));
        } catch ( CertificateException | IllegalArgumentException e ) {
            throw new XWSSecurityException(e);
        }
        if ( !secureMessage.isTrusted(certificate) ) {
            throw new XWSSecurityException("Certificate not trusted: " + certificate.getSubjectX500Principal());
        }
        secureMessage.setFilterParameter("#" + token.getAttributeNS(MessageConstants.WSU_NS, "Id"), certificate);
        securityHeader.setCurrentHeaderElement(token);
    }
}
