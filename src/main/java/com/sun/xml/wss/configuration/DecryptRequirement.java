package com.sun.xml.wss.configuration;

import java.util.ArrayList;

/**
 * Encrypted data that must decrypt to the targets.
 */
public class DecryptRequirement implements SecurityRequirement {

    private final ArrayList targets;

    public DecryptRequirement(ArrayList targets) {
        this.targets = targets;
    }

    public ArrayList getTargets() {
        return targets;
    }
}
