/*
 * Why an Edge rejected this client during the check-in handshake; REASON_NONE when it gave none.
 */
package com.torronix.develocity.artifactcache.obfuscated.handshake;

public enum EdgeRejectionReason {
    REASON_NONE
}
