/*
 * Test helper: builds incoming messages as a sender would, signing and encrypting with Santuario,
 * each step putting its header block first, and hands them over as received.
 */
package com.sun.xml.wss.filter;

import com.sun.xml.wss.SecurableSoapMessage;
import com.sun.xml.wss.Target;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.apache.xml.security.encryption.EncryptedKey;
import org.apache.xml.security.encryption.ReferenceList;
import org.apache.xml.security.encryption.XMLCipher;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Each builder method changes doc in place and returns this, so calls chain; receive() then
 * serializes the result into a new SOAPMessage. The key store entries used are "signer" (private
 * key and certificate), "receiver" (certificate) and "aes" (secret key).
 */
class Sender {

    /**
     * The SOAP 1.1 envelope namespace, also used by qname for Body.
     */
    static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    /**
     * Declared on the envelope and on every fragment that prepend parses, so block text may use
     * the S, o, wsse, wsu, xenc and ds prefixes without declaring them.
     */
    static final String NAMESPACES = " xmlns:S='" + SOAP_NS + "' xmlns:o='urn:order'"
            + " xmlns:wsse='http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd'"
            + " xmlns:wsu='http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd'"
            + " xmlns:xenc='http://www.w3.org/2001/04/xmlenc#' xmlns:ds='http://www.w3.org/2000/09/xmldsig#'";
    /**
     * Opens the key store and each of its key entries; receive also hands it to the message.
     */
    static final char[] PASSWORD = "changeit".toCharArray();
    /**
     * Loaded once per class; a test that needs a changed store calls load() for its own copy.
     */
    static final KeyStore KEYS = load();

    final Document doc;
    /**
     * Maps each content id to its encrypted bytes; a LinkedHashMap, so parts are attached in the
     * order attachment() was called.
     */
    final Map attachments = new LinkedHashMap();

    /** An order message whose Body (wsu:Id body) holds o:order (order) and o:note (note). */
    Sender(boolean withSecurity) throws Exception {
        // Santuario must be initialised before any signature or cipher object is built.
        Init.init();
        // The Security header starts with whitespace, which prepend leaves behind the blocks it
        // inserts.
        doc = parse("<S:Envelope" + NAMESPACES + ">"
                + (withSecurity ? "<S:Header> <wsse:Security S:mustUnderstand='1'> </wsse:Security></S:Header>" : "")
                + "<S:Body wsu:Id='body'><o:order wsu:Id='order'><o:item>book</o:item></o:order>"
                + "<o:note wsu:Id='note'>gift</o:note></S:Body></S:Envelope>");
    }

