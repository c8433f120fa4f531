package com.sun.xml.wss;

import javax.xml.soap.SOAPElement;

import org.w3c.dom.Node;

/**
 * Walks the child elements of wsse:Security. A filter reads its element with
 * getNextHeaderElement and, once its work succeeded, marks it processed with
 * setCurrentHeaderElement.
 */
public class SecurityHeader {

    private final SOAPElement security;
    private SOAPElement currentHeaderElement = null;

    public SecurityHeader(SOAPElement security) {
        this.security = security;
    }

    public SOAPElement getFirstChildElement() {
        return nextElement(security.getFirstChild());
    }

    /**
     * The element after the last processed one, the first child element when none is; the cursor
     * does not move.
     */
    public SOAPElement getNextHeaderElement() {
        return currentHeaderElement == null
                ? getFirstChildElement() : nextElement(currentHeaderElement.getNextSibling());
    }

    /**
     * Marks element processed; null: none is.
     */
    public void setCurrentHeaderElement(SOAPElement element) {
        currentHeaderElement = element;
    }

    private static SOAPElement nextElement(Node n) {
        while ( n != null && !(n instanceof SOAPElement) ) {
            n = n.getNextSibling();
        }
        return (SOAPElement) n;
    }
}
