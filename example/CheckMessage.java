/*
 * Example of the caller's part, what a SOAP runtime does: builds a SecurableSoapMessage from a
 * message file and the receiver's key store and users, runs the filter with the requirements
 * given as words (see the README), and prints the outcome, the operations log and the message.
 */
import com.sun.xml.wss.SecurableSoapMessage;
import com.sun.xml.wss.Target;
import com.sun.xml.wss.WssSoapFaultException;
import com.sun.xml.wss.XMLUtil;
import com.sun.xml.wss.XWSSecurityException;
import com.sun.xml.wss.configuration.AllowEncryption;
import com.sun.xml.wss.configuration.AllowSignature;
import com.sun.xml.wss.configuration.DecryptRequirement;
import com.sun.xml.wss.configuration.SecurityRequirements;
import com.sun.xml.wss.configuration.UsernamePasswordRequirement;
import com.sun.xml.wss.configuration.VerifyRequirement;
import com.sun.xml.wss.filter.ExtendedProcessSecurityHeaderFilter;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Node;

public class CheckMessage {

    /**
     * Expects args[0] the message file, args[1] a PKCS12 key store, args[2] its password, args[3]
     * a users properties file, and from args[4] on the requirement words.
     */
    public static void main(String[] args) throws Exception {
        byte[] bytes = Files.readAllBytes(Paths.get(args[0]));
        // ISO-8859-1 maps every byte to one char, so any file can be decoded here; a first line
        // such as "--MIMEBoundary" marks a multipart message with boundary "MIMEBoundary",
        // anything else is plain text/xml.
        String firstLine = new String(bytes, StandardCharsets.ISO_8859_1).split("\r?\n", 2)[0].trim();
        MimeHeaders headers = new MimeHeaders();
        headers.addHeader("Content-Type", firstLine.startsWith("--")
                ? "multipart/related; type=\"text/xml\"; boundary=\"" + firstLine.substring(2) + "\"" : "text/xml");
        SOAPMessage message = MessageFactory.newInstance().createMessage(headers, new ByteArrayInputStream(bytes));
        // The same password opens the key store and is handed to SecurableSoapMessage as the
        // password for every key lookup.
        char[] password = args[2].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream(args[1]), password);
        Properties users = new Properties();
        users.load(new FileReader(args[3]));

        boolean lazy = false;
        boolean timestampRequired = false;
        ArrayList optionalTargets = null;
        ArrayList list = new ArrayList();
        for ( int i = 4; i < args.length; i++ ) {
            // Splits at the first '=': "verify=qname:{urn:x}a" gives name "verify" and value
            // "qname:{urn:x}a", and any later '=' stays in the value.
            String name = args[i].split("=")[0];
            // Math.min keeps a word without '=', such as "--lazy", from overrunning: its value is
            // "".
            String value = args[i].substring(Math.min(args[i].length(), name.length() + 1));
            if ( name.equals("--lazy") ) {
                lazy = true;
            } else if ( name.equals("timestamp") ) {
                timestampRequired = true;
            } else if ( name.equals("optional") ) {
                // A repeated "optional" word replaces the earlier list; without one the targets
                // stay null.
                optionalTargets = targets(value);
            } else if ( name.equals("verify") ) {
                list.add(new VerifyRequirement(targets(value)));
            } else if ( name.equals("allow-signature") ) {
                list.add(new AllowSignature(targets(value)));
            } else if ( name.equals("decrypt") ) {
                list.add(new DecryptRequirement(targets(value)));
            } else if ( name.equals("allow-encryption") ) {
                list.add(new AllowEncryption(targets(value)));
            } else if ( name.equals("username") ) {
                // Matches substrings, so "username=nonce,digest" requires both and a bare
                // "username" requires neither.
                list.add(new UsernamePasswordRequirement(value.contains("nonce"), value.contains("digest")));
            } else {
                throw new IllegalArgumentException("Unknown requirement: " + args[i]);
            }
        }
        // Requirements keep the order their words had on the command line.
        SecurityRequirements requirements = new SecurityRequirements(timestampRequired, optionalTargets);
        requirements.addAll(list);

        SecurableSoapMessage secureMessage = new SecurableSoapMessage(message, keyStore, password, users);
        try {
            // In lazy mode the first pass runs without requirements and a second filter then
            // checks them, with setLazy(true), on the same message object; the operations log is
            // enabled only on the first filter.
            ExtendedProcessSecurityHeaderFilter filter = new ExtendedProcessSecurityHeaderFilter(lazy ? null : requirements);
            filter.enableOperationsLog(true);
            filter.process(secureMessage);
            if ( lazy ) {
                ExtendedProcessSecurityHeaderFilter lazyFilter = new ExtendedProcessSecurityHeaderFilter(requirements);
                lazyFilter.setLazy(true);
                lazyFilter.process(secureMessage);
            }
        } catch ( XWSSecurityException | WssSoapFaultException e ) {
            // WssSoapFaultException is unchecked, so it is named here beside the checked
            // exception; its fault code is appended and the process exits with status 1.
            System.out.println("rejected: " + e.getClass().getName() + ": " + e.getMessage() + (e instanceof WssSoapFaultException
                    ? " (fault code " + ((WssSoapFaultException) e).getFaultCode() + ")" : ""));
            System.exit(1);
        }

        System.out.println("accepted");
        // The entries come in the order the operations were logged.
        for ( Object entry : secureMessage.getOperationsLog() ) {
            SecurableSoapMessage.OperationsLogItem item = (SecurableSoapMessage.OperationsLogItem) entry;
            String line = "operation type " + item.getType() + ":";
            for ( Iterator i = item.getReferences().iterator(); i.hasNext(); ) {
                Object reference = i.next();
                // Types 0 and 1 reference Nodes, printed as absolute element paths; type 2
                // references a UsernamePasswordRequirement describing the token.
                line += " " + ( reference instanceof Node ? XMLUtil.resolveXPath((Node) reference)
                        : "nonce=" + ((UsernamePasswordRequirement) reference).getNonceRequired()
                        + " digest=" + ((UsernamePasswordRequirement) reference).getPasswordDigestRequired() );
            }
            System.out.println(line);
        }
        // Written after processing, so the output shows the message as the filters left it.
        message.writeTo(System.out);
        System.out.println();
    }

    /** Targets joined by ';', each type:value. */
    static ArrayList targets(String value) {
        // "qname:{urn:a}b;uri:#x" yields two Targets.
        ArrayList targets = new ArrayList();
        for ( String target : value.split(";") ) {
            int colon = target.indexOf(':');
            targets.add(new Target(target.substring(0, colon), target.substring(colon + 1)));
        }
        return targets;
    }
}
