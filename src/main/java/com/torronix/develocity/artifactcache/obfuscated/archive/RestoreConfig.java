/*
 * Holds restore tuning values: a minimum concurrency, a size in bytes, a percentage share and a
 * minimum rate in bytes per second. Each value can be overridden by an environment variable and
 * otherwise falls back to DEFAULT.
 */
package com.torronix.develocity.artifactcache.obfuscated.archive;

import com.torronix.develocity.artifactcache.cli.util.EnvParser;

import java.util.Map;

record RestoreConfig(
        int minConcurrency,
        long largeEntryBytes,
        int largeEntrySharePercent,
        long minBytesPerSecond
) {

    static final String ENV_MIN_DEFAULT_CONCURRENCY = "DEVELOCITY_ARTIFACT_CACHE_INTERNAL_RESTORE_MIN_DEFAULT_CONCURRENCY";
    static final String ENV_LARGE_ENTRY_KIB = "DEVELOCITY_ARTIFACT_CACHE_INTERNAL_RESTORE_LARGE_ENTRY_KIB";
    static final String ENV_LARGE_ENTRY_SHARE_PERCENT = "DEVELOCITY_ARTIFACT_CACHE_INTERNAL_RESTORE_LARGE_ENTRY_SHARE_PERCENT";
    static final String ENV_MIN_KIB_PER_SECOND = "DEVELOCITY_ARTIFACT_CACHE_INTERNAL_RESTORE_MIN_KIB_PER_SECOND";

    /**
     * Both byte values are 1048576, which toKib turns back into 1024 KiB for use as parse
     * defaults.
     */
    static final RestoreConfig DEFAULT = new RestoreConfig(
            24,
            1024L * 1024L,
            25,
            1024L * 1024L
    );

    /**
     * Size and rate variables are given in KiB and multiplied by 1024L after reading, so the
     * product is computed as long. The share is clamped to at most 100.
     */
    static RestoreConfig fromEnv(Map<String, String> env) {
        return new RestoreConfig(
                EnvParser.parsePositiveInt(env, ENV_MIN_DEFAULT_CONCURRENCY, DEFAULT.minConcurrency),
                EnvParser.parsePositiveInt(env, ENV_LARGE_ENTRY_KIB, toKib(DEFAULT.largeEntryBytes)) * 1024L,
                Math.min(100, EnvParser.parsePositiveInt(env, ENV_LARGE_ENTRY_SHARE_PERCENT, DEFAULT.largeEntrySharePercent)),
                EnvParser.parsePositiveInt(env, ENV_MIN_KIB_PER_SECOND, toKib(DEFAULT.minBytesPerSecond)) * 1024L
        );
    }

    int concurrencyFor(int operationConcurrency) {
        // Integer division truncates, so with 25 percent an input of 24 gives 6, while 3 gives 0
        // and is raised to 1.
        return Math.max(1, operationConcurrency * largeEntrySharePercent / 100);
    }

    private static int toKib(long bytes) {
        return (int) (bytes / 1024L);
    }
}
