package com.sun.xml.wss;

/**
 * Raised only when a message mismatches the receiver's requirements, so that an optional
 * requirement can step aside for the next one; forged or broken messages raise the plain
 * XWSSecurityException instead.
 */
public class PolicyViolationException extends XWSSecurityException {

    public PolicyViolationException(String message) {
        super(message);
    }
}
