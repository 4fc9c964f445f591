/*
 * Carries an error meant for a user, split into a title, a summary and a message. Static factories
 * fill these for timeouts, a missing access key or Edge location, connection and sign-in failures,
 * deployment checks, licensing and empty cache content. The message is built by buildMessage from
 * the title plus optional details, while the summary is the title unless a factory sets a shorter
 * one. No stack trace is recorded.
 */
package com.torronix.develocity.artifactcache.cli.exception;

import com.torronix.develocity.artifactcache.obfuscated.archive.ErrorMessages;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.edge.EdgeLocation;
import com.torronix.develocity.artifactcache.obfuscated.net.ServerAddress;
import com.torronix.develocity.artifactcache.obfuscated.time.DurationFormatter;

import java.time.Duration;
import java.util.Optional;

public class UserFacingException extends RuntimeException {

    private static final String NO_DETAILS = null;
    private static final Throwable NO_CAUSE = null;

    private final String title;
    private final String summary;

    /**
     * Public form: the summary equals the title, so callers showing either one see the same text.
     */
    public UserFacingException(String title, @Nullable String details, @Nullable Throwable cause) {
        this(title, title, details, cause);
    }

    private UserFacingException(
            String title,
            String summary,
            @Nullable String details,
            @Nullable Throwable cause
    ) {
        // The message has to exist before super runs, which is why buildMessage is static; e.g.
        // title "T" with details "D" gives "T: D".
        super(buildMessage(title, details), cause);
        this.title = title;
        this.summary = summary;
    }

    /**
     * Details state the limit as formatted by DurationFormatter; the cause is kept for logging.
     */
    public static UserFacingException timeoutError(String commandName, Duration globalTimeout, Throwable cause) {
        return new UserFacingException(
                "Command %s ran into a timeout".formatted(commandName),
                "Ran for more than %s, aborting execution".formatted(DurationFormatter.format(globalTimeout)),
                cause
        );
    }

    public static UserFacingException accessKeyMissing(String hostName) {
        return new UserFacingException(
                "Connection error - no Develocity user access key configured",
                "Please provide a valid access key for the host %s by setting the DEVELOCITY_ACCESS_KEY environment variable or adding it to the keys.properties file.".formatted(
                        hostName),
                NO_CAUSE
        );
    }

    /**
     * Details quote the cause message and the server address, e.g. cause message "refused" and
     * address X give: Unexpected error "refused" while connecting to X.
     */
    public static UserFacingException connectionFailed(ServerAddress dvServer, Throwable cause) {
        return new UserFacingException(
                "Connection error - failed to connect to Develocity server",
                "Unexpected error \"%s\" while connecting to %s.".formatted(
                        cause.getMessage(),
                        dvServer.getAddress()
                ),
                cause
        );
    }

    public static UserFacingException edgeLocationMissing() {
        return new UserFacingException(
                "Connection error - failed to connect to a suitable Edge location",
                "Please set the 'Preferred location' for the Develocity user associated with the configured access key (using the 'My Settings - Location' page).",
                NO_CAUSE
        );
    }

    public static UserFacingException edgeSignInFailed(Optional<EdgeLocation> edgeLocation, Throwable cause) {
        String errorTitle = "Connection error - failed to sign in to Edge";
        // With a location present the title becomes the base title followed by "at <name>"; the
        // summary keeps only the base title, so a short display leaves out the location.
        String location = edgeLocation.map(edge -> "at %s".formatted(edge.getDetails().getName())).orElse("");
        return new UserFacingException(
                "%s %s".formatted(errorTitle, location),
                errorTitle,
                "Unexpected error \"%s\" while connecting.".formatted(ErrorMessages.describe(cause)),
                cause
        );
    }

    public static UserFacingException verificationFailed(String details, Throwable cause) {
        return new UserFacingException(
                "Artifact Cache CLI could not verify this Develocity deployment",
                details,
                cause
        );
    }

    public static UserFacingException incompatible(String details) {
        return new UserFacingException(
                "Artifact Cache CLI is not compatible with this Develocity deployment",
                details,
                NO_CAUSE
        );
    }

    public static UserFacingException entitlementsMissing() {
        return new UserFacingException(
                "Artifact Cache and Setup Cache are not available",
                "Your Develocity license does not include the required entitlements. Please contact your Develocity administrator.",
                NO_CAUSE
        );
    }

    /**
     * Without details the message is just the title.
     */
    public static UserFacingException noCacheConfigured() {
        return new UserFacingException(
                "No valid Artifact and Setup cache content configured, nothing to store",
                NO_DETAILS,
                NO_CAUSE
        );
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    /**
     * A null details value yields the bare title; an empty string still adds the separator, giving
     * "title: ".
     */
    private static String buildMessage(String title, @Nullable String details) {
        return details == null ? title : "%s: %s".formatted(title, details);
    }

    /**
     * Returns without capturing frames, so instances are cheap to create and carry an empty stack
     * trace; a cause, if any, keeps its own.
     */
    @Override
    public Throwable fillInStackTrace() {
        return this;
    }
}
