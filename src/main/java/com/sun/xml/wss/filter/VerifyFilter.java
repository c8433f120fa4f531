/*
 * Verifies the ds:Signature that is the security header's next element. It finds the signer's
 * certificate among the filter parameters by the URI of the signature's security token reference.
 * It then collects each element that a ds:Reference URI names, marking that element's Id attribute
 * as a DOM ID, and checks the signature value with the certificate. Only after that is the
 * collected set tested against the requirement's targets, the signature made the current header
 * element, and, with logging on, the signed set logged.
 */
package com.sun.xml.wss.filter;

import com.sun.xml.wss.ExtendedMessageFilter;
import com.sun.xml.wss.MessageConstants;
import com.sun.xml.wss.SecurableSoapMessage;
import com.sun.xml.wss.SecurityHeader;
import com.sun.xml.wss.XMLUtil;
import com.sun.xml.wss.XWSSecurityException;
import com.sun.xml.wss.configuration.SecurityRequirement;
import com.sun.xml.wss.configuration.VerifyRequirement;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.xml.soap.SOAPElement;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.XMLSignature;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Verifies the signature of the next header element with the imported certificate that its
 * ds:KeyInfo/wsse:SecurityTokenReference/wsse:Reference names. The elements its ds:Reference
 * URIs name are the signed set, which must then meet the requirement's targets.
 */
public class VerifyFilter extends FilterBase implements ExtendedMessageFilter {

    public VerifyFilter() {
    }

    /**
     * A null optionalTargets leaves signed elements beyond the required ones unchecked.
     */
    public VerifyFilter(SecurityRequirement requirement, ArrayList optionalTargets) {
        this.requirement = requirement;
        this.optionalTargets = optionalTargets;
    }

    public void process(SecurableSoapMessage secureMessage) throws XWSSecurityException {
        SecurityHeader securityHeader = secureMessage.findSecurityHeader();
        SOAPElement signature = securityHeader.getNextHeaderElement();
        String wsu = MessageConstants.WSU_NS;
        SOAPElement reference = XMLUtil.getChildElement(XMLUtil.getChildElement(XMLUtil.getChildElement(
                signature, MessageConstants.DSIG_NS, "KeyInfo"), MessageConstants.WSSE_NS, "SecurityTokenReference"),
                MessageConstants.WSSE_NS, "Reference");
        // A URI such as "#cert" matches the key that ImportCertificateTokenFilter stores ("#" plus
        // the token's wsu:Id), so the certificate token has to be processed before this signature.
        Object certificate = reference == null ? null : secureMessage.getFilterParameter(reference.getAttribute("URI"));
        // Also fails when the parameter is absent or holds an object of another type.
        if ( !(certificate instanceof X509Certificate) ) {
            throw new XWSSecurityException("No imported certificate for ds:Signature");
        }

        Set signed = new HashSet();
        NodeList references = signature.getElementsByTagNameNS(MessageConstants.DSIG_NS, "Reference");
        for ( int i = 0; i < references.getLength(); i++ ) {
            String uri = ((Element) references.item(i)).getAttribute("URI");
            Element element = (Element) secureMessage.getElementById(uri);
            if ( element == null ) {
                throw new XWSSecurityException("Signed element " + uri + " not found");
            }
            // Registering the attribute as an ID lets the signature library resolve the
            // same-document "#id" references while it checks the value. A wsu:Id is preferred, and
            // an unqualified Id attribute is the fallback.
            if ( element.hasAttributeNS(wsu, "Id") ) {
                element.setIdAttributeNS(wsu, "Id", true);
            } else {
                element.setIdAttribute("Id", true);
            }
            signed.add(element);
        }
        boolean valid = false;
        try {
            valid = new XMLSignature(signature, "").checkSignatureValue((X509Certificate) certificate);
        } catch ( XMLSecurityException e ) {
            throw new XWSSecurityException(e);
        }
        // A bad signature is a plain XWSSecurityException, unlike the target mismatches below,
        // which are policy violations.
        if ( !valid ) {
            throw new XWSSecurityException("Signature verification failed");
        }

        // Targets are checked only for a valid signature, and the requirement must be a
        // VerifyRequirement.
        if ( requirement != null ) {
            checkTargets(secureMessage, ((VerifyRequirement) requirement).getTargets(), signed, true);
        }
        securityHeader.setCurrentHeaderElement(signature);
        if ( logOperations ) {
            secureMessage.getOperationsLog().add(new SecurableSoapMessage.OperationsLogItem(0, signed));
        }
    }
}
