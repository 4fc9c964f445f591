/*
 * Starts the program: the top-level picocli command, which holds the cache subcommands and prints
 * its version from the bundled build metadata.
 */
package com.torronix.develocity.artifactcache.cli;

import com.torronix.develocity.artifactcache.cli.commands.RestoreCommand;
import com.torronix.develocity.artifactcache.cli.exception.UserFacingException;
import com.torronix.develocity.artifactcache.cli.util.VersionLoader;

import picocli.CommandLine;

@CommandLine.Command(
    name = "develocity-artifact-cache-cli",
    mixinStandardHelpOptions = true,
    scope = CommandLine.ScopeType.INHERIT,
    versionProvider = ArtifactCacheCli.Version.class,
    subcommands = {CommandLine.HelpCommand.class, RestoreCommand.class}
)
public class ArtifactCacheCli implements Runnable {

    @CommandLine.Spec
    CommandLine.Model.CommandSpec spec;

    public static void main(String[] args) {
        // The process exit status is whatever the parsed command returns: 0 on success, 1 when a
        // user-facing error is reported.
        System.exit(run(args));
    }

    public static int run(String... args) {
        return new CommandLine(new ArtifactCacheCli())
            .setExecutionExceptionHandler((e, commandLine, parseResult) -> {
                // An error meant for the user is shown as its message alone.
                if (!(e instanceof UserFacingException)) {
                    // Any other exception is rethrown, so it is not reduced to a one-line message.
                    throw e;
                }
                commandLine.getErr().println(e.getMessage());
                // A user-facing error prints only its message to the error stream and ends the
                // command with exit code 1.
                return 1;
            })
            .execute(args);
    }

    @Override
    public void run() {
        // Running the tool with no subcommand prints the usage text to standard output.
        spec.commandLine().usage(spec.commandLine().getOut());
    }

    static class Version implements CommandLine.IVersionProvider {
        @Override
        public String[] getVersion() {
            String version = VersionLoader.loadVersion().orElse("unknown");
            // Gives one version line, or two when a build stamp is bundled, e.g. "1.4.0" then
            // "Build 812 (a1b2c3d)". A missing version shows as "unknown".
            return VersionLoader.loadBuildStamp()
                .map(stamp -> new String[]{version, "Build " + stamp.buildNumber() + " (" + stamp.commitId() + ")"})
                .orElse(new String[]{version});
        }
    }
}
