/*
 * Replaces the log4j configuration with one file appender. The caller picks the level (INFO unless
 * set) and the log path through an Init object; the log is written to that path with ".log"
 * appended, so a path "reports/artifact-cache" gives "reports/artifact-cache.log". Without a log
 * path nothing is reconfigured.
 */
package com.torronix.logging.init;

import java.nio.file.Path;
import java.util.function.Consumer;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;

public final class LoggingInitializer {

    private static final Level DEFAULT_LEVEL = Level.INFO;
    private static final String PATTERN = "%d{ISO8601} %-5level [%t] %logger{36} - %msg%n%throwable";

    private LoggingInitializer() {
    }

    public static void initialize(Consumer<Init> configuration) {
        Init init = new Init();
        configuration.accept(init);
        if (init.logPath == null) {
            return;
        }
        ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
        builder.setConfigurationName("artifact-cache");
        AppenderComponentBuilder file = builder.newAppender("file", "File")
            .addAttribute("fileName", init.logPath + ".log")
            .addAttribute("append", true)
            .add(builder.newLayout("PatternLayout").addAttribute("pattern", PATTERN));
        builder.add(file);
        builder.add(builder.newRootLogger(init.level).add(builder.newAppenderRef("file")));
        Configurator.reconfigure(builder.build());
    }

    public static final class Init {

        private Level level = DEFAULT_LEVEL;
        private Path logPath;

        private Init() {
        }

        public void setLevel(Level level) {
            this.level = level;
        }

        public void useDefaultLevel() {
            this.level = DEFAULT_LEVEL;
        }

        public void setLogPath(Path logPath) {
            this.logPath = logPath;
        }
    }
}
