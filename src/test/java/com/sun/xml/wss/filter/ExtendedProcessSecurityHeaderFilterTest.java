/*
 * Eager mode: each job of the security header walk, run as a SOAP runtime runs it.
 */
package com.sun.xml.wss.filter;

import static com.sun.xml.wss.filter.Sender.qname;
import static com.sun.xml.wss.filter.Sender.targets;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.xml.wss.MessageConstants;
import com.sun.xml.wss.PolicyViolationException;
import com.sun.xml.wss.SecurableSoapMessage;
import com.sun.xml.wss.WssSoapFaultException;
import com.sun.xml.wss.XWSSecurityException;
import com.sun.xml.wss.configuration.AllowEncryption;
import com.sun.xml.wss.configuration.AllowSignature;
import com.sun.xml.wss.configuration.DecryptRequirement;
import com.sun.xml.wss.configuration.SecurityRequirement;
import com.sun.xml.wss.configuration.SecurityRequirements;
import com.sun.xml.wss.configuration.UsernamePasswordRequirement;
import com.sun.xml.wss.configuration.VerifyRequirement;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.xml.soap.AttachmentPart;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/**
 * Each test builds messages with Sender, whose header blocks end up in reverse order of the
 * builder calls. It runs ExtendedProcessSecurityHeaderFilter without setLazy and tells plain
 * rejections apart from policy violations.
 */
public class ExtendedProcessSecurityHeaderFilterTest {

    /**
     * Five minutes after class loading, so timestamps built with it stay valid for the whole run.
     */
    static final Instant LATER = Instant.now().plusSeconds(300);

    static SecurityRequirements require(ArrayList optionalTargets, SecurityRequirement... requirements) {
        // A first argument of false demands no timestamp; the timestamp test passes true and gets
        // a violation for a message that has none.
        SecurityRequirements list = new SecurityRequirements(false, optionalTargets);
        list.addAll(Arrays.asList(requirements));
        return list;
    }

    static SecurityRequirements require(SecurityRequirement... requirements) {
        // Without optional targets, extra signed or encrypted elements are not checked.
        return require(null, requirements);
    }

    static void process(SecurityRequirements requirements, SecurableSoapMessage message) throws XWSSecurityException {
        new ExtendedProcessSecurityHeaderFilter(requirements).process(message);
    }

    /** A failure that no optional requirement may pass over: not a policy violation. */
    static void assertRejected(ThrowingRunnable run) {
        assertFalse(assertThrows(XWSSecurityException.class, run) instanceof PolicyViolationException);
    }

    static String violation(ThrowingRunnable run) {
        // Returns the message so that callers can assert which rule failed.
        return assertThrows(PolicyViolationException.class, run).getMessage();
    }

    static String item(SecurableSoapMessage message, String localName) throws Exception {
        // Reads the first o:item in the Body; it shows "book" only once any encryption around it
        // has been undone.
        return message.getSOAPMessage().getSOAPBody().getElementsByTagNameNS("urn:order", localName).item(0).getTextContent();
    }

    @Test
    public void messageWithoutSecurityHeader() throws Exception {
        SecurableSoapMessage message = new Sender(false).receive();
        // Without requirements, a message lacking wsse:Security passes untouched, but such a
        // message cannot meet a verify requirement.
        new ExtendedProcessSecurityHeaderFilter().process(message);
        assertEquals("book", item(message, "item"));
        assertThrows(XWSSecurityException.class,
                () -> process(require(new VerifyRequirement(targets(qname("Body")))), new Sender(false).receive()));
    }

    @Test
    public void signatureWithCertificateToken() throws Exception {
        SecurityRequirements verifyBody = require(new VerifyRequirement(targets(qname("Body"))));
        // The timestamp is signed as well, but with no optional targets given that extra element
        // is accepted.
        process(verifyBody, new Sender(true).timestamp(LATER).sign("body", "ts").receive());

        Sender forged = new Sender(true).sign("body");
        // Changing the note after signing breaks the digest of the Body reference that contains
        // it.
        forged.byId("note").setTextContent("forged");
        assertRejected(() -> process(verifyBody, forged.receive()));

        KeyStore untrusting = Sender.load();
        // Without the signer entry, the certificate token is not trusted.
        untrusting.deleteEntry("signer");
        assertRejected(() -> process(verifyBody, new Sender(true).sign("body").receive(untrusting)));

        // The signed set is {Body, note}. The Body target removes Body and the optional order
        // target removes only order, so note is left over.
        assertEquals("More elements signed than required and allowed", violation(() -> process(
                require(targets(qname("order")), new VerifyRequirement(targets(qname("Body")))),
                new Sender(true).sign("body", "note").receive())));
    }

