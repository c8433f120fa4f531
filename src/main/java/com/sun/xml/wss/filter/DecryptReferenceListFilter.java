package com.sun.xml.wss.filter;

import com.sun.xml.wss.EncryptedDataHeaderBlock;
import com.sun.xml.wss.ExtendedMessageFilter;
import com.sun.xml.wss.KeyInfoHeaderBlock;
import com.sun.xml.wss.MessageConstants;
import com.sun.xml.wss.ReferenceListHeaderBlock;
import com.sun.xml.wss.SecurableSoapMessage;
import com.sun.xml.wss.SecurityHeader;
import com.sun.xml.wss.XWSSecurityException;
import com.sun.xml.wss.configuration.DecryptRequirement;
import com.sun.xml.wss.configuration.SecurityRequirement;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;

import org.apache.xml.security.encryption.XMLCipher;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Decrypts every URI of the filter parameter "ReferenceList": "#id" names an xenc:EncryptedData
 * that is decrypted in place, "cid:x" the header xenc:EncryptedData of an attachment. The
 * decrypted elements must then meet the requirement's targets, and the next header element is
 * marked processed.
 */
public class DecryptReferenceListFilter extends FilterBase implements ExtendedMessageFilter {

    /**
     * The block last decrypted and what it gave, reused when the same block is offered again
     * against the next requirement after an optional one failed.
     */
    private ReferenceListHeaderBlock decryptedList = null;
    private Set decrypted = null;

    public DecryptReferenceListFilter() {
    }

    public DecryptReferenceListFilter(SecurityRequirement requirement, ArrayList optionalTargets) {
        this.requirement = requirement;
        this.optionalTargets = optionalTargets;
    }

    public void process(SecurableSoapMessage secureMessage) throws XWSSecurityException {
        ReferenceListHeaderBlock referenceList =
                (ReferenceListHeaderBlock) secureMessage.getFilterParameter("ReferenceList");
        if ( referenceList != decryptedList ) {
            Set elements = new HashSet();
            Iterator i = referenceList.getReferences().iterator();
            while ( i.hasNext() ) {
                String uri = (String) i.next();
                if ( uri.startsWith("cid:") ) {
                    decryptAttachment(secureMessage, uri);
                } else {
                    elements.add(decryptElement(secureMessage, uri));
                }
            }
            decryptedList = referenceList;
            decrypted = elements;
        }

        if ( requirement != null ) {
            checkTargets(secureMessage, ((DecryptRequirement) requirement).getTargets(), decrypted, false);
        }
        SecurityHeader securityHeader = secureMessage.findSecurityHeader();
        securityHeader.setCurrentHeaderElement(securityHeader.getNextHeaderElement());
        if ( logOperations ) {
            secureMessage.getOperationsLog().add(new SecurableSoapMessage.OperationsLogItem(1, decrypted));
        }
    }

    /**
     * Decrypts the xenc:EncryptedData in place and returns the decrypted element: its parent for
     * Type Content, the element now in its place otherwise.
     */
    private Node decryptElement(SecurableSoapMessage secureMessage, String uri) throws XWSSecurityException {
        SOAPElement encryptedData = (SOAPElement) secureMessage.getElementById(uri);
        if ( encryptedData == null ) {
            throw new XWSSecurityException("xenc:EncryptedData " + uri + " not found");
        }
        Key key = getKey(secureMessage, encryptedData);
        Node parent = encryptedData.getParentNode();
        Node previous = encryptedData.getPreviousSibling();
        boolean content = encryptedData.getAttribute("Type").endsWith("#Content");
        try {
            XMLCipher cipher = XMLCipher.getInstance();
            cipher.init(XMLCipher.DECRYPT_MODE, key);
            cipher.doFinal(secureMessage.getSOAPMessage().getSOAPPart(), encryptedData);
        } catch ( Exception e ) { // XMLCipher.doFinal declares Exception
            throw new XWSSecurityException(e);
        }
        if ( content ) {
            return parent;
        }
        Node n = previous == null ? parent.getFirstChild() : previous.getNextSibling();
        while ( n != null && n.getNodeType() != Node.ELEMENT_NODE ) {
            n = n.getNextSibling();
        }
        return n;
    }

    /**
     * Decrypts the attachment whose Content-Id is cid's, described by the header
     * xenc:EncryptedData whose CipherReference is cid: AES-CBC with the IV in the first 16 bytes.
     * The attachment then holds the plain bytes with the EncryptedData's MimeType.
     */
    private void decryptAttachment(SecurableSoapMessage secureMessage, String cid) throws XWSSecurityException {
        try {
            SOAPElement encryptedData = null;
            NodeList candidates = secureMessage.getSOAPMessage().getSOAPHeader().getElementsByTagNameNS(
                    MessageConstants.XENC_NS, "EncryptedData");
            EncryptedDataHeaderBlock block = new EncryptedDataHeaderBlock();
            for ( int i = 0; i < candidates.getLength() && encryptedData == null; i++ ) {
                block.initializeEncryptedType((SOAPElement) candidates.item(i));
                SOAPElement reference = block.getCipherReference(false, null);
                if ( reference != null && cid.equals(reference.getAttribute("URI")) ) {
                    encryptedData = (SOAPElement) candidates.item(i);
                }
            }
            String contentId = "<" + cid.substring(4) + ">";
            AttachmentPart attachment = null;
            Iterator i = secureMessage.getSOAPMessage().getAttachments();
            while ( i.hasNext() && attachment == null ) {
                AttachmentPart part = (AttachmentPart) i.next();
                attachment = contentId.equals(part.getContentId()) ? part : null;
            }
            if ( encryptedData == null || attachment == null ) {
                throw new XWSSecurityException("Encrypted attachment " + cid + " not found");
            }
            byte[] raw = attachment.getRawContentBytes();
            Cipher cipher = Cipher.getInstance("AES/CBC/ISO10126Padding");
            cipher.init(Cipher.DECRYPT_MODE, getKey(secureMessage, encryptedData), new IvParameterSpec(raw, 0, 16));
            byte[] plain = cipher.doFinal(raw, 16, raw.length - 16);
            attachment.setRawContentBytes(plain, 0, plain.length, encryptedData.getAttribute("MimeType"));
            secureMessage.setAttachmentProcessed(encryptedData.getAttribute("Id"));
        } catch ( SOAPException | GeneralSecurityException e ) {
            throw new XWSSecurityException(e);
        }
    }

    /**
     * The secret key that the EncryptedData's ds:KeyName names in the key store, else the one an
     * xenc:EncryptedKey left.
     */
    private static Key getKey(SecurableSoapMessage secureMessage, SOAPElement encryptedData) throws XWSSecurityException {
        EncryptedDataHeaderBlock block = new EncryptedDataHeaderBlock();
        block.initializeEncryptedType(encryptedData);
        KeyInfoHeaderBlock keyInfo = block.getKeyInfo();
        String keyName = keyInfo == null ? null : keyInfo.getKeyNameString(0);
        Key key = keyName == null ? (Key) secureMessage.getFilterParameter("SecretKey") : secureMessage.getKey(keyName);
        if ( key == null ) {
            throw new XWSSecurityException("No key for xenc:EncryptedData");
        }
        return key;
    }
}
