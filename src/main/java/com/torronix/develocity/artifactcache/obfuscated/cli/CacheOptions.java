/*
 * Collects the restore options: which caches to use, a target directory for each supported tool,
 * cache refresh triggers and image names. Relative directory options resolve against the context's
 * working directory, and absent ones give empty Optionals. validate checks that the refresh
 * settings are positive and that image names come either from the command line or from the
 * provider's image names data, then adds that data's own validations. saveSettings records the
 * options as a redacted RestoreOptionsEvent, and toCacheConfig turns the two disable flags into an
 * ArtifactCacheConfig.
 */
package com.torronix.develocity.artifactcache.obfuscated.cli;

import com.torronix.develocity.artifactcache.obfuscated.validation.OptionValidator;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.events.RestoreOptionsEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.SensitiveDataRedactor;
import com.torronix.develocity.artifactcache.obfuscated.walk.ArtifactCacheConfig;
import com.torronix.enterprise.cli.CommandContext;
import com.torronix.enterprise.java.storage.StorageSize;

import java.nio.file.Path;
import java.time.Period;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import picocli.CommandLine.Option;

public class CacheOptions {

    /**
     * Used when the environment variable is absent, not an integer, or outside 1 to
     * MAX_DOCKER_LOAD_PARALLELISM.
     */
    private static final int DEFAULT_DOCKER_LOAD_PARALLELISM = 4;
    private static final int MAX_DOCKER_LOAD_PARALLELISM = 16;
    public static final String DOCKER_LOAD_PARALLELISM_ENV = "DEVELOCITY_ARTIFACT_CACHE_INTERNAL_DOCKER_LOAD_PARALLELISM";

    private final CommandContext context;
    private final ImageNamesDataProvider imageNamesProvider;

    @Option(
            names = "--dry-run",
            description = "If set, contacts Develocity and outputs statistics about artifacts that would have been downloaded from the Develocity Edge if the feature had been used."
    )
    public boolean dryRun;

    @Option(
            names = "--disable-artifact-cache",
            description = "Disable restoring from the Artifact Cache."
    )
    public boolean disableArtifactCache;

    @Option(
            names = "--disable-setup-cache",
            description = "Disable restoring from the Setup Cache."
    )
    public boolean disableSetupCache;

    @Option(
            names = "--gradle-home",
            paramLabel = "<path>",
            description = "Location to restore Gradle content"
    )
    @Nullable
    private Path gradleHome;

    @Option(
            names = "--maven-home",
            paramLabel = "<path>",
            description = "Location to restore Maven content"
    )
    @Nullable
    public Path mavenHome;

    /**
     * When unset, getMavenRepository derives the path from mavenHome.
     */
    @Option(
            names = "--maven-repository",
            paramLabel = "<path>",
            description = "Location to restore the Maven local repository (defaults to '<--maven-home>/repository')"
    )
    @Nullable
    public Path mavenRepository;

    @Option(
            names = "--npm-home",
            paramLabel = "<path>",
            description = "Location to restore npm content"
    )
    @Nullable
    Path npmHome;

    @Option(
            names = "--pip-home",
            paramLabel = "<path>",
            description = "Location to restore pip content"
    )
    @Nullable
    Path pipHome;

    @Option(
            names = "--playwright-home",
            paramLabel = "<path>",
            description = "Location to restore Playwright browsers"
    )
    @Nullable
    Path playwrightHome;

    @Option(
            names = "--sonar-home",
            paramLabel = "<path>",
            description = "Location to restore Sonar home content"
    )
    @Nullable
    Path sonarHome;

    @Option(
            names = "--cypress-home",
            paramLabel = "<path>",
            description = "Location to restore Cypress binary cache content"
    )
    @Nullable
    Path cypressHome;

    /**
     * Picocli converts the ISO-8601 text to a Period. The default keeps the field non-null after
     * parsing, which validate and saveSettings rely on when they call methods on it without a null
     * check.
     */
    @Option(
            names = "--refresh-every-period",
            paramLabel = "<period>",
            defaultValue = "P1M",
            hidden = true,
            description = "Period in ISO-8601 format (without time component) after which the cache is refreshed, for example 'P1M' for every month. " +
                    "When --refresh-every-generation is also used, the first to trigger will be used to refresh the cache. " +
                    "(default: '${DEFAULT-VALUE}')"
    )
    public Period refreshEveryPeriod;

