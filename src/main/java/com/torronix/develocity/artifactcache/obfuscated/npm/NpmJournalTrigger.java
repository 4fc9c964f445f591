/*
 * Prepares npm journaling by emptying the journal-1 directory and then writing an empty
 * .enable-file-journal file under the npm cache directory. create stops early in three cases: the
 * npm content filter is disabled, the trigger's parent resolves outside the cache root, or the
 * trigger path is a symbolic link. Any IOException is logged as a warning and not rethrown.
 */
package com.torronix.develocity.artifactcache.obfuscated.npm;

import com.torronix.develocity.artifactcache.obfuscated.files.DirectoryCleaner;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/// Creates the `.enable-file-journal` trigger inside the npm cache directory and clears the journal directory.
public final class NpmJournalTrigger {

    private static final String TRIGGER_LABEL = "file journal trigger for npm";

    private NpmJournalTrigger() {}

    /// Creates the trigger file inside the npm user cache directory.
    public static void create(Path npmUserCacheDir, ConsoleLogger consoleLogger) {
        if (NpmContentFilter.isDisabled()) {
            consoleLogger.debug("Skipping %s: disabled via -D%s", TRIGGER_LABEL, NpmContentFilter.DISABLED_PROPERTY);
            return;
        }
        Path triggerFile = npmUserCacheDir.resolve(".develocity/npm/artifact-cache/.enable-file-journal");
        try {
            // Directories are created first because toRealPath fails on a path that does not
            // exist. Comparing real paths resolves links on both sides.
            Files.createDirectories(triggerFile.getParent());
            if (!triggerFile.getParent().toRealPath().startsWith(npmUserCacheDir.toRealPath())) {
                consoleLogger.warn("Skipping %s '%s': parent directory escapes npm cache root", TRIGGER_LABEL, triggerFile);
                return;
            }
            // Refuse to follow a symlinked trigger path.
            if (Files.isSymbolicLink(triggerFile)) {
                consoleLogger.warn("Skipping %s '%s': path is a symbolic link", TRIGGER_LABEL, triggerFile);
                return;
            }
            // Start with a fresh journal directory.
            resetJournalDir(npmUserCacheDir.resolve(".develocity/npm/artifact-cache/journal-1"));
            // writeString with no options creates or truncates the file. It runs after the reset,
            // so the trigger is written only once the journal directory has been prepared.
            Files.writeString(triggerFile, "");
            consoleLogger.debug("Created %s: %s", TRIGGER_LABEL, triggerFile);
        } catch (IOException e) {
            consoleLogger.warn("Failed to create %s '%s': %s", TRIGGER_LABEL, triggerFile, NpmContentFilter.describeError(e));
        }
    }

    private static void resetJournalDir(Path journalDir) throws IOException {
        // A symlinked journal directory is removed itself rather than cleaning its target.
        if (Files.isSymbolicLink(journalDir)) {
            // deleteIfExists on a link removes the link itself, not its target.
            Files.deleteIfExists(journalDir);
        } else {
            DirectoryCleaner.clean(journalDir);
        }
    }
}