    @Test
    public void usernameToken() throws Exception {
        // A text password without nonce or digest, then a digested password with nonce, each
        // meeting its own requirement.
        process(require(new UsernamePasswordRequirement(false, false)), new Sender(true).username("alice", "secret", false).receive());
        process(require(new UsernamePasswordRequirement(true, true)), new Sender(true).username("alice", "secret", true).receive());
        // A wrong password is rejected before the requirement is looked at.
        assertRejected(() -> process(require(new UsernamePasswordRequirement(false, false)),
                new Sender(true).username("alice", "wrong", true).receive()));
        // The text password is correct, but the requirement asks for a digest.
        violation(() -> process(require(new UsernamePasswordRequirement(false, true)),
                new Sender(true).username("alice", "secret", false).receive()));
    }

    @Test
    public void timestamp() throws Exception {
        new ExtendedProcessSecurityHeaderFilter().process(new Sender(true).timestamp(LATER).receive());
        // Expired one second before the message is built.
        assertRejected(() -> new ExtendedProcessSecurityHeaderFilter().process(
                new Sender(true).timestamp(Instant.now().minusSeconds(1)).receive()));
        // true demands a timestamp, and the signed message below has none.
        SecurityRequirements withTimestamp = new SecurityRequirements(true, null);
        withTimestamp.add(new VerifyRequirement(targets(qname("Body"))));
        assertEquals("wsu:Timestamp element not found in message",
                violation(() -> process(withTimestamp, new Sender(true).sign("body").receive())));
    }

    @Test
    public void encryptedKeyDecryptsBodyContent() throws Exception {
        SecurableSoapMessage message = new Sender(true).encryptForReceiver("body").receive();
        // Encrypting only the Body's content keeps the Body element as the target that is
        // decrypted.
        process(require(new DecryptRequirement(targets(qname("Body")))), message);
        assertEquals("book", item(message, "item"));
        // The encrypted element is order, so the note target is not covered.
        violation(() -> process(require(new DecryptRequirement(targets(qname("note")))),
                new Sender(true).encryptForReceiver("order").receive()));
    }

    @Test
    public void referenceListDecryptsByKeyName() throws Exception {
        SecurableSoapMessage last = new Sender(true).encryptByName("order").receive();
        process(require(new DecryptRequirement(targets(qname("order")))), last);
        assertEquals("book", item(last, "item"));

        // attachment() followed by encryptByName() puts the ReferenceList ahead of the
        // attachment's EncryptedData in the header, and both must be processed.
        SecurableSoapMessage followed = new Sender(true).attachment("a", "first").encryptByName("order").receive();
        process(require(new DecryptRequirement(targets(qname("order")))), followed);
        assertEquals("book", item(followed, "item"));
        assertTrue(followed.isAttachmentProcessed("ed-a"));
    }

    @Test
    public void encryptedAttachments() throws Exception {
        // Two header EncryptedData blocks with b's first, for attachments added as a then b.
        SecurableSoapMessage message = new Sender(true).attachment("a", "first").attachment("b", "second").receive();
        // one requirement: the second EncryptedData, already decrypted, must not take another
        process(require(new DecryptRequirement(new ArrayList())), message);
        Iterator parts = message.getSOAPMessage().getAttachments();
        assertEquals("first", new String(((AttachmentPart) parts.next()).getRawContentBytes(), StandardCharsets.UTF_8));
        AttachmentPart second = (AttachmentPart) parts.next();
        assertEquals("second", new String(second.getRawContentBytes(), StandardCharsets.UTF_8));
        // Sender attached the part as application/octet-stream; text/plain is the MimeType its
        // EncryptedData carries.
        assertEquals("text/plain", second.getContentType());
    }

    @Test
    public void requirementsAreMetInOrder() throws Exception {
        // This message does not meet the AllowSignature requirement, so it is passed over, while
        // the VerifyRequirement after it is met.
        process(require(new AllowSignature(targets(qname("note"))), new VerifyRequirement(targets(qname("Body")))),
                new Sender(true).sign("body").receive());
        process(require(new AllowEncryption(targets(qname("note"))), new DecryptRequirement(targets(qname("Body")))),
                new Sender(true).encryptForReceiver("body").receive());
        // Only a signature is present, so the decrypt requirement stays unmet.
        assertEquals("Not all Security Requirements are met", violation(() -> process(
                require(new VerifyRequirement(targets(qname("Body"))), new DecryptRequirement(targets(qname("Body")))),
                new Sender(true).sign("body").receive())));
        // sign("order") then sign("body") produces two signatures, with body's first, against a
        // single requirement.
        assertEquals("Additional Security found than required in the message", violation(() -> process(
                require(new VerifyRequirement(targets(qname("Body")))), new Sender(true).sign("order").sign("body").receive())));
    }

    @Test
    public void unknownHeaderElementIsInvalidSecurity() throws Exception {
        Sender sender = new Sender(true);
        // An element from an unknown namespace, placed first in the header.
        sender.prepend("<x:Unknown xmlns:x='urn:other'/>");
        WssSoapFaultException fault = assertThrows(WssSoapFaultException.class,
                () -> new ExtendedProcessSecurityHeaderFilter().process(sender.receive()));
        // Rejected as a SOAP fault with the invalid-security code, not as a policy violation.
        assertEquals(MessageConstants.WSSE_INVALID_SECURITY, fault.getFaultCode());
    }
}
