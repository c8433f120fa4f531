package com.sun.xml.wss;

import javax.xml.namespace.QName;

/**
 * Carries the fault code and fault string of the SOAP fault to answer with, such as
 * wsse:InvalidSecurity for a header block the receiver does not know.
 */
public class WssSoapFaultException extends RuntimeException {

    private final QName faultCode;

    public WssSoapFaultException(QName faultCode, String faultString, Throwable cause) {
        super(faultString, cause);
        this.faultCode = faultCode;
    }

    public QName getFaultCode() {
        return faultCode;
    }
}
