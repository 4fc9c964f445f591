/*
 * The console a command writes to: plain text goes to the output stream, errors to the error
 * stream, and styled text is built with the picocli Ansi mode detected for the terminal.
 */
package com.torronix.enterprise.cli;

import java.io.PrintStream;

import picocli.CommandLine;

public class CliConsole {

    private final PrintStream out;
    private final PrintStream err;
    private final CommandLine.Help.Ansi ansi;

    public CliConsole(PrintStream out, PrintStream err, CommandLine.Help.Ansi ansi) {
        this.out = out;
        this.err = err;
        this.ansi = ansi;
    }

    public static CliConsole of(CommandContext context) {
        return new CliConsole(context.out, context.err, CommandLine.Help.Ansi.AUTO);
    }

    public PrintStream out() {
        return out;
    }

    public PrintStream err() {
        return err;
    }

    public CommandLine.Help.Ansi ansi() {
        return ansi;
    }

    public void print(String message) {
        out.println(message);
    }
}
