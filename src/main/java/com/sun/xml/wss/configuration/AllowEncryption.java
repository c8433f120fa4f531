package com.sun.xml.wss.configuration;

import java.util.ArrayList;

/**
 * Encrypted data over the targets that the message may carry; when it does not, the next
 * requirement is tried.
 */
public class AllowEncryption extends DecryptRequirement {

    public AllowEncryption(ArrayList targets) {
        super(targets);
    }
}
