/*
 * Holds the namespace URIs that the filters match header elements against, and the
 * wsse:InvalidSecurity fault code built from the security extension namespace.
 */
package com.sun.xml.wss;

import javax.xml.namespace.QName;

/**
 * The namespace URIs and fault codes that the filters use.
 */
public class MessageConstants {

    public static final String WSSE_NS =
            "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    public static final String WSU_NS =
            "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    public static final String DSIG_NS = "http://www.w3.org/2000/09/xmldsig#";
    public static final String XENC_NS = "http://www.w3.org/2001/04/xmlenc#";

    /**
     * QName equality compares only namespace and local part, so the wsse prefix here only affects
     * how the fault code prints.
     */
    public static final QName WSSE_INVALID_SECURITY = new QName(WSSE_NS, "InvalidSecurity", "wsse");
}
