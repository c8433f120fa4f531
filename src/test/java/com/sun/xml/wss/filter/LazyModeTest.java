/*
 * Runs the header walk twice on the same message. A filter without requirements processes the
 * header and records the operations log, then a lazy filter built with the requirements matches
 * them against that log. The tests show that requirements must follow the log's order and that an
 * allow-requirement may be passed over. A log entry that no requirement claims is a violation, and
 * optional targets and target paths are reported as in eager mode.
 */
package com.sun.xml.wss.filter;

import static com.sun.xml.wss.filter.ExtendedProcessSecurityHeaderFilterTest.require;
import static com.sun.xml.wss.filter.ExtendedProcessSecurityHeaderFilterTest.violation;
import static com.sun.xml.wss.filter.Sender.qname;
import static com.sun.xml.wss.filter.Sender.targets;
import static org.junit.Assert.assertEquals;

import com.sun.xml.wss.SecurableSoapMessage;
import com.sun.xml.wss.configuration.AllowEncryption;
import com.sun.xml.wss.configuration.DecryptRequirement;
import com.sun.xml.wss.configuration.SecurityRequirements;
import com.sun.xml.wss.configuration.UsernamePasswordRequirement;
import com.sun.xml.wss.configuration.VerifyRequirement;

import org.junit.Test;

/**
 * Lazy mode: an eager filter without requirements records the operations log, then a lazy filter
 * checks it against the requirements.
 */
public class LazyModeTest {

    static void check(SecurableSoapMessage message, SecurityRequirements requirements) throws Exception {
        ExtendedProcessSecurityHeaderFilter eager = new ExtendedProcessSecurityHeaderFilter();
        // Logging is switched on before process, as the lazy pass reads the log that this pass
        // writes.
        eager.enableOperationsLog(true);
        eager.process(message);
        ExtendedProcessSecurityHeaderFilter lazy = new ExtendedProcessSecurityHeaderFilter(requirements);
        lazy.setLazy(true);
        lazy.process(message);
    }

    /** Header: UsernameToken with nonce and digest, certificate, Signature over the Body, EncryptedKey for its content. */
    static SecurableSoapMessage signedAndEncrypted() throws Exception {
        return new Sender(true).encryptForReceiver("body").sign("body").username("alice", "secret", true).receive();
    }

    @Test
    public void requirementsClaimTheLogInOrder() throws Exception {
        VerifyRequirement verifyBody = new VerifyRequirement(targets(qname("Body")));
        DecryptRequirement decryptBody = new DecryptRequirement(targets(qname("Body")));
        UsernamePasswordRequirement user = new UsernamePasswordRequirement(false, false);
        // Requirements in the header's order: token, signature, then encryption.
        check(signedAndEncrypted(), require(user, verifyBody, decryptBody));
        // A leading AllowEncryption does not stop the remaining requirements from matching.
        check(signedAndEncrypted(), require(new AllowEncryption(targets(qname("Body"))), user, verifyBody, decryptBody));
        // The encryption entry in the log is claimed by no requirement.
        assertEquals("Message does not strictly conform to the policy",
                violation(() -> check(signedAndEncrypted(), require(user, verifyBody))));
        // Decryption is required before verification, but the log holds the signature first.
        assertEquals("Expected xenc:Encryption element not found",
                violation(() -> check(signedAndEncrypted(), require(user, decryptBody, verifyBody))));
    }

    @Test
    public void optionalTargets() throws Exception {
        // Only the Body is signed; the optional note target needs no match.
        check(new Sender(true).sign("body").receive(), require(targets(qname("note")), new VerifyRequirement(targets(qname("Body")))));
        // The same sets as in the eager test: note is signed but is neither required nor optional.
        assertEquals("More elements signed than required and allowed", violation(() -> check(new Sender(true).sign("body", "note").receive(),
                require(targets(qname("order")), new VerifyRequirement(targets(qname("Body")))))));
    }

    @Test
    public void uncoveredTargetIsNamedByItsPath() throws Exception {
        // The uncovered target is named by its XPath from the envelope, using the document's own
        // prefixes.
        assertEquals("Target for signature: /S:Envelope/S:Body/o:note does not meet the requirement",
                violation(() -> check(new Sender(true).sign("body").receive(), require(new VerifyRequirement(targets(qname("note")))))));
    }
}
