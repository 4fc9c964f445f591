/*
 * Sets the level of the program's own loggers once the command line has been read, so a verbose
 * run logs debug messages from every class below the com.torronix package.
 */
package com.torronix.enterprise.cli;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

public final class CliLogging {

    private static final String ROOT_PACKAGE = "com.torronix";

    private CliLogging() {
    }

    public static void configure(Level level) {
        Configurator.setLevel(ROOT_PACKAGE, level);
    }
}
