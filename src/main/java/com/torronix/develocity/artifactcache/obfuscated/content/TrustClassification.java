/*
 * The trust classification an Edge reports it applied to a stored or restored entry.
 */
package com.torronix.develocity.artifactcache.obfuscated.content;

public enum TrustClassification {
    TRUSTED,
    UNTRUSTED
}
