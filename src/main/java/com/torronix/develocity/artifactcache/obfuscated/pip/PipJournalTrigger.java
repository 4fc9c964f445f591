/*
 * Prepares pip journaling by emptying journal-1 and writing an empty .enable-file-journal file,
 * but only after showing that the trigger's parent lies under the real pip cache directory. create
 * first finds the deepest existing ancestor, so the real path of the cache root can be worked out
 * even when that root does not exist yet. It then creates the directories, checks the real parent
 * again and refuses a symlinked trigger.
 */
package com.torronix.develocity.artifactcache.obfuscated.pip;

import com.torronix.develocity.artifactcache.obfuscated.files.DirectoryCleaner;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/// Creates the `.enable-file-journal` trigger inside the pip cache directory and clears the journal directory.
public final class PipJournalTrigger {

    private static final String TRIGGER_LABEL = "file journal trigger for pip";

    private PipJournalTrigger() {}

    /// Creates the trigger file inside the pip cache directory.
    public static void create(Path pipCacheDir, ConsoleLogger consoleLogger) {
        if (PipContentFilter.isDisabled()) {
            consoleLogger.debug("Skipping %s: disabled via -D%s", TRIGGER_LABEL, PipContentFilter.DISABLED_PROPERTY);
            return;
        }
        Path triggerFile = pipCacheDir.resolve(".develocity/pip/artifact-cache/.enable-file-journal");
        Path parent = triggerFile.getParent();
        try {
            // Walk up to the deepest existing ancestor, take its real path and
            // derive the real path of `pipCacheDir` from it before creating
            // the missing directories.
            Path ancestor = parent;
            // Files.exists follows links, so a dangling link counts as missing and the walk goes
            // on upward. For a relative path where no name exists, the walk ends at null.
            while (ancestor != null && !Files.exists(ancestor)) {
                ancestor = ancestor.getParent();
            }
            if (ancestor == null) {
                consoleLogger.warn("Skipping %s '%s': no existing ancestor directory found", TRIGGER_LABEL, triggerFile);
                return;
            }
            Path ancestorReal = ancestor.toRealPath();
            Path pipCacheDirReal;
            // Path.startsWith compares whole names, so this branch means the existing ancestor is
            // the cache root or lies inside it. The root therefore exists and can be resolved
            // directly.
            if (ancestor.startsWith(pipCacheDir)) {
                pipCacheDirReal = pipCacheDir.toRealPath();
                if (!ancestorReal.startsWith(pipCacheDirReal)) {
                    consoleLogger.warn("Skipping %s '%s': parent directory escapes pip cache root", TRIGGER_LABEL, triggerFile);
                    return;
                }
            } else {
                // The root does not exist yet, so its real path is the ancestor's real path plus
                // the remaining names. With /work/cache linked to /data/cache and pipCacheDir set
                // to /work/cache/pip, ancestor is /work/cache and the result is /data/cache/pip.
                pipCacheDirReal = ancestorReal.resolve(ancestor.relativize(pipCacheDir)).normalize();
            }
            Files.createDirectories(parent);
            // Checked again on the created directories, whose real path can only be taken once
            // they exist.
            if (!parent.toRealPath().startsWith(pipCacheDirReal)) {
                consoleLogger.warn("Skipping %s '%s': parent directory escapes pip cache root", TRIGGER_LABEL, triggerFile);
                return;
            }
            // Refuse to follow a symlinked trigger path; checked before
            // resetting the journal directory.
            if (Files.isSymbolicLink(triggerFile)) {
                consoleLogger.warn("Skipping %s '%s': path is a symbolic link", TRIGGER_LABEL, triggerFile);
                return;
            }
            // Start with a fresh journal directory.
            resetJournalDir(pipCacheDir.resolve(".develocity/pip/artifact-cache/journal-1"));
            Files.writeString(triggerFile, "");
            consoleLogger.debug("Created %s: %s", TRIGGER_LABEL, triggerFile);
        } catch (IOException e) {
            consoleLogger.warn("Failed to create %s '%s': %s", TRIGGER_LABEL, triggerFile, PipContentFilter.describeError(e));
        }
    }

    private static void resetJournalDir(Path journalDir) throws IOException {
        // A symlinked journal directory is removed itself rather than
        // cleaning whatever the link points at.
        if (Files.isSymbolicLink(journalDir)) {
            Files.deleteIfExists(journalDir);
        } else {
            DirectoryCleaner.clean(journalDir);
        }
    }
}
