/*
 * The content of one artifact to upload: the content walks that select it. The list is the
 * caller's own, so glob visitors append the walks they find to it.
 */
package com.torronix.develocity.artifactcache.obfuscated.content;

import java.util.List;

public record ArtifactSpec(List<ContentWalk> contentWalks) {
}