    @Option(
            names = "--refresh-every-generation",
            paramLabel = "<number>",
            hidden = true,
            description = "Number of generations after which the cache is refreshed (counting starts at 1). " +
                    "Combines with --refresh-every-period, the first to trigger will be used to refresh the cache."
    )
    @Nullable
    public Integer refreshEveryGeneration;

    @Option(
            names = "--refresh-on-size-limit-delta",
            paramLabel = "<size>",
            hidden = true,
            converter = StorageSizeConverter.class,
            description = "Size delta (e.g. '500MiB') after which a content type is refreshed. " +
                    "Triggers when current size exceeds inception size by more than this delta."
    )
    @Nullable
    public StorageSize refreshOnSizeLimitDelta;

    @Option(
            names = "--refresh-on-size-limit-percent",
            paramLabel = "<percent>",
            hidden = true,
            description = "Percentage growth (e.g. '50' for 50%%) after which a content type is refreshed. " +
                    "Triggers when current size exceeds inception size by more than this percentage."
    )
    @Nullable
    public Double refreshOnSizeLimitPercent;

    @Option(
            names = "--refresh-now",
            hidden = true,
            description = "Refresh the cache unconditionally."
    )
    public boolean refreshNow;

    public CacheOptions(CommandContext context, ImageNamesDataProvider imageNamesDataProvider) {
        this.context = context;
        this.imageNamesProvider = imageNamesDataProvider;
    }

    public Optional<Path> getGradleHome() {
        return resolveHomePath(gradleHome);
    }

    public Optional<Path> getMavenHome() {
        return resolveHomePath(mavenHome);
    }

    public Optional<Path> getMavenRepository() {
        // An explicit --maven-repository wins; otherwise the Maven home gets "repository"
        // appended. For example, --maven-home m2 with working directory /work gives
        // /work/m2/repository.
        return resolveHomePath(mavenRepository)
                .or(() -> resolveHomePath(mavenHome).map(it -> it.resolve("repository")));
    }

    public Optional<Path> getNpmHome() {
        return resolveHomePath(npmHome);
    }

    public Optional<Path> getPipHome() {
        return resolveHomePath(pipHome);
    }

    public Optional<Path> getPlaywrightHome() {
        return resolveHomePath(playwrightHome);
    }

    public Optional<Path> getSonarHome() {
        return resolveHomePath(sonarHome);
    }

    public Optional<Path> getCypressHome() {
        return resolveHomePath(cypressHome);
    }

    public int getDockerLoadParallelism() {
        try {
            // An unset variable becomes "", which parseInt rejects, so the default is used. For
            // example, "8" gives 8, "0" or "17" give 4, and "abc" gives 4.
            var parallelism = Integer.parseInt(context.environment.getOrDefault(DOCKER_LOAD_PARALLELISM_ENV, ""));
            return parallelism >= 1 && parallelism <= MAX_DOCKER_LOAD_PARALLELISM ? parallelism : DEFAULT_DOCKER_LOAD_PARALLELISM;
        } catch (NumberFormatException e) {
            return DEFAULT_DOCKER_LOAD_PARALLELISM;
        }
    }

    @Option(
            names = "--docker-exclude",
            paramLabel = "<pattern>",
            split = ",",
            hidden = true // accepted but ignored
    )
    void setDockerExcludes(List<String> excludes) {
        // Ignore
    }

    @Option(
            names = "--image-name",
            paramLabel = "<name>",
            description = "Name to use when restoring this Artifact and Setup cache image (if absent, an image name will be generated automatically for supported CI providers).\n"
                    + "Can be set multiple times, in case fallback image names are needed"
    )
    public List<String> imageNames = Collections.emptyList();

