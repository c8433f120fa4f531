package com.sun.xml.wss;

import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;

/**
 * Reads the cipher reference and the key info of an xenc:EncryptedData.
 */
public class EncryptedDataHeaderBlock {

    private SOAPElement encryptedData;

    public void initializeEncryptedType(SOAPElement encryptedType) {
        encryptedData = encryptedType;
    }

    /**
     * The xenc:CipherData/xenc:CipherReference element; when it is absent and create is true, it
     * is made with the given URI, else null.
     */
    public SOAPElement getCipherReference(boolean create, String uri) throws XWSSecurityException {
        String ns = MessageConstants.XENC_NS;
        SOAPElement cipherData = XMLUtil.getChildElement(encryptedData, ns, "CipherData");
        SOAPElement reference = XMLUtil.getChildElement(cipherData, ns, "CipherReference");
        if ( reference == null && create ) {
            try {
                if ( cipherData == null ) {
                    cipherData = encryptedData.addChildElement("CipherData", "xenc", ns);
                }
                reference = cipherData.addChildElement("CipherReference", "xenc", ns);
                reference.setAttribute("URI", uri);
            } catch ( SOAPException e ) {
                throw new XWSSecurityException(e);
            }
        }
        return reference;
    }

    /**
     * Its ds:KeyInfo, or null.
     */
    public KeyInfoHeaderBlock getKeyInfo() {
        SOAPElement keyInfo = XMLUtil.getChildElement(encryptedData, MessageConstants.DSIG_NS, "KeyInfo");
        return keyInfo == null ? null : new KeyInfoHeaderBlock(keyInfo);
    }
}
