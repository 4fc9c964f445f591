/*
 * Calls DefaultArtifactCacheService.resolveArtifact with a LocalArtifactStore whose decision
 * future is already completed. It checks that a decision allowing neither cache fails with the
 * message of UserFacingException.entitlementsMissing.
 */
package com.torronix.develocity.artifactcache.obfuscated.archive;

import com.torronix.develocity.artifactcache.cli.exception.UserFacingException;
import com.torronix.develocity.artifactcache.obfuscated.cli.CacheRequestOptions;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.walk.ArtifactCacheConfig;
import com.torronix.enterprise.cli.CliConsole;
import com.torronix.enterprise.cli.CommandContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.Clock;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Starts behind the check-in, with a store whose decision is already made: the built verifier
 * trusts no token, so no check-in through the command gets this far.
 */
class DefaultArtifactCacheServiceTest {

    @TempDir
    Path tmp;

    @Test
    void decisionAllowingNeitherCacheIsReportedAsMissingEntitlements() {
        // The context uses tmp for both directories, with no environment variables or properties,
        // and writes to the process streams.
        ConsoleLogger consoleLogger = new ConsoleLogger(CliConsole.of(new CommandContext(tmp, tmp, Map.of(), new Properties(), System.out, System.err)), false);
        // The anonymous subclass replaces only getDecision, so the decision is fixed before the
        // service asks for it.
        LocalArtifactStore store = new LocalArtifactStore(tmp, consoleLogger) {
            @Override
            public CompletableFuture<CacheDecision> getDecision() {
                // Both flags false and no further detail: neither cache is allowed.
                return CompletableFuture.completedFuture(new CacheDecision(false, false, Optional.empty()));
            }
        };
        // Options come from an empty environment map, so no environment setting applies.
        var service = new DefaultArtifactCacheService(CacheRequestOptions.fromEnvironment(Map.of()), store, consoleLogger, Clock.systemUTC());

        UserFacingException e = assertThrows(UserFacingException.class, () -> service.resolveArtifact(new ArtifactCacheConfig(true, true, true, false)));

        // Only the message is compared, against a separately built entitlementsMissing exception.
        assertEquals(UserFacingException.entitlementsMissing().getMessage(), e.getMessage());
    }
}
