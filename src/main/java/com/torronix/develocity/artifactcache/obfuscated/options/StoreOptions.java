/*
 * Receives the outcome of a store request: the bytes stored with their trust classification, a
 * rejection by block rules or for a missing identity, or a failure. Denials are failures reported
 * after an earlier terminal failure was already recorded.
 */
package com.torronix.develocity.artifactcache.obfuscated.options;

import com.torronix.develocity.artifactcache.obfuscated.content.TrustClassification;

import java.util.Optional;

public class StoreOptions {

    public interface Observer {

        void onStored(long size, Optional<TrustClassification> trustClassification);

        void onBlocked(String ruleIds);

        void onMissingIdentity();

        void onFailure(String message);

        void onDenied(String message);

    }

}
