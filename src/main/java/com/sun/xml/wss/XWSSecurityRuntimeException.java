package com.sun.xml.wss;

/**
 * Wraps a failure that happens where no checked exception may be thrown.
 */
public class XWSSecurityRuntimeException extends RuntimeException {

    public XWSSecurityRuntimeException(Throwable cause) {
        super(cause);
    }
}
