/*
 * Implements the "restore" command-line subcommand. It builds the content roots to fill from
 * explicit options, falling back to autodetection, then checks in with the cache service,
 * optionally adds a Docker image store and downloads the matching cache entries into local
 * directories. In dry-run mode it only reports what would be downloaded. The download runs inside
 * a timeout and a stop handler, and AtomicReferences carry the service, edge location,
 * configuration and targets out of those lambdas to the error and success reporting. The volatile
 * dockerRunner field is set during the timed block, used afterwards to load and store images, and
 * closed in execute's finally block.
 */
package com.torronix.develocity.artifactcache.cli.commands;

import com.torronix.develocity.artifactcache.cli.util.Clocks;
import com.torronix.develocity.artifactcache.cli.util.InvocationIdGenerator;
import com.torronix.develocity.artifactcache.cli.util.VersionLoader;
import com.torronix.develocity.artifactcache.gradle.projectregistry.BuildLogicRegistry;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.archive.ArtifactCacheService;
import com.torronix.develocity.artifactcache.obfuscated.archive.DownloadOptions;
import com.torronix.develocity.artifactcache.obfuscated.archive.RestoreTarget;
import com.torronix.develocity.artifactcache.obfuscated.archive.RestoreTargets;
import com.torronix.develocity.artifactcache.obfuscated.config.Autodetect;
import com.torronix.develocity.artifactcache.obfuscated.cli.CacheOptions;
import com.torronix.develocity.artifactcache.obfuscated.config.CypressSupport;
import com.torronix.develocity.artifactcache.obfuscated.cli.ImageNames;
import com.torronix.develocity.artifactcache.obfuscated.cli.ImageNamesDataProvider;
import com.torronix.develocity.artifactcache.obfuscated.config.PlaywrightSupport;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentRoot;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentRootType;
import com.torronix.develocity.artifactcache.obfuscated.content.NpmEntry;
import com.torronix.develocity.artifactcache.obfuscated.content.PipEntry;
import com.torronix.develocity.artifactcache.obfuscated.docker.DockerImageLoader;
import com.torronix.develocity.artifactcache.obfuscated.docker.DockerRunner;
import com.torronix.develocity.artifactcache.obfuscated.docker.RunDirectory;
import com.torronix.develocity.artifactcache.obfuscated.edge.EdgeLocation;
import com.torronix.develocity.artifactcache.obfuscated.events.JfrProfiler;
import com.torronix.develocity.artifactcache.obfuscated.events.NpmPartialRestoreIndexCleanupEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.OperationEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.PipPartialRestoreEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.RestoreCommandEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.SensitiveDataRedactor;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.options.LookupOptions;
import com.torronix.develocity.artifactcache.obfuscated.manifest.EntryMetadata;
import com.torronix.develocity.artifactcache.obfuscated.maven.MavenHomeSupport;
import com.torronix.develocity.artifactcache.obfuscated.npm.NpmJournalTrigger;
import com.torronix.develocity.artifactcache.obfuscated.pip.PipJournalTrigger;
import com.torronix.develocity.artifactcache.obfuscated.text.Plurals;
import com.torronix.develocity.artifactcache.obfuscated.walk.ArtifactCacheConfig;
import com.torronix.enterprise.cli.CliLogging;
import com.torronix.enterprise.java.storage.StorageSize;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import picocli.CommandLine;

@CommandLine.Command(
    name = "restore",
    description = "Restores content from the Artifact and Setup cache"
)
public class RestoreCommand extends BaseCacheCommand {

    /**
     * Passed to pruneStale when the Docker run directory is reset, so stale run files older
     * than seven days are removed.
     */
    private static final Duration RETENTION_PERIOD = Duration.ofDays(7L);

    /**
     * Shared by the CacheOptions mixin and by ImageNames.fromCliArgs, so option parsing and
     * request building resolve image names from the same home and work directories. It must stay
     * declared above options, because Java runs field initializers in textual order and options
     * would otherwise receive null.
     */
    private final ImageNamesDataProvider imageNamesProvider =
        new ImageNamesDataProvider(commandContext.homeDir, commandContext.workingDirectory, true);

    /**
     * Picocli merges the options declared in CacheOptions into this command's own command line.
     */
    @CommandLine.Mixin
    CacheOptions options = new CacheOptions(commandContext, imageNamesProvider);

    /**
     * Stays null in dry runs and when Docker is not enabled or not detected. It is volatile
     * because it is written inside the timed restore block and read afterwards by the Docker
     * steps, by the reporting methods and by execute's finally block.
     */
    @Nullable
    private volatile DockerRunner dockerRunner;

    @Override
    protected void execute() {
        // The recording starts before the command event is created, so the whole restore,
        // including configuration, falls inside the profile.
        JfrProfiler.startRecording(reportingOptions.jfrRecordingPath("develocity-artifact-cache-cli-restore"), reportingOptions.disableJfrProfiling, reportingOptions.isIncludeSensitiveData(), reportingOptions.isJfrProfilingEnabled());
        RestoreCommandEvent event = new RestoreCommandEvent();
        // The invocation id is stored on the event so the command event can be correlated with
        // other records from the same invocation.
        event.invocationId = InvocationIdGenerator.getInstance().getInvocationId();
        try {
            // begin is called before any work so the event's duration covers configuration,
            // download, Docker loading and reporting.
            event.begin();
            runRestore(event);
        } finally {
            // Closing happens in finally, so a runner opened during the timed block is released
            // even when the restore throws. The null check covers runs where no runner was ever
            // opened.
            if (dockerRunner != null) {
                dockerRunner.close();
            }
            // The event is committed only when recording is enabled; every place that fills event
            // fields uses the same check.
            if (event.shouldCommit()) {
                event.commit();
            }
        }
    }