    static Document parse(String xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for the namespace-based lookups of the filters and of
        // Santuario.
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    static Target qname(String localName) {
        // Body is looked up in the SOAP namespace and every other name in urn:order; for example,
        // qname("note") gives "{urn:order}note".
        return new Target("qname", "{" + (localName.equals("Body") ? SOAP_NS : "urn:order") + "}" + localName);
    }

    static ArrayList targets(Target... targets) {
        // A mutable list, because the requirements take an ArrayList.
        return new ArrayList(Arrays.asList(targets));
    }

    /** Puts a header block, an element or XML text, first in wsse:Security. */
    Element prepend(Object block) throws Exception {
        // Text is parsed inside a wrapper element that carries NAMESPACES, and its first child is
        // imported deeply. The text must therefore begin with the element, because leading
        // whitespace would make the first child a text node.
        Element element = block instanceof Element ? (Element) block : (Element) doc.importNode(
                parse("<x" + NAMESPACES + ">" + block + "</x>").getDocumentElement().getFirstChild(), true);
        Element security = (Element) doc.getElementsByTagName("wsse:Security").item(0);
        // insertBefore moves an element that is already in the document, which is how sign reuses
        // a single token.
        return (Element) security.insertBefore(element, security.getFirstChild());
    }

    Element byId(String id) {
        // Matches on the qualified attribute name wsu:Id. The id must exist, because the loop
        // stops only at a match.
        NodeList all = doc.getElementsByTagName("*");
        int i = 0;
        while ( !id.equals(((Element) all.item(i)).getAttribute("wsu:Id")) ) {
            i++;
        }
        return (Element) all.item(i);
    }

    Sender timestamp(Instant expires) throws Exception {
        // Created is the current instant; both values render as ISO-8601 strings in UTC.
        prepend("<wsu:Timestamp wsu:Id='ts'><wsu:Created>" + Instant.now() + "</wsu:Created><wsu:Expires>"
                + expires + "</wsu:Expires></wsu:Timestamp>");
        return this;
    }

    Sender username(String user, String password, boolean digest) throws Exception {
        String type = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#Password";
        String extra = "";
        if ( digest ) {
            // The same formula as ImportUsernameTokenFilter: SHA-1 over the 16 random nonce bytes,
            // the Created text and the password, Base64-encoded. The nonce travels as 24 Base64
            // characters.
            byte[] nonce = new byte[16];
            new SecureRandom().nextBytes(nonce);
            String created = Instant.now().toString();
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(nonce);
            sha1.update(created.getBytes(StandardCharsets.UTF_8));
            password = Base64.getEncoder().encodeToString(sha1.digest(password.getBytes(StandardCharsets.UTF_8)));
            extra = "<wsse:Nonce>" + Base64.getEncoder().encodeToString(nonce) + "</wsse:Nonce><wsu:Created>" + created + "</wsu:Created>";
        }
        // The Type suffix, Digest or Text, is what ImportUsernameTokenFilter tests with endsWith.
        prepend("<wsse:UsernameToken><wsse:Username>" + user + "</wsse:Username><wsse:Password Type='" + type
                + (digest ? "Digest'>" : "Text'>") + password + "</wsse:Password>" + extra + "</wsse:UsernameToken>");
        return this;
    }

    /** A ds:Signature over the elements with these wsu:Ids, after the signer's BinarySecurityToken. */
    Sender sign(String... ids) throws Exception {
        // RSA with SHA-256, exclusive canonicalization without comments, and an empty base URI.
        XMLSignature signature = new XMLSignature(doc, "", XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256,
                Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS);
        // The signature element goes in first and the token is then put ahead of it, so the header
        // reads token, signature.
        prepend(signature.getElement());
        Element token = (Element) doc.getElementsByTagName("wsse:BinarySecurityToken").item(0);
        // A second sign call moves the existing token to the front instead of adding another with
        // the same wsu:Id.
        prepend(token != null ? token : "<wsse:BinarySecurityToken wsu:Id='cert'>"
                + Base64.getEncoder().encodeToString(KEYS.getCertificate("signer").getEncoded()) + "</wsse:BinarySecurityToken>");
        for ( String id : ids ) {
            // Marks wsu:Id as an ID attribute so that "#" plus the id resolves while signing.
            byId(id).setIdAttribute("wsu:Id", true);
            Transforms transforms = new Transforms(doc);
            transforms.addTransform(Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS);
            signature.addDocument("#" + id, transforms, MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256);
        }
        // KeyInfo refers to the token by "#cert", the key under which ImportCertificateTokenFilter
        // stores the certificate.
        signature.getKeyInfo().getElement().appendChild(doc.importNode(parse("<wsse:SecurityTokenReference" + NAMESPACES
                + "><wsse:Reference URI='#cert'/></wsse:SecurityTokenReference>").getDocumentElement(), true));
        // The reference digests and the signature value are computed only now, after every
        // reference has been added.
        signature.sign(KEYS.getKey("signer", PASSWORD));
        return this;
    }

    /** The element's content encrypted with a new AES key, wrapped for "receiver" in an EncryptedKey. */
    Sender encryptForReceiver(String id) throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        // 128 bits, to match the AES-128 data algorithm used by encrypt.
        generator.init(128);
        Key key = generator.generateKey();
        // true encrypts only the element's content, leaving the element itself in place.
        encrypt(key, id, true, null);
        XMLCipher keyCipher = XMLCipher.getInstance(XMLCipher.RSA_OAEP);
        // Only the receiver's public key is needed here; the receiving side finds the private key
        // through the KeyName added below.
        keyCipher.init(XMLCipher.WRAP_MODE, KEYS.getCertificate("receiver").getPublicKey());
        EncryptedKey encryptedKey = keyCipher.encryptKey(doc, key);
        encryptedKey.setKeyInfo(new KeyInfo(doc));
        encryptedKey.getKeyInfo().addKeyName("receiver");
        ReferenceList references = keyCipher.createReferenceList(ReferenceList.DATA_REFERENCE);
        // Points to the id that encrypt gave the EncryptedData: "ed-" plus the element id.
        references.add(references.newDataReference("#ed-" + id));
        encryptedKey.setReferenceList(references);
        // martial turns the EncryptedKey into an element of doc.
        prepend(keyCipher.martial(doc, encryptedKey));
        return this;
    }

