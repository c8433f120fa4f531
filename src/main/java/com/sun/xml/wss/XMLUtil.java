package com.sun.xml.wss;

import javax.xml.soap.SOAPElement;

import org.w3c.dom.Node;

/**
 * Finds child elements and names nodes by their path for error texts.
 */
public class XMLUtil {

    /**
     * The absolute path of the node from the document element, such as
     * /SOAP-ENV:Envelope/SOAP-ENV:Body/o:order.
     */
    public static String resolveXPath(Node node) {
        String path = "";
        for ( Node n = node; n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode() ) {
            path = "/" + n.getNodeName() + path;
        }
        return path;
    }

    /**
     * The first child element of parent with that namespace and local name; null when there is
     * none or parent is null.
     */
    public static SOAPElement getChildElement(Node parent, String namespace, String localName) {
        Node n = parent == null ? null : parent.getFirstChild();
        while ( n != null && !( n instanceof SOAPElement
                && namespace.equals(n.getNamespaceURI()) && localName.equals(n.getLocalName()) ) ) {
            n = n.getNextSibling();
        }
        return (SOAPElement) n;
    }
}