    /**
     * Runs the steps in a fixed order: save settings, mark the clock, prepare settings, and build
     * the request (which configures logging and autodetects roots). Only then does it do the timed
     * cache work, followed by Docker image handling and success reporting.
     */
    private void runRestore(RestoreCommandEvent event) {
        options.saveSettings();
        clock.mark();
        settings.prepare();
        ConsoleLogger consoleLogger = createConsoleLogger();

        // The old Docker metrics file is removed before any new work starts. Dry runs skip this so
        // they leave the run directory untouched.
        if (!options.dryRun) {
            deleteDockerMetrics(consoleLogger);
        }

        // Recording under a named operation times request construction separately from check-in
        // and download.
        RestoreRequest request = OperationEvent.record("RestoreCommand.configure", () -> buildRequest(consoleLogger));
        consoleLogger.debug(request.imageNames.toString());

        // Lambdas can capture only effectively final locals, so these holders let the timed block
        // publish values to the stop handler and the later steps. The edge location defaults to
        // empty. The service and configuration stay null if a failure happens before check-in,
        // which is why reportError accepts a null configuration.
        AtomicReference<Optional<EdgeLocation>> edgeLocationRef = new AtomicReference<>(Optional.empty());
        AtomicReference<ArtifactCacheConfig> configuredCacheFeaturesRef = new AtomicReference<>();
        AtomicReference<ArtifactCacheService> artifactCacheServiceRef = new AtomicReference<>();
        // The holder starts with the non-Docker targets; once check-in decides whether Docker is
        // used, the timed block swaps in a copy that includes the image store.
        AtomicReference<RestoreTargets> restoreTargetsRef = new AtomicReference<>(new RestoreTargets(request.contentRoots, consoleLogger));

        // An npm index that existed before the restore is kept when the restore is aborted
        boolean preserveNpmIndex = hasNpmIndex(restoreTargetsRef.get());

        // Taken before the timed block so the Docker steps can be given only the remaining budget,
        // clock.timeout minus elapsed time. For example, with a ten-minute timeout and seven
        // minutes spent downloading, copying and loading images get three minutes.
        long downloadStartNanos = System.nanoTime();
        Optional<ArtifactCacheService.RestoreSession> maybeResult = handleStop(() -> withTimeout(() -> {
                    // The service is published right away so that, after the timed block, loaded
                    // Docker images can be stored through it even if later steps failed.
                    ArtifactCacheService contentCache = OperationEvent.record("RestoreCommand.getContentCache", () -> createCache(consoleLogger));
                    artifactCacheServiceRef.set(contentCache);
                    edgeLocationRef.set(contentCache.getEdgeLocation());

                    // Check-in turns the command-line options into the configured features, which
                    // decide whether Docker and the build-logic registry marker are used.
                    ArtifactCacheConfig configuredCacheFeatures = OperationEvent.record("RestoreCommand.checkIn", () -> contentCache.resolveArtifact(options.toCacheConfig()));
                    configuredCacheFeaturesRef.set(configuredCacheFeatures);

                    // The Docker image store is added only after check-in, because whether Docker
                    // is enabled comes from the configured features. As a side effect,
                    // withDockerStore sets the dockerRunner field.
                    restoreTargetsRef.set(OperationEvent.record("RestoreCommand.configureDockerImageStore", () -> withDockerStore(
                        restoreTargetsRef.get(), request.autodetectResult, configuredCacheFeatures, consoleLogger)));

                    return OperationEvent.record("RestoreCommand.restore", () -> {
                        // Reads targets and configuration back from the holders so the download
                        // uses the Docker-augmented targets set just above.
                        return restoreOrDryRun(contentCache, request.imageNames, restoreTargetsRef.get(), request.refreshPolicy, configuredCacheFeaturesRef.get(), event, consoleLogger);
                    });
                }, () -> {
                    if (event.shouldCommit()) {
                        event.abortedDueToGlobalTimeout = true;
                    }
                }),
            stopReason -> OperationEvent.record("RestoreCommand.errorMetrics", () -> {
                if (event.shouldCommit()) {
                    event.errorMessage = SensitiveDataRedactor.isIncludeSensitiveData() ? stopReason.detailedMessage() : stopReason.title();
                }
                // An npm index created during an aborted restore is discarded, but an index that
                // existed before the restore began is left in place. Dry runs never touch it.
                if (!options.dryRun && !preserveNpmIndex) {
                    cleanupAbortedNpm(restoreTargetsRef.get(), consoleLogger);
                }
                // The configuration passed here is null when the stop happened before check-in
                // completed.
                reportError(stopReason.title(), restoreTargetsRef.get(), request.imageNames, configuredCacheFeaturesRef.get(), event, consoleLogger);
            }));

        // Stays null when no Docker runner was opened and is passed on as such to the success
        // report.
        RunMetrics.DockerLoadMetrics dockerLoadMetrics = null;
        if (dockerRunner != null) {
            // Builder images are copied from the complete builder images the session found. With no session (dry
            // run or stop), an empty list is passed.
            if (autodetect.isDockerEnabled()) {
                OperationEvent.record("RestoreCommand.copyDockerBuilderImages", () -> {
                    dockerRunner.copyBuilderImages(
                        maybeResult.map(ArtifactCacheService.RestoreSession::getBuilderImages).orElse(List.of()),
                        clock.timeout.minusNanos(System.nanoTime() - downloadStartNanos)
                    );
                });
            }

            // Load time is measured separately from the download so the Docker metrics report only
            // the load phase.
            long dockerLoadStart = System.nanoTime();
            DockerImageLoader.LoadResult loadResult = OperationEvent.record("RestoreCommand.loadDockerImages", () -> {
                // Images are loaded from the Docker images the session restored, again bounded by the
                // remaining time budget.
                return dockerRunner.loadImages(
                    maybeResult.map(ArtifactCacheService.RestoreSession::getDockerImages).orElse(List.of()),
                    clock.timeout.minusNanos(System.nanoTime() - downloadStartNanos)
                );
            });
            // Example: three images loaded and one skipped in 4200 ms gives counts 3 and 1, a
            // duration of 4200 and the total loaded size.
            dockerLoadMetrics = new RunMetrics.DockerLoadMetrics(
                loadResult.loaded().size(),
                loadResult.skipped().size(),
                Duration.ofNanos(System.nanoTime() - dockerLoadStart).toMillis(),
                loadResult.sizeBytes()
            );
            // The service is null when the failure came before it was created. Otherwise the
            // loaded images under the runner's work directory are handed back to it.
            ArtifactCacheService contentCache = artifactCacheServiceRef.get();
            if (contentCache != null) {
                contentCache.storeFiles(dockerRunner.getLayoutDir(), loadResult.loaded());
            }
        }

        final RunMetrics.DockerLoadMetrics finalDockerLoadMetrics = dockerLoadMetrics;
        // Success reporting runs only when a session exists, so dry runs and stopped runs produce
        // no success report.
        maybeResult.ifPresent(result -> OperationEvent.record("RestoreCommand.successMetrics", () -> {
            reportSuccess(result, edgeLocationRef.get(), restoreTargetsRef.get(), request.imageNames, configuredCacheFeaturesRef.get(), finalDockerLoadMetrics, event, consoleLogger);
        }));
    }

