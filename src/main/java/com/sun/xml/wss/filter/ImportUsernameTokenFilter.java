/*
 * Authenticates the wsse:UsernameToken that is the security header's next element against the
 * message's password store, then checks it against an optional requirement and may log what it
 * carried. The expected password is looked up by the trimmed username, turned into a digest when
 * the token's password is digested, and compared with the sent text. The nonce and digest
 * requirements apply only after that comparison, so a wrong password is a plain
 * XWSSecurityException rather than a policy violation.
 */
package com.sun.xml.wss.filter;

import com.sun.xml.wss.ExtendedMessageFilter;
import com.sun.xml.wss.MessageConstants;
import com.sun.xml.wss.PolicyViolationException;
import com.sun.xml.wss.SecurableSoapMessage;
import com.sun.xml.wss.SecurityHeader;
import com.sun.xml.wss.XMLUtil;
import com.sun.xml.wss.XWSSecurityException;
import com.sun.xml.wss.configuration.SecurityRequirement;
import com.sun.xml.wss.configuration.UsernamePasswordRequirement;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import javax.xml.soap.SOAPElement;

/**
 * Authenticates the user of the next header element: a text password must equal the user's, a
 * digested one Base64(SHA-1(nonce bytes + Created + password)). With a requirement, a required
 * nonce or digest that the token lacks is a policy violation.
 */
public class ImportUsernameTokenFilter extends FilterBase implements ExtendedMessageFilter {

    private static final String WSSE_NS = MessageConstants.WSSE_NS;

    public ImportUsernameTokenFilter() {
    }

    /**
     * The requirement must be a UsernamePasswordRequirement, because process casts it to one.
     */
    public ImportUsernameTokenFilter(SecurityRequirement requirement) {
        this.requirement = requirement;
    }

    public void process(SecurableSoapMessage secureMessage) throws XWSSecurityException {
        SecurityHeader securityHeader = secureMessage.findSecurityHeader();
        SOAPElement token = securityHeader.getNextHeaderElement();
        SOAPElement username = XMLUtil.getChildElement(token, WSSE_NS, "Username");
        SOAPElement password = XMLUtil.getChildElement(token, WSSE_NS, "Password");
        SOAPElement nonce = XMLUtil.getChildElement(token, WSSE_NS, "Nonce");
        SOAPElement created = XMLUtil.getChildElement(token, MessageConstants.WSU_NS, "Created");
        // DOM getAttribute yields an empty string for a missing Type, so a password without Type
        // counts as text.
        boolean digest = password != null && password.getAttribute("Type").endsWith("#PasswordDigest");

        String expected = secureMessage.getPassword(username == null ? null : username.getTextContent().trim());
        if ( expected != null && digest ) {
            // A missing nonce or Created enters the hash as empty input. Example: a 16-byte nonce,
            // the Created text and the stored password are hashed in that order, and the 20-byte
            // SHA-1 result becomes 28 Base64 characters, which must equal the sent text.
            expected = digest(nonce == null ? new byte[0] : Base64.getMimeDecoder().decode(nonce.getTextContent().trim()),
                    created == null ? "" : created.getTextContent().trim(), expected);
        }
        // Fails when the store has no password for the user, when the token sends none, or when
        // the texts differ.
        if ( expected == null || password == null || !expected.equals(password.getTextContent().trim()) ) {
            throw new XWSSecurityException("Authentication of wsse:UsernameToken failed");
        }

        if ( requirement != null ) {
            UsernamePasswordRequirement upReq = (UsernamePasswordRequirement) requirement;
            if ( upReq.getNonceRequired() && nonce == null ) {
                throw new PolicyViolationException("Receiver requires a wsse:Nonce in wsse:UsernameToken");
            }
            if ( upReq.getPasswordDigestRequired() && !digest ) {
                throw new PolicyViolationException("Receiver requires a digested password in wsse:UsernameToken");
            }
        }
        // Reached only when every check has passed, so a rejected token never becomes the current
        // header element.
        securityHeader.setCurrentHeaderElement(token);
        if ( logOperations ) {
            Set references = new HashSet();
            // The logged entry describes what the token carried (nonce present, digest used), not
            // what was required.
            references.add(new UsernamePasswordRequirement(nonce != null, digest));
            secureMessage.getOperationsLog().add(new SecurableSoapMessage.OperationsLogItem(2, references));
        }
    }

    private static String digest(byte[] nonce, String created, String password) throws XWSSecurityException {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(nonce);
            sha1.update(created.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(sha1.digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch ( NoSuchAlgorithmException e ) {
            throw new XWSSecurityException(e);
        }
    }
}
