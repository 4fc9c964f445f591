/*
 * What a stored Docker artifact describes: its image rows.
 */
package com.torronix.develocity.artifactcache.obfuscated.docker;

import java.util.List;

public record ArtifactMetadata(List<FileEntry> entries) {
}