    /**
     * Configures logging first so that everything logged during autodetection uses the requested
     * level, then assembles refresh policy, content roots and image names into one immutable
     * request.
     */
    private RestoreRequest buildRequest(ConsoleLogger consoleLogger) {
        configureLogging();

        // The refresh policy combines generation, period, size-delta and explicit-refresh options,
        // and uses a clock taken from the environment for its time-based checks.
        DownloadOptions refreshPolicy = DownloadOptions.create(
            options.refreshEveryGeneration,
            options.refreshEveryPeriod,
            options.refreshOnSizeLimitDelta,
            options.refreshOnSizeLimitPercent,
            options.refreshNow,
            Clocks.fromEnvironment(commandContext));

        Autodetect.Result autodetectResult = autodetect.detect(commandContext, consoleLogger);
        // Explicit command-line paths take precedence over autodetected ones; see
        // contentRootsFromAutodetect.
        List<ContentRoot> restoreRoots = contentRootsFromAutodetect(autodetectResult, consoleLogger);
        ImageNames imageNames = ImageNames.fromCliArgs(options.imageNames, imageNamesProvider);

        return new RestoreRequest(refreshPolicy, restoreRoots, imageNames, autodetectResult);
    }

    /**
     * Validates the cache options and applies the base log level to CLI logging. The combining
     * lambda ignores both values, so the validated options add nothing to the settings that get
     * applied.
     */
    private void configureLogging() {
        super.loggingSettings()
            .include(options.validate(), (base, cacheOptions) -> { })
            .apply(loggingSettings -> CliLogging.configure(loggingSettings.logLevel()));
    }

    /**
     * A dry run only reports and returns an empty Optional, which means no Docker loading from
     * restored files and no success report afterwards.
     */
    private Optional<ArtifactCacheService.RestoreSession> restoreOrDryRun(ArtifactCacheService contentCache, ImageNames imageNames, RestoreTargets restoreTargets, DownloadOptions refreshPolicy, ArtifactCacheConfig configuredCacheFeatures, RestoreCommandEvent event, ConsoleLogger consoleLogger) {
        if (options.dryRun) {
            dryRunReport(contentCache, imageNames, restoreTargets, refreshPolicy, consoleLogger, event);
            return Optional.empty();
        } else {
            return Optional.of(restore(contentCache, imageNames, restoreTargets, configuredCacheFeatures, refreshPolicy));
        }
    }

    /**
     * Starts the download with the generated image names in mapping order, together with the
     * targets, refresh policy and configured features.
     */
    private static ArtifactCacheService.RestoreSession restore(
        ArtifactCacheService contentCache,
        ImageNames imageNames,
        RestoreTargets targets,
        ArtifactCacheConfig configuredCacheFeatures,
        DownloadOptions refreshPolicy) {

        return contentCache.startDownload(
            imageNames.getImageNameMappings().stream()
                .map(ImageNames.ImageNameMapping::generatedName)
                .toList(),
            targets,
            refreshPolicy,
            configuredCacheFeatures);
    }

