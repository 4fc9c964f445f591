/*
 * Builds a token with alg "none" whose claims enable both caches. It checks that the verifier from
 * TokenVerifier.create rejects it with SIGNATURE_INVALID.
 */
package com.torronix.develocity.artifactcache.obfuscated.token;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class TokenVerifierTest {

    @Test
    void verifierWithoutKeyRefusesEveryToken() {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        // The empty segment after the final dot means the token carries no signature.
        String token = encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
            + encoder.encodeToString("{\"iat\":0,\"exp\":9999999999,\"artifactCache\":true,\"setupCache\":true}".getBytes(StandardCharsets.UTF_8)) + ".";

        TokenVerificationException e = assertThrows(TokenVerificationException.class, () -> TokenVerifier.create().verify(token));

        assertEquals(TokenVerificationException.Reason.SIGNATURE_INVALID, e.reason());
    }
}