    /** The element encrypted with the stored key "aes", named by ds:KeyName, and an xenc:ReferenceList to it. */
    Sender encryptByName(String id) throws Exception {
        // false replaces the whole element with EncryptedData, and the KeyName "aes" names the
        // stored key.
        encrypt(KEYS.getKey("aes", PASSWORD), id, false, "aes");
        prepend("<xenc:ReferenceList><xenc:DataReference URI='#ed-" + id + "'/></xenc:ReferenceList>");
        return this;
    }

    private void encrypt(Key key, String id, boolean content, String keyName) throws Exception {
        XMLCipher cipher = XMLCipher.getInstance(XMLCipher.AES_128);
        cipher.init(XMLCipher.ENCRYPT_MODE, key);
        // The "ed-" prefix keeps the EncryptedData id distinct from the wsu:Id of the element it
        // encrypts.
        cipher.getEncryptedData().setId("ed-" + id);
        if ( keyName != null ) {
            cipher.getEncryptedData().setKeyInfo(new KeyInfo(doc));
            cipher.getEncryptedData().getKeyInfo().addKeyName(keyName);
        }
        cipher.doFinal(doc, byId(id), content);
    }

    /** An attachment encrypted with "aes", and the header xenc:EncryptedData that describes it. */
    Sender attachment(String cid, String text) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        // CBC with a random 16-byte IV written before the ciphertext. For example, "first" (5
        // bytes) pads to one 16-byte block, so the part holds 32 bytes.
        Cipher cipher = Cipher.getInstance("AES/CBC/ISO10126Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KEYS.getKey("aes", PASSWORD), new IvParameterSpec(iv));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(iv);
        bytes.write(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        attachments.put(cid, bytes.toByteArray());
        // The header block names the part by "cid:" plus its content id and carries the plaintext
        // MIME type.
        prepend("<xenc:EncryptedData Id='ed-" + cid + "' MimeType='text/plain'><xenc:EncryptionMethod Algorithm='"
                + XMLCipher.AES_128 + "'/><ds:KeyInfo><ds:KeyName>aes</ds:KeyName></ds:KeyInfo><xenc:CipherData>"
                + "<xenc:CipherReference URI='cid:" + cid + "'/></xenc:CipherData></xenc:EncryptedData>");
        return this;
    }

    /** The message as the receiver gets it, checked with the given key store; users: alice/secret. */
    SecurableSoapMessage receive(KeyStore keyStore) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Serializing and reparsing gives the receiver a new message instead of sharing this DOM.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        MimeHeaders headers = new MimeHeaders();
        headers.addHeader("Content-Type", "text/xml");
        SOAPMessage message = MessageFactory.newInstance().createMessage(headers, new ByteArrayInputStream(out.toByteArray()));
        for ( Object cid : attachments.keySet() ) {
            byte[] bytes = (byte[]) attachments.get(cid);
            AttachmentPart part = message.createAttachmentPart();
            // Sent as application/octet-stream; the original type travels only in the MimeType of
            // its EncryptedData.
            part.setRawContentBytes(bytes, 0, bytes.length, "application/octet-stream");
            // Content-Id values are written in angle brackets, while the cid: reference omits
            // them.
            part.setContentId("<" + cid + ">");
            message.addAttachmentPart(part);
        }
        // The only user the receiving message knows.
        Properties users = new Properties();
        users.setProperty("alice", "secret");
        // The same PASSWORD opens the key store and its entries on the receiving side.
        return new SecurableSoapMessage(message, keyStore, PASSWORD, users);
    }

    SecurableSoapMessage receive() throws Exception {
        return receive(KEYS);
    }

    static KeyStore load() {
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // Read from the test class path; any failure becomes unchecked, so the static field
            // initializer can call this method.
            keyStore.load(Sender.class.getResourceAsStream("/keystore.p12"), PASSWORD);
            return keyStore;
        } catch ( Exception e ) {
            throw new IllegalStateException(e);
        }
    }
}