    /**
     * Looks up the generated image names without downloading and prints four figures. For example,
     * 120 artifacts with 30 absent on disk prints 30 to download and 90 present. When nothing
     * matches, it logs that no image was found and records null names.
     */
    private static void dryRunReport(ArtifactCacheService contentCache, ImageNames imageNames, RestoreTargets restoreTargets, DownloadOptions refreshPolicy, ConsoleLogger consoleLogger, RestoreCommandEvent event) {
        LookupOptions lookupOptions = new LookupOptions(consoleLogger);
        Optional<ArtifactCacheService.CacheHit> lookupResult = contentCache.lookup(imageNames.getImageNameMappings().stream()
            .map(ImageNames.ImageNameMapping::generatedName)
            .toList(), lookupOptions);
        if (lookupResult.isPresent()) {
            ArtifactCacheService.CacheHit cacheHit = lookupResult.get();
            EntryMetadata manifest = cacheHit.entryMetadata();
            String matchedKey = cacheHit.cacheKey();
            String refreshStatus;
            // An explicit refresh request overrides the per-entry checks. Otherwise each reason
            // becomes one part of the status, as in "true (a: r1; b: r2)", or "false" when there
            // are none.
            if (refreshPolicy.isRefreshRequested()) {
                refreshStatus = "true (Cache explicitly requested to be refreshed)";
            } else {
                List<String> reasons = describeRefreshReasons(contentCache, refreshPolicy, manifest);
                refreshStatus = reasons.isEmpty() ? "false" : "true (%s)".formatted(String.join("; ", reasons));
            }
            // Counts entries across every content kind and every group within it, so the total
            // covers the whole matched image.
            int artifacts = manifest.cacheEntries().values().stream()
                .flatMap(entriesByKey -> entriesByKey.values().stream())
                .mapToInt(entryGroup -> entryGroup.entries().size())
                .sum();
            int missingCount = countMissing(manifest, restoreTargets, matchedKey, consoleLogger);
            consoleLogger.print("""

                Restore dry-run completed:
                - cache refresh required: %s
                - artifacts in image: %s
                - artifacts to download: %s
                - artifacts present: %s""".stripIndent(), refreshStatus, artifacts, missingCount, artifacts - missingCount);
            // The matched key is a generated name; it is mapped back to the name given on the
            // command line, or null if no mapping produced it.
            recordUsedImage(event, imageNames, imageNames.getImageNameMappings().stream()
                .filter(mapping -> mapping.generatedName().equals(matchedKey))
                .map(ImageNames.ImageNameMapping::name)
                .findFirst().orElse(null), matchedKey);
        } else {
            consoleLogger.print("Restore dry-run completed with no image found for images: " + imageNames);
            recordUsedImage(event, imageNames, null, null);
        }
    }

    /**
     * Only restorable kinds are asked for refresh reasons. Each reason is prefixed with the kind's
     * name, so one kind can contribute several strings. As in the restore, the current size of a
     * group is asked for only when a size check is configured.
     */
    private static List<String> describeRefreshReasons(ArtifactCacheService contentCache, DownloadOptions refreshPolicy, EntryMetadata manifest) {
        return manifest.cacheEntries().values().stream()
            .flatMap(entriesByKey -> entriesByKey.entrySet().stream())
            .filter(entry -> entry.getKey().isRestorable())
            .flatMap(entry -> (refreshPolicy.checksSize()
                    ? refreshPolicy.describe(entry.getValue().metadata(), contentCache.currentSize(entry.getValue()))
                    : refreshPolicy.describe(entry.getValue().metadata()))
                .map(reason -> entry.getKey().getName() + ": " + reason)
                .stream())
            .toList();
    }

    /**
     * Builds the success metrics and context, cleans up after a partial npm restore, notes a
     * partial pip restore, prepares tool directories, then writes the summary, reports and metrics
     * events. It finally records the figures on the command event.
     */
    private void reportSuccess(
        ArtifactCacheService.RestoreSession result,
        Optional<EdgeLocation> edgeLocation,
        RestoreTargets restoreTargets,
        ImageNames imageNames,
        ArtifactCacheConfig cacheFeatures,
        @Nullable RunMetrics.DockerLoadMetrics dockerLoadMetrics,
        RestoreCommandEvent event,
        ConsoleLogger consoleLogger) {
        RunMetrics.CacheRunMetrics metrics = RunMetrics.CacheRunMetrics.cacheMetricsForSuccess(result, cacheFeatures, commandContext.homeDir, dockerLoadMetrics);
        RestoreContext context = new RestoreContext(
                VersionLoader.loadVersion(), edgeLocation, imageNames, result.getFailureMessage(), result.getMatchedKey());

        cleanupPartialNpm(result, restoreTargets, consoleLogger);
        reportPipPartial(result, consoleLogger);
        // The restorable targets are computed before prepareTargets runs, so directory existence
        // is judged before that step touches any target directory.
        Collection<RestoreTarget> targets = restorableTargets(restoreTargets);
        prepareTargets(consoleLogger, restoreTargets, cacheFeatures);
        writeSummary(consoleLogger, result, edgeLocation, restoreTargets);
        // The volatile field is read once into a local so the null check and the use see the same
        // runner.
        DockerRunner dockerRunner = this.dockerRunner;
        if (dockerRunner != null) {
            // Docker restore targets are listed after the directory targets, under the same header.
            // The directory targets hold the image store too when no directory existed, so it is
            // left out of them to be listed once.
            targets = Stream.concat(
                targets.stream().filter(target -> target.getContentRoot().getType() != ContentRootType.ContentRootKind.DOCKER_IMAGE_STORE),
                dockerRunner.getRestoreTargets().stream()).toList();
        }
        reportRestored(consoleLogger, metrics, context, targets);
        writeMetricsFile(consoleLogger, metrics);
        logSummary(consoleLogger, metrics);
        reportRestoreOutcome(consoleLogger, result);
        recordMetrics(imageNames, metrics, event);
    }

