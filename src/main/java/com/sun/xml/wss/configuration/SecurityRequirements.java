package com.sun.xml.wss.configuration;

import java.util.ArrayList;

/**
 * An ordered list of SecurityRequirement, with whether a wsu:Timestamp is required and the
 * optional targets: the parts that may be signed or encrypted beyond what is required.
 */
public class SecurityRequirements extends ArrayList {

    private final boolean timestampRequired;
    private final ArrayList optionalTargets;

    /**
     * @param optionalTargets the Targets that may be signed or encrypted beyond the required ones;
     * null: no check of extra parts
     */
    public SecurityRequirements(boolean timestampRequired, ArrayList optionalTargets) {
        this.timestampRequired = timestampRequired;
        this.optionalTargets = optionalTargets;
    }

    public boolean isTimestampRequired() {
        return timestampRequired;
    }

    public ArrayList getOptionalTargets() {
        return optionalTargets;
    }
}