    /**
     * The checks run in order. Period.isNegative is true when any unit is negative, so "P0D" and
     * "P1M-1D" are both rejected. The image name check reads this instance's fields directly,
     * which is the same object as o because of of(this). The last step adds the image names data's
     * own validations under the label "imageNamesData".
     */
    public OptionValidator<CacheOptions> validate() {
        return
                OptionValidator
                        .of(this)
                        .check(o -> !o.refreshEveryPeriod.isNegative() && !o.refreshEveryPeriod.isZero(),
                                o -> "--refresh-every-period must be positive, but was: " + o.refreshEveryPeriod)
                        .check(o -> o.refreshEveryGeneration == null || o.refreshEveryGeneration > 0,
                                o -> "--refresh-every-generation must be positive, but was: " + o.refreshEveryGeneration)
                        .check(o -> o.refreshOnSizeLimitDelta == null || o.refreshOnSizeLimitDelta.getBytes() > 0,
                                o -> "--refresh-on-size-limit-delta must be positive, but was: " + o.refreshOnSizeLimitDelta)
                        .check(o -> o.refreshOnSizeLimitPercent == null || o.refreshOnSizeLimitPercent > 0,
                                o -> "--refresh-on-size-limit-percent must be positive, but was: " + o.refreshOnSizeLimitPercent)
                        .check(o -> !imageNames.isEmpty() || imageNamesProvider.getImageNamesData() != null,
                                o -> "No --image-name has been provided, and no CI provider has been detected")
                        .nested(o -> imageNamesProvider.getImageNamesData(),
                                "imageNamesData",
                                v -> v.include(Objects.requireNonNull(imageNamesProvider.getImageNamesData()).validations(),
                                        (key, value) -> {
                                        }));
    }

    /**
     * An absolute path is returned as is; a relative one such as "cache" with working directory
     * /work becomes /work/cache.
     */
    private Optional<Path> resolveHomePath(@Nullable Path path) {
        if (path == null) {
            return Optional.empty();
        } else if (path.isAbsolute()) {
            return Optional.of(path);
        } else {
            return Optional.of(context.workingDirectory.resolve(path));
        }
    }

    public void saveSettings() {
        var restoreOptionsEvent = new RestoreOptionsEvent();
        // The raw option values are recorded, not the resolved paths, so relative paths appear as
        // given and an unset mavenRepository is recorded as null, not as its derived default.
        // Unset numeric options become null, and the image names are redacted together and joined
        // with ", ", or recorded as null when there are none.
        if (restoreOptionsEvent.shouldCommit()) {
            restoreOptionsEvent.dryRun = dryRun;
            restoreOptionsEvent.artifactCacheEnabled = !disableArtifactCache;
            restoreOptionsEvent.setupCacheEnabled = !disableSetupCache;
            restoreOptionsEvent.gradleUserHome = SensitiveDataRedactor.redactPath(gradleHome);
            restoreOptionsEvent.mavenM2 = SensitiveDataRedactor.redactPath(mavenHome);
            restoreOptionsEvent.mavenRepository = SensitiveDataRedactor.redactPath(mavenRepository);
            restoreOptionsEvent.npmCache = SensitiveDataRedactor.redactPath(npmHome);
            restoreOptionsEvent.pipCache = SensitiveDataRedactor.redactPath(pipHome);
            restoreOptionsEvent.playwrightRegistry = SensitiveDataRedactor.redactPath(playwrightHome);
            restoreOptionsEvent.sonarHome = SensitiveDataRedactor.redactPath(sonarHome);
            restoreOptionsEvent.cypressCache = SensitiveDataRedactor.redactPath(cypressHome);
            restoreOptionsEvent.refreshNow = refreshNow;
            restoreOptionsEvent.refreshEveryPeriod = refreshEveryPeriod.toString();
            restoreOptionsEvent.refreshEveryGeneration = refreshEveryGeneration == null ? null : refreshEveryGeneration.toString();
            restoreOptionsEvent.refreshOnSizeLimitDelta = refreshOnSizeLimitDelta == null ? null : refreshOnSizeLimitDelta.toString();
            restoreOptionsEvent.refreshOnSizeLimitPercent = refreshOnSizeLimitPercent == null ? null : refreshOnSizeLimitPercent.toString();
            restoreOptionsEvent.imageNames = imageNames.isEmpty() ? null : SensitiveDataRedactor.redactAll(imageNames, ", ");
            restoreOptionsEvent.commit();
        }
    }

    public ArtifactCacheConfig toCacheConfig() {
        // Only the first two constructor arguments come from the options; this method always
        // passes false for the other two.
        return new ArtifactCacheConfig(!disableArtifactCache, !disableSetupCache, false, false);
    }

}