    /**
     * The summary is stamped with the environment's clock rather than the system clock.
     */
    private void writeSummary(ConsoleLogger consoleLogger, ArtifactCacheService.RestoreSession result, Optional<EdgeLocation> edgeLocation, RestoreTargets restoreTargets) {
        new CacheMetricsReporter(consoleLogger).report(
            result,
            edgeLocation,
            restoreTargets,
            Clocks.fromEnvironment(commandContext).instant());
    }

    /**
     * Each tool-specific step runs only if a target of that kind exists. The build-logic registry
     * marker is created only when check-in enabled the feature, and failing to create it only logs
     * a warning, so the restore still reports success.
     */
    private static void prepareTargets(ConsoleLogger consoleLogger, RestoreTargets restoreTargets, ArtifactCacheConfig cacheFeatures) {
        restoreTargets.findTarget(ContentRootType.ContentRootKind.MAVEN_M2)
                .ifPresent(target -> MavenHomeSupport.prepare(target.getContentRoot().getPath(), consoleLogger));

        restoreTargets.findTarget(ContentRootType.ContentRootKind.NPM_CACHE)
                .ifPresent(target -> NpmJournalTrigger.create(target.getContentRoot().getPath(), consoleLogger));

        restoreTargets.findTarget(ContentRootType.ContentRootKind.PIP_CACHE)
                .ifPresent(target -> PipJournalTrigger.create(target.getContentRoot().getPath(), consoleLogger));

        if (cacheFeatures.isBuildLogicRegistryEnabled()) {
            restoreTargets.findTarget(ContentRootType.ContentRootKind.GRADLE_USER_HOME)
                    .ifPresent(target -> {
                        try {
                            Path marker = BuildLogicRegistry.createMarker(target.getContentRoot().getPath());
                            consoleLogger.info("Created build logic registry marker for Gradle: %s", marker);
                        } catch (IOException e) {
                            consoleLogger.warn("Failed to create build logic registry marker for Gradle: %s", e.getMessage());
                        }
                    });
        }
    }

    /**
     * The npm index is deleted when any npm content-v2 entry was not found or failed. For example,
     * 2 not found and 1 failed gives a total of 3 and the message "3 npm content-v2 entries were
     * not restored fully (2 not found, 1 failed)". With zero missing entries nothing is touched.
     */
    private static void cleanupPartialNpm(ArtifactCacheService.RestoreSession result, RestoreTargets restoreTargets, ConsoleLogger consoleLogger) {
        long notFound = result.countById(NpmEntry.NPM_CONTENT_V2, ArtifactCacheService.RestoreSession.RestoreStatus.NOT_FOUND);
        long failed = result.countById(NpmEntry.NPM_CONTENT_V2, ArtifactCacheService.RestoreSession.RestoreStatus.FAILED);
        long missing = notFound + failed;
        if (missing == 0L) {
            return;
        }
        restoreTargets
                .findTarget(ContentRootType.ContentRootKind.NPM_CACHE)
                .ifPresent(target -> {
                    NpmPartialRestoreIndexCleanupEvent cleanupEvent = new NpmPartialRestoreIndexCleanupEvent();
                    cleanupEvent.reason = "partial-content";
                    cleanupEvent.notFoundContentEntries = notFound;
                    cleanupEvent.failedContentEntries = failed;
                    deleteNpmIndex(target, cleanupEvent, consoleLogger, path -> consoleLogger.warn(
                        "Deleted npm index cache directory '%s' because %s npm content-v2 %s not restored fully (%s not found, %s failed)",
                        path, missing, Plurals.select(missing, "entry was", "entries were"), notFound, failed));
                });
    }

    /**
     * Used when the restore was stopped, so no counts are available and the event reason is
     * "aborted" instead of "partial-content".
     */
    private static void cleanupAbortedNpm(RestoreTargets restoreTargets, ConsoleLogger consoleLogger) {
        restoreTargets
                .findTarget(ContentRootType.ContentRootKind.NPM_CACHE)
                .ifPresent(target -> {
                    NpmPartialRestoreIndexCleanupEvent cleanupEvent = new NpmPartialRestoreIndexCleanupEvent();
                    cleanupEvent.reason = "aborted";
                    deleteNpmIndex(target, cleanupEvent, consoleLogger, path -> consoleLogger.warn("Deleted npm index cache directory '%s' because the restore did not complete", path));
                });
    }

    /**
     * The cleanup event is timed around the discard. The deletion message is logged only when
     * discard reports that something was removed. IO and runtime failures are recorded on the
     * event and logged as a warning rather than rethrown, and the event is committed in finally
     * either way.
     */
    private static void deleteNpmIndex(RestoreTarget npmHome, NpmPartialRestoreIndexCleanupEvent cleanupEvent, ConsoleLogger consoleLogger, Consumer<Path> onDeleted) {
        Path indexPath = npmHome.getContentRoot().getPath().resolve(NpmEntry.NPM_INDEX_V5.relativePath());
        cleanupEvent.begin();
        try {
            if (npmHome.discard(NpmEntry.NPM_INDEX_V5.relativePath())) {
                onDeleted.accept(indexPath);
            }
        } catch (IOException | RuntimeException e) {
            cleanupEvent.errorMessage = SensitiveDataRedactor.describeThrowable(e);
            consoleLogger.warn("Failed to delete npm index cache directory '%s': %s", indexPath, e.getMessage());
        } finally {
            if (cleanupEvent.shouldCommit()) {
                cleanupEvent.commit();
            }
        }
    }

