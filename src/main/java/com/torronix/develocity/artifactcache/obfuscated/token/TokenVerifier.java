/*
 * Verifies the signed entitlement token (a JWT in compact form) that the Edge returns at check-in.
 * The signature is checked with the JDK against the public key the verifier was given; the
 * algorithm follows from the key (RSA: RS256, EC: ES256, EdDSA: EdDSA) and the token header must
 * name the same one. Only then are the claims read: "iat" and "exp" in epoch seconds, and the
 * booleans "artifactCache" and "setupCache". A verifier without a key refuses every token.
 */
package com.torronix.develocity.artifactcache.obfuscated.token;

import com.fasterxml.jackson.databind.JsonNode;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.archive.JsonMapper;

import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;

public class TokenVerifier {

    /** Allowed difference between the Edge's clock and ours when checking the issue time. */
    private static final Duration CLOCK_SKEW = Duration.ofMinutes(1);

    @Nullable
    private final PublicKey publicKey;
    private final Clock clock;

    public TokenVerifier(@Nullable PublicKey publicKey, Clock clock) {
        this.publicKey = publicKey;
        this.clock = clock;
    }

    /** A verifier without a configured public key: it refuses every token as not trusted. */
    public static TokenVerifier create() {
        return new TokenVerifier(null, Clock.systemUTC());
    }

    /**
     * @throws TokenVerificationException with SIGNATURE_INVALID when there is no key or the signature does not
     *                                    match, NOT_AN_ENTITLEMENT_TOKEN when the token or its claims cannot be
     *                                    read, and OUTSIDE_VALIDITY_WINDOW when it is expired or not yet issued
     */
    public VerifiedToken verify(String token) {
        if (publicKey == null) {
            throw new TokenVerificationException(TokenVerificationException.Reason.SIGNATURE_INVALID,
                "No public key is configured to verify the entitlement token");
        }
        String[] parts = token.trim().split("\\.", -1);
        if (parts.length != 3) {
            throw unreadable("the token does not have three parts");
        }
        JsonNode header = decodeJson(parts[0]);
        String algorithm = jwtAlgorithm(publicKey);
        if (!algorithm.equals(header.path("alg").asText())) {
            throw new TokenVerificationException(TokenVerificationException.Reason.SIGNATURE_INVALID,
                "The entitlement token is not signed with " + algorithm);
        }
        if (!signatureMatches(algorithm, (parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII), decode(parts[2]))) {
            throw new TokenVerificationException(TokenVerificationException.Reason.SIGNATURE_INVALID,
                "The entitlement token signature does not match the configured public key");
        }

        JsonNode claims = decodeJson(parts[1]);
        JsonNode iat = claims.path("iat");
        JsonNode exp = claims.path("exp");
        JsonNode artifactCache = claims.path("artifactCache");
        JsonNode setupCache = claims.path("setupCache");
        if (!iat.canConvertToLong() || !exp.canConvertToLong() || !artifactCache.isBoolean() || !setupCache.isBoolean()) {
            throw unreadable("the token does not carry the entitlement claims");
        }
        Instant issuedAt = Instant.ofEpochSecond(iat.asLong());
        Instant expiresAt = Instant.ofEpochSecond(exp.asLong());
        Instant now = clock.instant();
        if (now.isBefore(issuedAt.minus(CLOCK_SKEW)) || !now.isBefore(expiresAt)) {
            throw new TokenVerificationException(TokenVerificationException.Reason.OUTSIDE_VALIDITY_WINDOW,
                "The entitlement token is valid from %s until %s, but it is now %s".formatted(issuedAt, expiresAt, now));
        }
        return new VerifiedToken(issuedAt, expiresAt, artifactCache.asBoolean(), setupCache.asBoolean());
    }

    private static String jwtAlgorithm(PublicKey key) {
        return switch (key.getAlgorithm()) {
            case "RSA" -> "RS256";
            case "EC" -> "ES256";
            case "EdDSA", "Ed25519" -> "EdDSA";
            default -> throw new TokenVerificationException(TokenVerificationException.Reason.SIGNATURE_INVALID,
                "Unsupported public key algorithm " + key.getAlgorithm());
        };
    }

    private boolean signatureMatches(String algorithm, byte[] signedContent, byte[] signatureBytes) {
        String jdkAlgorithm = switch (algorithm) {
            case "RS256" -> "SHA256withRSA";
            // JWS carries the raw r||s form, not DER.
            case "ES256" -> "SHA256withECDSAinP1363Format";
            default -> "Ed25519";
        };
        try {
            Signature signature = Signature.getInstance(jdkAlgorithm);
            signature.initVerify(publicKey);
            signature.update(signedContent);
            return signature.verify(signatureBytes);
        } catch (GeneralSecurityException e) {
            // A key or signature the JDK rejects is as untrusted as a mismatching signature.
            return false;
        }
    }

    private static JsonNode decodeJson(String part) {
        try {
            JsonNode node = JsonMapper.readString(new String(decode(part), StandardCharsets.UTF_8), JsonNode.class);
            if (node == null || !node.isObject()) {
                throw unreadable("a token part is not a JSON object");
            }
            return node;
        } catch (UncheckedIOException e) {
            throw unreadable("a token part is not JSON");
        }
    }

    private static byte[] decode(String part) {
        try {
            return Base64.getUrlDecoder().decode(part);
        } catch (IllegalArgumentException e) {
            throw unreadable("a token part is not base64url");
        }
    }

    private static TokenVerificationException unreadable(String detail) {
        return new TokenVerificationException(TokenVerificationException.Reason.NOT_AN_ENTITLEMENT_TOKEN,
            "The entitlement token cannot be read: " + detail);
    }

    /** The claims of a token whose signature and validity window were checked. */
    public record VerifiedToken(Instant issuedAt, Instant expiresAt, boolean artifactCacheEnabled, boolean setupCacheEnabled) {
    }
}
