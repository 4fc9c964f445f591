/*
 * A cache resource that holds connections or other handles and is released by close. Unlike
 * AutoCloseable, close throws no checked exception, so try-with-resources needs no catch.
 */
package com.torronix.develocity.artifactcache.cli.exception;

public interface ArtifactCacheResource extends AutoCloseable {

    @Override
    void close();

}