    /**
     * Returns false when there is no npm target, so the abort cleanup then has no target to act
     * on.
     */
    private static boolean hasNpmIndex(RestoreTargets restoreTargets) {
        return restoreTargets.findTarget(ContentRootType.ContentRootKind.NPM_CACHE)
                .map(target -> Files.exists(target.getContentRoot().getPath().resolve(NpmEntry.NPM_INDEX_V5.relativePath())))
                .orElse(false);
    }

    /**
     * Unlike npm, a partial pip restore deletes nothing: it commits an event with both counts and
     * logs an informational message, and it does neither when both counts are zero.
     */
    private static void reportPipPartial(ArtifactCacheService.RestoreSession result, ConsoleLogger consoleLogger) {
        long notFound = pipCount(result, ArtifactCacheService.RestoreSession.RestoreStatus.NOT_FOUND);
        long failed = pipCount(result, ArtifactCacheService.RestoreSession.RestoreStatus.FAILED);
        if (notFound + failed == 0L) {
            return;
        }
        PipPartialRestoreEvent partialRestoreEvent = new PipPartialRestoreEvent();
        partialRestoreEvent.notFoundContentEntries = notFound;
        partialRestoreEvent.failedContentEntries = failed;
        if (partialRestoreEvent.shouldCommit()) {
            partialRestoreEvent.commit();
        }
        consoleLogger.info(
            "pip cache was partially restored (%s not found, %s failed); pip will re-fetch or rebuild the missing entries.",
            notFound, failed);
    }

    /**
     * Sums the given outcome over the three pip entry kinds.
     */
    private static long pipCount(ArtifactCacheService.RestoreSession result, ArtifactCacheService.RestoreSession.RestoreStatus outcome) {
        return result.countById(PipEntry.PIP_HTTP_V2, outcome)
                + result.countById(PipEntry.PIP_HTTP, outcome)
                + result.countById(PipEntry.PIP_WHEELS, outcome);
    }

    /**
     * Builds error metrics from the stop title and a context with no edge location, failure
     * message or matched key. The configuration may be null if the stop came before check-in.
     */
    private void reportError(
            String stopExceptionTitle,
            RestoreTargets restoreTargets,
            ImageNames imageNames,
            @Nullable ArtifactCacheConfig cacheFeatures,
            RestoreCommandEvent event,
            ConsoleLogger consoleLogger) {
        RunMetrics.CacheRunMetrics metrics = RunMetrics.CacheRunMetrics.cacheMetricsForError(stopExceptionTitle, cacheFeatures);
        RestoreContext context = new RestoreContext(VersionLoader.loadVersion(), Optional.empty(), imageNames, Optional.empty(), Optional.empty());
        // All targets are reported here, unlike the success path, which filters them through
        // restorableTargets.
        reportStopped(consoleLogger, stopExceptionTitle, cacheFeatures, context, restoreTargets.getTargets().values());
        DockerRunner dockerRunner = this.dockerRunner;
        if (dockerRunner != null) {
            new RestoreReporter(consoleLogger).reportFailure(stopExceptionTitle, cacheFeatures, context, dockerRunner.getRestoreTargets());
        }
        writeMetricsFile(consoleLogger, metrics);
        logSummary(consoleLogger, metrics);
        recordMetrics(imageNames, metrics, event);
    }

    // Keeps only the targets whose group has an existing directory; all targets when there is none
    static Collection<RestoreTarget> restorableTargets(RestoreTargets restoreTargets) {
        Collection<RestoreTarget> allTargets = restoreTargets.getTargets().values();
        // Groups are collected only from non-Docker targets whose directory exists. Docker targets
        // are then kept only if another target shares their group.
        Set<String> existingGroups = allTargets.stream()
            .filter(target -> target.getContentRoot().getType() != ContentRootType.ContentRootKind.DOCKER_IMAGE_STORE)
            .filter(target -> Files.isDirectory(target.getContentRoot().getPath()))
            .map(target -> target.getContentRoot().getType().getGroup())
            .collect(Collectors.toUnmodifiableSet());
        // Example: if targets in group x exist on disk but those in group y do not, only group x
        // targets are returned. If none exist, every target is returned.
        if (existingGroups.isEmpty()) {
            return allTargets;
        }
        return allTargets.stream()
            .filter(target -> existingGroups.contains(target.getContentRoot().getType().getGroup()))
            .toList();
    }

    private static void reportRestored(ConsoleLogger consoleLogger, RunMetrics.CacheRunMetrics metrics, RestoreContext context, Collection<RestoreTarget> restoreTargets) {
        new RestoreReporter(consoleLogger).reportSuccess(metrics, context, restoreTargets);
    }

    private static void reportStopped(ConsoleLogger consoleLogger, String stopExceptionTitle, @Nullable ArtifactCacheConfig cacheFeatures, RestoreContext context, Collection<RestoreTarget> restoreTargets) {
        new RestoreReporter(consoleLogger).reportFailure(stopExceptionTitle, cacheFeatures, context, restoreTargets);
    }

