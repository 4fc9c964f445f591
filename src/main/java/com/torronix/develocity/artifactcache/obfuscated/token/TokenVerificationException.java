/*
 * Thrown when a sign-in (entitlement) token is refused, with the reason it was refused.
 */
package com.torronix.develocity.artifactcache.obfuscated.token;

public class TokenVerificationException extends RuntimeException {

    public enum Reason {
        SIGNATURE_INVALID,
        OUTSIDE_VALIDITY_WINDOW,
        NOT_AN_ENTITLEMENT_TOKEN,
    }

    private final Reason reason;

    public TokenVerificationException(Reason reason, String message) {
        super(message);
        this.reason = reason;
    }

    public Reason reason() {
        return reason;
    }
}
