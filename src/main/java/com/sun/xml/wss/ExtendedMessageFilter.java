package com.sun.xml.wss;

import com.sun.xml.wss.configuration.SecurityRequirement;

/**
 * A filter that processes an incoming message, takes the receiver requirement to check it
 * against, and can record what it did in the message's operations log.
 */
public interface ExtendedMessageFilter {

    void process(SecurableSoapMessage secureMessage) throws XWSSecurityException;

    void setReceiverRequirement(SecurityRequirement requirement);

    void enableOperationsLog(boolean log);
}
