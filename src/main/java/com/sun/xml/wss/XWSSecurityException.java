package com.sun.xml.wss;

/**
 * Raised when a message cannot be processed or verified: a bad signature, a wrong password, an
 * untrusted certificate, a missing key, or an error of the XML security library that is wrapped.
 */
public class XWSSecurityException extends Exception {

    public XWSSecurityException(String message) {
        super(message);
    }

    public XWSSecurityException(Throwable cause) {
        super(cause);
    }
}
