package com.sun.xml.wss;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Wraps one incoming SOAPMessage with the receiver's key store, key password and users. The
 * filters look up keys, trust and passwords here, pass things to each other through the filter
 * parameters, share one SecurityHeader cursor, and append to the operations log.
 */
public class SecurableSoapMessage {

    private final SOAPMessage message;
    private final KeyStore keyStore;
    private final char[] keyPassword;
    private final Properties users;
    private SecurityHeader securityHeader = null;
    private final HashMap filterParameters = new HashMap();
    private final ArrayList operationsLog = new ArrayList();
    private final Set processedAttachments = new HashSet();

    public SecurableSoapMessage(SOAPMessage message, KeyStore keyStore, char[] keyPassword, Properties users) {
        this.message = message;
        this.keyStore = keyStore;
        this.keyPassword = keyPassword;
        this.users = users;
    }

    public SOAPMessage getSOAPMessage() {
        return message;
    }

    /**
     * The private or secret key stored under alias.
     */
    public Key getKey(String alias) throws XWSSecurityException {
        Key key = null;
        try {
            key = keyStore.getKey(alias, keyPassword);
        } catch ( GeneralSecurityException e ) {
            throw new XWSSecurityException(e);
        }
        if ( key == null ) {
            throw new XWSSecurityException("No key for alias " + alias + " in the key store");
        }
        return key;
    }

    /**
     * A certificate is trusted when the key store holds it.
     */
    public boolean isTrusted(X509Certificate certificate) throws XWSSecurityException {
        try {
            return keyStore.getCertificateAlias(certificate) != null;
        } catch ( GeneralSecurityException e ) {
            throw new XWSSecurityException(e);
        }
    }

    /**
     * The user's password, or null for an unknown user.
     */
    public String getPassword(String user) {
        return user == null ? null : users.getProperty(user);
    }

    /**
     * The wsse:Security block of the SOAP header, or null. The same object is returned on every
     * call, so all filters share its cursor.
     */
    public SecurityHeader findSecurityHeader() throws XWSSecurityException {
        if ( securityHeader == null ) {
            try {
                SOAPHeader header = message.getSOAPHeader();
                Iterator i = header == null ? null
                        : header.getChildElements(new QName(MessageConstants.WSSE_NS, "Security"));
                if ( i != null && i.hasNext() ) {
                    securityHeader = new SecurityHeader((SOAPElement) i.next());
                }
            } catch ( SOAPException e ) {
                throw new XWSSecurityException(e);
            }
        }
        return securityHeader;
    }

    public Object getFilterParameter(String name) {
        return filterParameters.get(name);
    }

    public void setFilterParameter(String name, Object value) {
        filterParameters.put(name, value);
    }

    /**
     * The OperationsLogItems in the order the operations happened.
     */
    public ArrayList getOperationsLog() {
        return operationsLog;
    }

    /**
     * A qname or xpath target gives a NodeList, a uri target the Node it names. XPath prefixes
     * resolve as declared on the envelope.
     */
    public Object getMessageParts(Target target) throws XWSSecurityException {
        SOAPPart soapPart = message.getSOAPPart();
        String type = target.getType();
        if ( "uri".equals(type) ) {
            return getElementById(target.getValue());
        } else if ( "qname".equals(type) ) {
            QName name = QName.valueOf(target.getValue());
            return soapPart.getElementsByTagNameNS(name.getNamespaceURI(), name.getLocalPart());
        } else if ( !"xpath".equals(type) ) {
            throw new XWSSecurityException("Unknown target type: " + type);
        }
        try {
            final SOAPElement envelope = soapPart.getEnvelope();
            XPath xpath = XPathFactory.newInstance().newXPath();
            xpath.setNamespaceContext(new NamespaceContext() {
                public String getNamespaceURI(String prefix) {
                    String uri = envelope.getNamespaceURI(prefix);
                    return uri == null ? XMLConstants.NULL_NS_URI : uri;
                }
                public String getPrefix(String uri) {
                    return null;
                }
                public Iterator getPrefixes(String uri) {
                    return null;
                }
            });
            return xpath.evaluate(target.getValue(), soapPart, XPathConstants.NODESET);
        } catch ( SOAPException | XPathExpressionException e ) {
            throw new XWSSecurityException(e);
        }
    }

    /**
     * The element whose wsu:Id or Id is id (with or without a leading #), or null. The walk starts
     * at the envelope, whose nodes are the same objects that the tag name and XPath lookups return.
     */
    public Node getElementById(String id) throws XWSSecurityException {
        try {
            return findById(message.getSOAPPart().getEnvelope(), id.startsWith("#") ? id.substring(1) : id);
        } catch ( SOAPException e ) {
            throw new XWSSecurityException(e);
        }
    }

    private static Element findById(Element element, String id) {
        if ( id.equals(element.getAttributeNS(MessageConstants.WSU_NS, "Id")) || id.equals(element.getAttribute("Id")) ) {
            return element;
        }
        Element found = null;
        for ( Node n = element.getFirstChild(); n != null && found == null; n = n.getNextSibling() ) {
            if ( n instanceof Element ) {
                found = findById((Element) n, id);
            }
        }
        return found;
    }

    /**
     * Whether the attachment of the header xenc:EncryptedData with this Id has been decrypted.
     */
    public boolean isAttachmentProcessed(String id) {
        return processedAttachments.contains(id);
    }

    public void setAttachmentProcessed(String id) {
        processedAttachments.add(id);
    }

    public static WssSoapFaultException newSOAPFaultException(QName faultCode, String faultString, Throwable cause) {
        return new WssSoapFaultException(faultCode, faultString, cause);
    }

    /**
     * One operation in the log. Type 0: a verified signature, references the signed elements.
     * Type 1: a decryption, references the decrypted elements. Type 2: a username token,
     * references one UsernamePasswordRequirement telling whether the token had a nonce and a
     * digested password.
     */
    public static class OperationsLogItem {

        private final int type;
        private final Set references;

        public OperationsLogItem(int type, Set references) {
            this.type = type;
            this.references = references;
        }

        public int getType() {
            return type;
        }

        public Set getReferences() {
            return references;
        }
    }
}
