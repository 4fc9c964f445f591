/*
 * The cache features of a run. The command line sets the first two; check-in with the cache
 * service returns the configuration actually in force, Docker and the build-logic registry
 * included.
 */
package com.torronix.develocity.artifactcache.obfuscated.walk;

public record ArtifactCacheConfig(
    boolean artifactCacheEnabled,
    boolean setupCacheEnabled,
    boolean dockerEnabled,
    boolean buildLogicRegistryEnabled
) {

    public boolean isArtifactCacheEnabled() {
        return artifactCacheEnabled;
    }

    public boolean isSetupCacheEnabled() {
        return setupCacheEnabled;
    }

    public boolean isDockerEnabled() {
        return dockerEnabled;
    }

    public boolean isBuildLogicRegistryEnabled() {
        return buildLogicRegistryEnabled;
    }
}
