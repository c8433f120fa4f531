package com.sun.xml.wss.configuration;

import java.util.ArrayList;

/**
 * A ds:Signature over the targets that the message may carry; when it does not, the next
 * requirement is tried.
 */
public class AllowSignature extends VerifyRequirement {

    public AllowSignature(ArrayList targets) {
        super(targets);
    }
}
