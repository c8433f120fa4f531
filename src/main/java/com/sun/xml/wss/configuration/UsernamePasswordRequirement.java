package com.sun.xml.wss.configuration;

/**
 * A wsse:UsernameToken, with whether it must carry a nonce and a digested password. The
 * operations log uses it too, to say what a token carried.
 */
public class UsernamePasswordRequirement implements SecurityRequirement {

    private final boolean nonceRequired;
    private final boolean passwordDigestRequired;

    public UsernamePasswordRequirement(boolean nonceRequired, boolean passwordDigestRequired) {
        this.nonceRequired = nonceRequired;
        this.passwordDigestRequired = passwordDigestRequired;
    }

    public boolean getNonceRequired() {
        return nonceRequired;
    }

    public boolean getPasswordDigestRequired() {
        return passwordDigestRequired;
    }
}