    private void writeMetricsFile(ConsoleLogger consoleLogger, RunMetrics.CacheRunMetrics metrics) {
        // The server options name the cache metrics file.
        new CacheMetricsFileWriter(consoleLogger).write(metrics, settings.serverOptions);
    }

    private static void logSummary(ConsoleLogger consoleLogger, RunMetrics.CacheRunMetrics metrics) {
        // The duration is floored at 1 ms before conversion, so 2500 ms prints "2.5s" and 0 ms
        // prints "0.0s".
        StorageSize size = StorageSize.ofBytes(metrics.restoredArtifactSizeInBytes());
        double seconds = Math.max(metrics.wallClockDurationInMillis(), 1L) / 1000.0;
        // Each pluralize result is a stream that fills one "%s %s" pair of the template; seconds
        // and size are inserted as plain values. The streams are flattened into one argument array
        // in template order, and a warning sign is appended to a line when its failed count is
        // above zero.
        consoleLogger.print("""

                Restore completed with %s cache %s in %.1fs (%s downloaded):
                - %s %s tried to be restored from the cache:
                  - %s %s successfully restored
                  - %s %s not found
                  - %s %s failed to be restored%s
                - %s cache %s tried to be restored from the cache:
                  - %s %s successfully restored
                  - %s %s not found
                  - %s %s skipped
                  - %s %s failed to be restored%s""",
            Stream.of(
                pluralize(metrics.operationsCount(), "operation"), Stream.of(seconds, size),
                pluralize(metrics.imagesCount(), "image was", "images were"), pluralize(metrics.restoredImagesCount(), "image was", "images were"),
                pluralize(metrics.notFoundImagesCount(), "image was", "images were"), pluralize(metrics.failedImagesCount(), "image"),
                Stream.of(metrics.failedImagesCount() > 0 ? " \u26a0\ufe0f" : ""),
                pluralize(metrics.artifactsCount(), "entry was", "entries were"), pluralize(metrics.restoredArtifactsCount(), "entry was", "entries were"),
                pluralize(metrics.notFoundArtifactsCount(), "entry was", "entries were"), pluralize(metrics.skippedArtifactsCount(), "entry was", "entries were"),
                pluralize(metrics.failedArtifactsCount(), "entry", "entries"),
                Stream.of(metrics.failedArtifactsCount() > 0 ? " \u26a0\ufe0f" : ""))
            .flatMap(stream -> stream)
            .toArray());
    }

    /**
     * Marks the event as a real restore (dryRun false) and stores redacted image names. The
     * metrics events are offered for commit even when the command event itself is not recorded.
     */
    private static void recordMetrics(ImageNames imageNames, RunMetrics.CacheRunMetrics metrics, RestoreCommandEvent event) {
        if (event.shouldCommit()) {
            event.restoredCount = metrics.restoredArtifactsCount();
            event.restoredData = metrics.restoredArtifactSizeInBytes();
            event.notFoundCount = metrics.notFoundArtifactsCount();
            event.failedCount = metrics.failedArtifactsCount();
            event.dryRun = false;
            event.cliArgsImageNames = imageNames.describeCliImageNames(SensitiveDataRedactor::redactString);
            event.generatedImageNames = imageNames.describeGeneratedImageNames(SensitiveDataRedactor::redactString);
            event.actualImageNames = imageNames.describeImageNameMappings(SensitiveDataRedactor::redactString);
            event.usedImageName = SensitiveDataRedactor.redactString(metrics.usedImageName());
        }
        metrics.maybeCommitMetricsEvents();
    }

    /**
     * Each explicit option wins; autodetection is consulted only when the option is empty, because
     * Optional.or is lazy. Kinds with neither are dropped, and the order of the rest is fixed.
     * Playwright and Cypress roots also carry a version resolved from the working directory.
     */
    private List<ContentRoot> contentRootsFromAutodetect(Autodetect.Result autodetectResult, ConsoleLogger consoleLogger) {
        return Stream.of(
            options.getGradleHome().or(autodetectResult::detectGradleHome)
                .map(ContentRoot::forGradleUserHome),
            options.getMavenHome().or(autodetectResult::detectMavenM2)
                .map(ContentRoot::forMavenM2),
            options.getMavenRepository().or(autodetectResult::detectMavenRepository)
                .map(ContentRoot::forMavenRepository),
            options.getNpmHome().or(autodetectResult::detectNpmCache)
                .map(ContentRoot::forNpmCache),
            options.getPipHome().or(autodetectResult::detectPipCache)
                .map(ContentRoot::forPipCache),
            options.getPlaywrightHome().or(autodetectResult::detectPlaywright)
                .map(path -> ContentRoot.forPlaywright(path, PlaywrightSupport.resolveVersion(commandContext.workingDirectory, commandContext.homeDir))),
            options.getSonarHome().or(autodetectResult::detectSonar)
                .map(ContentRoot::forSonar),
            options.getCypressHome().or(autodetectResult::detectCypress)
                .map(path -> ContentRoot.forCypressCache(path, CypressSupport.resolveVersion(commandContext.workingDirectory, consoleLogger)))
        )
            .flatMap(Optional::stream)
            .toList();
    }

