/*
 * A version 1 manifest, as bound by Jackson: its metadata, the cached files of each content root
 * kind by key and path, and the manifest hash. ManifestParser migrates it to EntryMetadata.
 */
package com.torronix.develocity.artifactcache.obfuscated.manifest;

import com.torronix.develocity.artifactcache.obfuscated.content.ContentRootType.ContentRootKind;
import com.torronix.obfuscation.KeepRecord;

import java.time.Instant;
import java.util.List;
import java.util.Map;

@KeepRecord
public record ManifestV1(Metadata metadata, Map<ContentRootKind, List<Entry>> cacheEntries, String hash) {

    @KeepRecord
    public record Metadata(Instant inceptionDate, Instant creationDate, int generation) {
    }

    @KeepRecord
    public record Entry(String key, String path) {
    }
}
