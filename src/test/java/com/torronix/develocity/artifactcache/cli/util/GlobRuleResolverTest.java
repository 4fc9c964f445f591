/*
 * Checks that the resolver prefers the longest matching prefix rule, falls back to a shorter
 * matching one, and is empty when no prefix matches.
 */
package com.torronix.develocity.artifactcache.cli.util;

import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;

class GlobRuleResolverTest {

    @Test
    void outerPrefixAppliesToPathSortingAfterANestedPrefix() {
        GlobRuleResolver<String> resolver = new GlobRuleResolver<>(Map.of("a/", "outer", "a/b/", "inner"));

        assertEquals(Optional.of("inner"), resolver.resolve("a/b/x"));
        // "a/c" sorts after the nested key "a/b/", yet must still resolve to the outer "a/" rule.
        assertEquals(Optional.of("outer"), resolver.resolve("a/c"));
        assertEquals(Optional.empty(), resolver.resolve("b"));
    }
}