    /**
     * Opens the runner and stores it in the dockerRunner field. When none opens, the targets are
     * returned unchanged; otherwise a copy is returned with an image store rooted at the runner's
     * work directory.
     */
    private RestoreTargets withDockerStore(RestoreTargets restoreTargets, Autodetect.Result autodetectResult, ArtifactCacheConfig cacheFeatures, ConsoleLogger consoleLogger) {
        dockerRunner = startDockerRunner(autodetectResult, cacheFeatures, consoleLogger).orElse(null);
        if (dockerRunner == null) {
            return restoreTargets;
        }
        return restoreTargets.withContentRoot(ContentRoot.forDockerImageStore(dockerRunner.getLayoutDir()), consoleLogger);
    }

    /**
     * Never opens a runner in a dry run. Otherwise the configured features must enable Docker and
     * autodetection must have found the Docker tool, and the run directory is reset before
     * opening.
     */
    private Optional<DockerRunner> startDockerRunner(Autodetect.Result autodetectResult, ArtifactCacheConfig cacheFeatures, ConsoleLogger consoleLogger) {
        if (options.dryRun) {
            return Optional.empty();
        }
        if (cacheFeatures.isDockerEnabled() && autodetectResult.getTools().contains(Autodetect.Tool.DOCKER)) {
            resetDockerRunDir(consoleLogger);
            return DockerRunner.open(commandContext.homeDir, commandContext.workingDirectory, commandContext.environment, options.getDockerLoadParallelism(), consoleLogger);
        }
        return Optional.empty();
    }

    /**
     * Does nothing when no run directory is found. A failed delete is only logged, so the restore
     * continues.
     */
    private void deleteDockerMetrics(ConsoleLogger consoleLogger) {
        RunDirectory.fromEnvironment(commandContext.environment, commandContext.systemProperties, commandContext.workingDirectory).ifPresent(runDirectory -> {
            try {
                Files.deleteIfExists(runDirectory.getMetricsFile());
            } catch (IOException e) {
                consoleLogger.warn("Failed to delete the Docker metrics file: %s", e.getMessage());
            }
        });
    }

    /**
     * Stale files are removed even when deleting the run directory failed, since that failure is
     * only logged.
     */
    private void resetDockerRunDir(ConsoleLogger consoleLogger) {
        RunDirectory.fromEnvironment(commandContext.environment, commandContext.systemProperties, commandContext.workingDirectory).ifPresent(runDirectory -> {
            try {
                runDirectory.delete();
            } catch (IOException e) {
                consoleLogger.warn("Failed to delete the Docker run directory: %s", e.getMessage());
            }
            runDirectory.pruneStale(RETENTION_PERIOD, consoleLogger);
        });
    }

    /**
     * Dry-run counterpart of recordMetrics. It marks the event as a dry run and stores the
     * redacted command-line and generated names of the matched image, which are both null when
     * nothing matched.
     */
    private static void recordUsedImage(RestoreCommandEvent event, ImageNames imageNames, @Nullable String rawUsedImageName, @Nullable String usedImageName) {
        if (event.shouldCommit()) {
            event.dryRun = true;
            event.cliArgsImageNames = imageNames.describeCliImageNames(SensitiveDataRedactor::redactString);
            event.generatedImageNames = imageNames.describeGeneratedImageNames(SensitiveDataRedactor::redactString);
            event.actualImageNames = imageNames.describeImageNameMappings(SensitiveDataRedactor::redactString);
            event.rawUsedImageName = SensitiveDataRedactor.redactString(rawUsedImageName);
            event.usedImageName = SensitiveDataRedactor.redactString(usedImageName);
        }
    }

    /**
     * Sums, per content kind, the entries of all groups that are absent from the matching restore
     * target.
     */
    private static int countMissing(EntryMetadata manifest, RestoreTargets restoreTargets, String manifestName, ConsoleLogger consoleLogger) {
        return manifest.cacheEntries().entrySet().stream()
            .mapToInt(entry -> countForKind(entry.getKey(), entry.getValue().values().stream().flatMap(entryGroup -> entryGroup.entries().stream()).toList(), restoreTargets, manifestName, consoleLogger))
            .sum();
    }

    /**
     * Counts entries whose path is absent under the target of this kind. When no such target
     * exists, it warns and counts 0, so those entries fall into the "present" figure of the
     * dry-run report.
     */
    private static int countForKind(ContentRootType.ContentRootKind contentRootType, List<EntryMetadata.CacheEntry> cacheEntries, RestoreTargets restoreTargets, String manifestName, ConsoleLogger consoleLogger) {
        return restoreTargets.findTarget(contentRootType)
            .map(target -> (int) cacheEntries.stream()
                .filter(cacheEntry -> target.isAbsent(cacheEntry.path()))
                .count())
            .orElseGet(() -> {
                consoleLogger.warn(
                    "Missing restore target of type %s for image %s".formatted(contentRootType.getDirName(), manifestName));
                return 0;
            });
    }

    /**
     * Groups the inputs computed before any cache work so the timed block and the handlers read
     * one consistent set.
     */
    private record RestoreRequest(
        DownloadOptions refreshPolicy,
        List<ContentRoot> contentRoots,
        ImageNames imageNames,
        Autodetect.Result autodetectResult
    ) {
    }

    /**
     * The success path fills the failure message and matched key from the session; the error path
     * leaves both and the edge location empty.
     */
    record RestoreContext(
        Optional<String> version,
        Optional<EdgeLocation> edgeLocation,
        ImageNames imageNames,
        Optional<String> failureMessage,
        Optional<String> matchedKey
    ) {
    }
}
