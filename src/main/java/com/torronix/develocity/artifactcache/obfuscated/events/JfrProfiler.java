/*
 * Holds the single JFR recording configuration for this program's events and starts or stops that
 * recording through RecordingManager, all under one lock. startRecording also keeps
 * SensitiveDataRedactor's include flag in line with the current run. A run that includes sensitive
 * data keeps any active recording, and a run that does not ends an earlier sensitive recording.
 * Recordings without sensitive data leave out the JDK events in EXCLUDED_JFR_EVENTS. stop ends the
 * recording and clears both flags.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.cli.util.VersionLoader;
import com.torronix.develocity.artifactcache.obfuscated.jfr.RecordingConfig;
import com.torronix.develocity.artifactcache.obfuscated.jfr.RecordingManager;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class JfrProfiler {
  public static final String PROFILE_ENV_VAR = "DEVELOCITY_ARTIFACT_CACHE_JFR_PROFILE";
  static final String NETWORK_UTILIZATION_EVENT = "jdk.NetworkUtilization";
  static final String CPU_SAMPLE_EVENT = "jdk.CPUTimeSample";
  /**
   * A missing os.name reads as an empty string, so CPU time sampling is turned off rather than
   * failing.
   */
  static final boolean IS_LINUX = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("linux");

  /**
   * Every listed event class is enabled on top of the sanitized default preset; network
   * utilization is sampled once per second, CPU time sampling is enabled only on Linux, and the
   * recording goes to disk with sanitization deferred.
   */
  public static final RecordingConfig RECORDING_CONFIG = RecordingConfig.of(builder ->
          builder.events(List.of(
                  BatchKeyCalculationEvent.class,
                  BatchManifestDownloadEvent.class,
                  CacheRequestOptionsEvent.class,
                  CheckInEvent.class,
                  CompressionEvent.class,
                  DecompressionEvent.class,
                  DockerCommandEvent.class,
                  ImageLoadMetrics.class,
                  DockerImageRestoreEvent.class,
                  DownloadEvent.class,
                  EdgeLocatorEvent.class,
                  EdgeOptionsEvent.class,
                  FindArtifactCacheContentElementEvent.class,
                  FindArtifactCacheContentEvent.class,
                  GradleFileJournalReadEvent.class,
                  HttpConnectionEvent.class,
                  HttpExchangeEvent.class,
                  ManifestDecodeEvent.class,
                  ManifestEncodeEvent.class,
                  MavenFileJournalReadEvent.class,
                  MavenSnapshotFilterEvent.class,
                  MavenSnapshotRestorePostProcessEvent.class,
                  NpmFileJournalReadEvent.class,
                  NpmIndexV5BucketParseDriftEvent.class,
                  NpmPartialRestoreIndexCleanupEvent.class,
                  PipFileJournalReadEvent.class,
                  PipPartialRestoreEvent.class,
                  OperationEvent.class,
                  ContentTypeRefreshEvent.class,
                  RemoteBatchPresenceCheckEvent.class,
                  RemotePresenceCheckEvent.class,
                  RestoreCommandEvent.class,
                  RestoreContentTypeMetricsEvent.class,
                  RestoreMetricsEvent.class,
                  RestoreOptionsEvent.class,
                  RestoreTuningEvent.class,
                  SonarArchiveExtractionEvent.class,
                  StoreCommandEvent.class,
                  StoreContentTypeMetricsEvent.class,
                  StoreMetricsEvent.class,
                  StoreOptionsEvent.class,
                  UploadEvent.class,
                  VersionEvent.class
          ))
                  .preset(RecordingConfig.Preset.SANITIZED_DEFAULT)
                  .eventSettings(NETWORK_UTILIZATION_EVENT, Map.of("period", "1 s"))
                  .eventSettings(CPU_SAMPLE_EVENT, Map.of("enabled", String.valueOf(IS_LINUX)))
                  .toDisk(true)
                  .deferSanitization(true)

  );

  /// Events left out of recordings that do not include sensitive data.
  static final List<String> EXCLUDED_JFR_EVENTS = List.of("jdk.ActiveRecording", "jdk.FileForce",
          "jdk.FileRead", "jdk.FileWrite", "jdk.JavaErrorThrow", "jdk.JavaExceptionThrow",
          "jdk.JVMInformation", "jdk.NativeLibrary", "jdk.ProcessStart", "jdk.SocketRead",
          "jdk.SocketWrite");

  /// Whether a recording including sensitive data was started.
  private static boolean sensitiveRecordingActive = false;

  /**
   * Guards sensitiveRecordingActive and the start and stop sequences so that concurrent calls
   * cannot interleave.
   */
  private static final Object LOCK = new Object();

  public static void start(Path dumpOnExit, boolean disableJfrProfiling, boolean includeSensitiveData) {
    // Uses the default preset; startRecording with useProfileConfiguration set switches to the
    // profile preset.
    startRecording(dumpOnExit, disableJfrProfiling, includeSensitiveData, false);
  }

  public static void startRecording(Path dumpOnExit, boolean disableJfrProfiling, boolean includeSensitiveData,
                                    boolean useProfileConfiguration) {
    synchronized (LOCK) {
      // keep a running recording when this run includes sensitive data
      if (RecordingManager.isActive() && includeSensitiveData) {
        return;
      }
      // a run without sensitive data stops a recording that was started with sensitive data
      if (!includeSensitiveData && sensitiveRecordingActive) {
        RecordingManager.stop();
        SensitiveDataRedactor.setIncludeSensitiveData(false);
        return;
      }
      // keep the redaction flag in sync regardless of whether profiling is enabled
      SensitiveDataRedactor.setIncludeSensitiveData(includeSensitiveData);
      if (disableJfrProfiling) {
        return;
      }
      if (includeSensitiveData) {
        // Set only here and cleared in stop(); it is what lets a later run without sensitive data
        // end this recording.
        sensitiveRecordingActive = true;
      }
      // The per-call dump path, preset and event exclusions are applied on top of the shared
      // RECORDING_CONFIG.
      RecordingManager.start(RECORDING_CONFIG.with(builder -> {
        builder.dumpOnExit(dumpOnExit);
        if (useProfileConfiguration) {
          builder.preset(RecordingConfig.Preset.SANITIZED_PROFILE);
        }
        if (!includeSensitiveData) {
          // Without sensitive data, the file, socket, process, exception and JVM detail events
          // listed above are not recorded.
          builder.excludeEvents(EXCLUDED_JFR_EVENTS);
        }
      }));
      // Each recording starts with the version of the CLI that writes it.
      VersionEvent versionEvent = new VersionEvent();
      if (versionEvent.shouldCommit()) {
        versionEvent.version = VersionLoader.loadVersion().orElse(null);
        VersionLoader.loadBuildStamp().ifPresent(stamp -> {
          versionEvent.commitId = stamp.commitId();
          versionEvent.buildNumber = stamp.buildNumber();
          versionEvent.buildId = stamp.buildId();
          versionEvent.timestamp = stamp.timestamp();
          versionEvent.versionTimestamp = stamp.versionTimestamp();
        });
        versionEvent.sensitiveDataPseudonymized = !includeSensitiveData;
        versionEvent.commit();
      }
    }
  }

  /// Stops the recording and turns off the inclusion of sensitive data.
  public static void stop() {
    synchronized (LOCK) {
      RecordingManager.stop();
      // Clearing the flag means the next startRecording takes the normal start path instead of the
      // stop branch.
      sensitiveRecordingActive = false;
      SensitiveDataRedactor.setIncludeSensitiveData(false);
    }
  }
}
