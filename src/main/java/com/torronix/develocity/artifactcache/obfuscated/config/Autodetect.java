/*
 * Looks for the cache directories of the supported tools in the environment and the home
 * directory, and for a Docker CLI on the PATH. A tool's variable wins over its default
 * location; a directory is reported only when it exists. Docker is looked for only when Docker
 * support is enabled.
 */
package com.torronix.develocity.artifactcache.obfuscated.config;

import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.enterprise.cli.CommandContext;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class Autodetect {

    /**
     * DOCKER is the only constant without a directory, so it never appears in the roots map and
     * reaches the tool set only through the PATH lookup.
     */
    public enum Tool { GRADLE, MAVEN, NPM, PIP, PLAYWRIGHT, SONAR, CYPRESS, DOCKER }

    /**
     * When false, detect skips the PATH search altogether, so DOCKER is never reported even with a
     * Docker CLI installed.
     */
    private final boolean dockerEnabled;

    public Autodetect(boolean dockerEnabled) {
        this.dockerEnabled = dockerEnabled;
    }

    /** Whether Docker support is enabled. */
    public boolean isDockerEnabled() {
        return dockerEnabled;
    }

    /**
     * The returned tool set is the roots map's keys plus, possibly, DOCKER. Each directory tool is
     * therefore in the set exactly when its directory exists.
     */
    public Result detect(CommandContext context, ConsoleLogger consoleLogger) {
        Map<String, String> env = context.environment;
        Path home = context.homeDir;
        // Any os.name containing "mac" selects Library/Caches. A missing property defaults to ""
        // and takes the .cache branch; this choice affects only the pip, Playwright and Cypress
        // defaults.
        boolean macOs = context.systemProperties.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).contains("mac");
        Path userCache = macOs ? home.resolve("Library/Caches") : home.resolve(".cache");

        Map<Tool, Path> roots = new EnumMap<>(Tool.class);
        detectDir(roots, Tool.GRADLE, env.get("GRADLE_USER_HOME"), home.resolve(".gradle"));
        // Maven has no variable to read, so only ~/.m2 is ever checked.
        detectDir(roots, Tool.MAVEN, null, home.resolve(".m2"));
        detectDir(roots, Tool.NPM, env.get("npm_config_cache"), home.resolve(".npm"));
        detectDir(roots, Tool.PIP, env.get("PIP_CACHE_DIR"), userCache.resolve("pip"));
        detectDir(roots, Tool.PLAYWRIGHT, env.get("PLAYWRIGHT_BROWSERS_PATH"), userCache.resolve("ms-playwright"));
        detectDir(roots, Tool.SONAR, env.get("SONAR_USER_HOME"), home.resolve(".sonar"));
        detectDir(roots, Tool.CYPRESS, env.get("CYPRESS_CACHE_FOLDER"), userCache.resolve("Cypress"));

        Set<Tool> tools = EnumSet.noneOf(Tool.class);
        tools.addAll(roots.keySet());
        if (dockerEnabled && onPath(env.get("PATH"), "docker")) {
            tools.add(Tool.DOCKER);
        }
        // Only directory roots are logged; a detected Docker CLI is not.
        roots.forEach((tool, path) -> consoleLogger.debug("Detected %s cache directory %s", tool, path));
        return new Result(roots, tools);
    }

    private static void detectDir(Map<Tool, Path> roots, Tool tool, String fromEnv, Path defaultDir) {
        // A null or blank variable falls back to the default. A set variable pointing at a missing
        // directory does not fall back: with GRADLE_USER_HOME=/ci/gh absent, GRADLE is left out
        // even if ~/.gradle exists.
        Path dir = fromEnv != null && !fromEnv.isBlank() ? Path.of(fromEnv) : defaultDir;
        if (Files.isDirectory(dir)) {
            roots.put(tool, dir);
        }
    }

    private static boolean onPath(String path, String executable) {
        if (path == null) {
            return false;
        }
        // Entries are split on the platform separator, ":" or ";". Empty entries are skipped
        // rather than resolved against the current directory, and both the plain name and the
        // ".exe" name are tried on every OS.
        for (String dir : path.split(File.pathSeparator)) {
            if (!dir.isEmpty()) {
                Path candidate = Path.of(dir, executable);
                if (Files.isExecutable(candidate) || Files.isExecutable(Path.of(dir, executable + ".exe"))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static class Result {

        private final Map<Tool, Path> roots;
        private final Set<Tool> tools;

        /**
         * The map and set are kept as given, not copied, so getTools hands back the detector's own
         * EnumSet.
         */
        Result(Map<Tool, Path> roots, Set<Tool> tools) {
            this.roots = roots;
            this.tools = tools;
        }

        public Set<Tool> getTools() {
            return tools;
        }

        public Optional<Path> detectGradleHome() {
            return Optional.ofNullable(roots.get(Tool.GRADLE));
        }

        public Optional<Path> detectMavenM2() {
            return Optional.ofNullable(roots.get(Tool.MAVEN));
        }

        /**
         * The Maven repository lies inside the detected Maven home, so it is derived from it as
         * --maven-repository's default is: "repository" appended.
         */
        public Optional<Path> detectMavenRepository() {
            // For example, ~/.m2 becomes ~/.m2/repository. Unlike the other roots, this path is
            // not checked for existence, so it may name a missing directory.
            return detectMavenM2().map(it -> it.resolve("repository"));
        }

        public Optional<Path> detectNpmCache() {
            return Optional.ofNullable(roots.get(Tool.NPM));
        }

        public Optional<Path> detectPipCache() {
            return Optional.ofNullable(roots.get(Tool.PIP));
        }

        public Optional<Path> detectPlaywright() {
            return Optional.ofNullable(roots.get(Tool.PLAYWRIGHT));
        }

        public Optional<Path> detectSonar() {
            return Optional.ofNullable(roots.get(Tool.SONAR));
        }

        public Optional<Path> detectCypress() {
            return Optional.ofNullable(roots.get(Tool.CYPRESS));
        }
    }
}
