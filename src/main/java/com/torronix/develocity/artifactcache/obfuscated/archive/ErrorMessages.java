/*
 * Reduces a throwable and its whole cause chain to one short message for the user. Each throwable
 * in the chain is matched by type to a message and a failure category, and describe keeps the
 * classification with the highest category. Severity is the enum's declaration order. Token
 * failures get a message chosen by their reason, and any type without a case is reported with its
 * simple class name.
 */
package com.torronix.develocity.artifactcache.obfuscated.archive;

import com.fasterxml.jackson.core.JsonParseException;
import com.torronix.develocity.artifactcache.cli.exception.ArtifactCacheException;
import com.torronix.develocity.artifactcache.cli.exception.TerminalArtifactCacheException;
import com.torronix.develocity.artifactcache.obfuscated.docker.ImageArchive;
import com.torronix.develocity.artifactcache.obfuscated.token.TokenVerificationException;
import com.linecorp.armeria.client.ResponseTimeoutException;
import com.linecorp.armeria.common.ClosedSessionException;
import com.linecorp.armeria.common.StreamTimeoutException;

import dev.failsafe.TimeoutExceededException;

import io.netty.channel.ConnectTimeoutException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UncheckedIOException;
import java.net.UnknownHostException;
import java.nio.channels.InterruptedByTimeoutException;
import java.util.Objects;

import org.apache.commons.lang3.exception.ExceptionUtils;

public final class ErrorMessages {

    /**
     * The list holds the throwable followed by its causes. For example, an IOException caused by
     * an UnknownHostException yields "Unknown Host", since that category ranks above IO. The
     * fallback text covers an empty list and a winning classification whose message is null, such
     * as a terminal exception without a message.
     */
    public static String describe(Throwable throwable) {
        ErrorClassification best = null;
        for (var e : ExceptionUtils.getThrowableList(throwable)) {
            var classification = classify(e);
            // report the most severe error in the cause chain; on equal severity the later one wins
            if (best != null && classification.category.compareTo(best.category) < 0) {
                continue;
            }

            best = classification;
        }
        if (best == null || best.message == null) {
            return "Unknown Error";
        }
        return best.message;
    }

    private static ErrorClassification classify(Throwable throwable) {
        // The first matching case wins, so subtypes must come before supertypes:
        // InterruptedIOException before IOException, and the guarded ArtifactCacheException before
        // the unguarded one. UncheckedIOException is not an IOException, so it has its own case.
        return switch (throwable) {
            // precedence order is important
            case ClosedSessionException e ->
                newClassification("Connection Closed", FailureCategory.CONNECTION_CLOSED);
            case ConnectTimeoutException e ->
                newClassification("Connection Timeout", FailureCategory.TIMEOUT);
            case InterruptedByTimeoutException e ->
                newClassification("Operation Timeout", FailureCategory.TIMEOUT);
            case ResponseTimeoutException e ->
                newClassification("Response Timeout", FailureCategory.RESPONSE_TIMEOUT);
            case StreamTimeoutException e ->
                newClassification("Response Timeout", FailureCategory.RESPONSE_TIMEOUT);
            case TerminalArtifactCacheException e ->
                newClassification(e.getMessage(), FailureCategory.TERMINAL);
            case TimeoutExceededException e ->
                newClassification("Operation Timeout", FailureCategory.TIMEOUT);
            case UnknownHostException e ->
                newClassification("Unknown Host", FailureCategory.UNKNOWN_HOST);
            case JsonParseException e ->
                newClassification("Malformed Data Received", FailureCategory.MALFORMED_DATA);
            case ImageArchive.CorruptImageException e ->
                newClassification("Corrupt or Unreadable Image", FailureCategory.MALFORMED_DATA);
            case TokenVerificationException e ->
                newClassification(describeTokenFailure(e), FailureCategory.TOKEN_VERIFICATION);
            // Without a cause, the exception's own message is shown. With a cause, generic text is
            // used, and the cause's classification wins when it ranks at least as high, since
            // ARTIFACT_CACHE is second lowest and ties go to the later entry.
            case ArtifactCacheException e when e.getCause() == null ->
                newClassification(Objects.requireNonNullElse(e.getMessage(), "Artifact Cache Error"), FailureCategory.ARTIFACT_CACHE);
            case ArtifactCacheException e ->
                newClassification("Artifact Cache Error", FailureCategory.ARTIFACT_CACHE);
            case InterruptedIOException e ->
                newClassification("Operation interrupted", FailureCategory.INTERRUPTED);
            case UncheckedIOException e ->
                newClassification("I/O Error", FailureCategory.IO);
            case IOException e ->
                newClassification("I/O Error", FailureCategory.IO);
            default ->
                newClassification("Unknown Error: " + throwable.getClass().getSimpleName(), FailureCategory.UNRECOGNIZED);
        };
    }

    private static String describeTokenFailure(TokenVerificationException exception) {
        // The switch covers every reason without a default, so adding a reason constant stops this
        // from compiling until it gets a message.
        return switch (exception.reason()) {
            case SIGNATURE_INVALID -> "Sign-in Token Not Trusted";
            case OUTSIDE_VALIDITY_WINDOW -> "Sign-in Token Expired or Not Yet Valid";
            case NOT_AN_ENTITLEMENT_TOKEN -> "Unreadable Sign-in Token";
        };
    }

    /**
     * The lowest severity is declared first and TERMINAL ranks highest. Reordering these constants
     * changes which message describe chooses.
     */
    private enum FailureCategory {
        // keep in severity order
        UNRECOGNIZED,
        ARTIFACT_CACHE,
        IO,
        INTERRUPTED,
        CONNECTION_CLOSED,
        MALFORMED_DATA,
        UNKNOWN_HOST,
        RESPONSE_TIMEOUT,
        TIMEOUT,
        TOKEN_VERIFICATION,
        TERMINAL,
    }

    private record ErrorClassification(String message, FailureCategory category) {
    }

    private static ErrorClassification newClassification(String message, FailureCategory category) {
        return new ErrorClassification(message, category);
    }

    private ErrorMessages() {
    }

}
