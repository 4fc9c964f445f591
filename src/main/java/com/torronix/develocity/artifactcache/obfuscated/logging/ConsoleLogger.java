/*
 * Sends every message to two places: the CLI console, for the user, and a class-wide SLF4J logger.
 * Errors go to the console's error stream. Warnings and info go to its output stream, with a
 * yellow warning-sign prefix or with bold styling. Print and debug pass plain text to
 * console.print. Each format overload builds its text with String.format and then calls the
 * matching plain-string overload. The only state is the verbose flag, set at construction.
 */
package com.torronix.develocity.artifactcache.obfuscated.logging;

import com.torronix.enterprise.cli.CliConsole;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

import com.torronix.develocity.artifactcache.obfuscated.common.Exceptions;
import org.intellij.lang.annotations.PrintFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

/**
 * Writes messages both to the {@link CliConsole} and to the SLF4J log.
 */
@SuppressFBWarnings(
    value = "FORMAT_STRING_MANIPULATION",
    justification = "The SLF4J calls in this class always use a fixed \"{}\" format string; "
        + "'message' is passed only as the argument, never as the format string itself, so it can be "
        + "server-derived (e.g. an Edge rejection message) without any format-string injection risk."
)
public class ConsoleLogger {
    private final static Logger logger = LoggerFactory.getLogger(ConsoleLogger.class);
    private final CliConsole console;
    /**
     * Set once at construction; it decides whether debug text reaches the console and is exposed
     * through isVerbose.
     */
    private final boolean verboseLogging;

    public ConsoleLogger(CliConsole console, boolean verboseLogging) {
        this.console = console;
        this.verboseLogging = verboseLogging;
    }

    public void error(String message) {
        console.err().println(message);
        logger.error("{}", message);
    }

    public void error(@PrintFormat String format, Object... arguments) {
        error(String.format(format, arguments));
    }

    public void error(String message, Throwable error) {
        console.err().println(message);
        // The message fills the single placeholder, so SLF4J takes the trailing unwrapped
        // throwable as the logged exception; the console gets only the message, without a stack
        // trace.
        logger.error("{}", message, Exceptions.unwrap(error));
    }

    public void warn(String message) {
        console.out().println(warningMessage(message));
        // The log receives the plain message, without the warning-sign prefix or colour added for
        // the console.
        logger.warn("{}", message);
    }

    public void warn(@PrintFormat String format, Object... arguments) {
        warn(String.format(format, arguments));
    }

    public void info(String message) {
        console.out().println(boldMessage(message));
        logger.info("{}", message);
    }

    public void info(@PrintFormat String format, Object... arguments) {
        info(String.format(format, arguments));
    }

    public void print(String message) {
        console.print(message);
        logger.info("{}", message);
    }

    public void print(@PrintFormat String format, Object... arguments) {
        print(String.format(format, arguments));
    }

    public void debug(String message) {
        if (verboseLogging) {
            console.print(message);
        }
        logger.debug("{}", message);
    }

    public void debug(@PrintFormat String format, Object... arguments) {
        // Skips the String.format work when the text would reach neither sink, for example when
        // verbose is false and the logger's debug level is off.
        if (verboseLogging || logger.isDebugEnabled()) {
            debug(String.format(format, arguments));
        }
    }

    public boolean isVerbose() {
        return verboseLogging;
    }

    private CommandLine.Help.Ansi.Text boldMessage(String message) {
        return console.ansi().apply(message, List.of(CommandLine.Help.Ansi.Style.bold));
    }

    private CommandLine.Help.Ansi.Text warningMessage(String message) {
        return console.ansi().apply("⚠\uFE0F " + message, List.of(CommandLine.Help.Ansi.Style.fg_yellow));
    }
}
