package com.sun.xml.wss;

import javax.xml.soap.SOAPElement;

import org.w3c.dom.NodeList;

/**
 * Reads the key names of a ds:KeyInfo.
 */
public class KeyInfoHeaderBlock {

    private final SOAPElement keyInfo;

    public KeyInfoHeaderBlock(SOAPElement keyInfo) {
        this.keyInfo = keyInfo;
    }

    /**
     * The text of the i-th ds:KeyName, or null.
     */
    public String getKeyNameString(int i) {
        NodeList names = keyInfo.getElementsByTagNameNS(MessageConstants.DSIG_NS, "KeyName");
        return i < names.getLength() ? names.item(i).getTextContent().trim() : null;
    }
}
