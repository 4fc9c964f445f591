/*
 * Carries what a command reads from the process it runs in: the user home and working
 * directories, the environment variables, the system properties and the output and error streams.
 * fromProcess takes all of them from the running JVM; commands read the fields instead of calling
 * System directly, so one context is shared by every option class of a command.
 */
package com.torronix.enterprise.cli;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

public class CommandContext {

    public final Path homeDir;
    public final Path workingDirectory;
    public final Map<String, String> environment;
    public final Properties systemProperties;
    public final PrintStream out;
    public final PrintStream err;

    public CommandContext(Path homeDir, Path workingDirectory, Map<String, String> environment, Properties systemProperties, PrintStream out, PrintStream err) {
        this.homeDir = homeDir;
        this.workingDirectory = workingDirectory;
        this.environment = environment;
        this.systemProperties = systemProperties;
        this.out = out;
        this.err = err;
    }

    public static CommandContext fromProcess() {
        Properties systemProperties = System.getProperties();
        return new CommandContext(
            Path.of(systemProperties.getProperty("user.home")),
            Path.of(systemProperties.getProperty("user.dir")),
            System.getenv(),
            systemProperties,
            System.out,
            System.err);
    }
}
