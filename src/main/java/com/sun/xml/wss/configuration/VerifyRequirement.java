package com.sun.xml.wss.configuration;

import java.util.ArrayList;

/**
 * A ds:Signature that must cover the targets.
 */
public class VerifyRequirement implements SecurityRequirement {

    private final ArrayList targets;

    public VerifyRequirement(ArrayList targets) {
        this.targets = targets;
    }

    public ArrayList getTargets() {
        return targets;
    }
}
