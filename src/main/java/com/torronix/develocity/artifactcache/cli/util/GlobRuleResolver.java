/*
 * Maps paths to values by building, in the constructor, a sorted map from key prefixes to resolver
 * functions and consulting it on each resolve. Direct rules become constant functions; glob rules
 * sharing a fixed prefix are merged into one function that tests their compiled regexes in the
 * input map's iteration order. Construction fails on a prefix collision, and the map is not
 * changed after the constructor, so resolve only reads it.
 */
package com.torronix.develocity.artifactcache.cli.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Resolves values for paths from rules keyed by path prefixes or glob patterns.
 *
 * <p>Rules fall into two categories:
 * <ul>
 *   <li><b>Direct rule</b>: no glob characters — applies to every path that starts with its key.</li>
 *   <li><b>Glob rule</b>: contains [, ], *, or ?. Grouped by its fixed prefix
 *       (the portion up to the last / before the first glob char); within a group the first matching
 *       pattern wins.</li>
 * </ul>
 *
 * <p>Lookup takes the greatest key that is less than or equal to the path and that the path
 * starts with, and applies its rule.
 *
 * <p>A direct rule whose key equals the fixed prefix of a glob group is rejected as a conflict.
 */
public class GlobRuleResolver<T> {

    @FunctionalInterface
    private interface RuleFunction<T> {
        T resolve(String path);
    }

    /**
     * Sorted so that floorEntry and lowerEntry find the nearest keys at or below a path.
     */
    private final TreeMap<String, RuleFunction<T>> rules = new TreeMap<>();

    public GlobRuleResolver(Map<String, T> rules) {
        // Insertion-ordered, so within a group the first-match order follows the iteration order
        // of the given rules map.
        Map<String, List<PathRule<T>>> globRules =  new LinkedHashMap<>();

        for (Map.Entry<String, T> entry : rules.entrySet()) {
            String glob = entry.getKey();
            T value = entry.getValue();
            int globIndex = findGlobIndex(glob);

            if (globIndex == -1) {
                // Direct rules are all stored during this first pass, so the conflict check below
                // sees every one of them.
                this.rules.put(glob, path -> value);
            } else {
                String fixedPrefix = glob.substring(0, glob.lastIndexOf('/', globIndex) + 1);
                Pattern pattern = globToPattern(glob);
                globRules.computeIfAbsent(fixedPrefix, key -> new ArrayList<>()).add(new PathRule<>(pattern, value));
            }
        }

        for (Map.Entry<String, List<PathRule<T>>> entry : globRules.entrySet()) {
            String fixedPrefix = entry.getKey();
            List<PathRule<T>> pathRules = entry.getValue();
            RuleFunction<T> existingFn = this.rules.get(fixedPrefix);
            // Yields null when no pattern in the group matches, which resolve turns into an empty
            // Optional; patterns start with ^ and are used with find, so each one matches at the
            // start of the path.
            RuleFunction<T> fn = (path) -> pathRules.stream()
                    .filter(pathRule -> pathRule.pattern().matcher(path).find())
                    .findFirst()
                    .map(PathRule::value)
                    .orElse(null);
            if (existingFn == null) {
                this.rules.put(fixedPrefix, fn);
            } else {
                throw new IllegalArgumentException(
                        "Conflict: prefix '" + fixedPrefix +
                                "' is used for both direct and glob patterns. " +
                                "Please ensure that glob patterns are defined with unique fixed prefixes that do not collide with direct prefixes. "
                                +
                                "Otherwise, the glob patterns will never be evaluated because the direct prefix will always match first."
                );
            }
        }
    }

    public Optional<T> resolve(String path) {
        Map.Entry<String, RuleFunction<T>> floor = rules.floorEntry(path);
        // A nearer key that is not a prefix of the path may sort between the path and an outer
        // prefix, so lower keys are tried until one is a prefix.
        while (floor != null && !path.startsWith(floor.getKey())) {
            floor = rules.lowerEntry(floor.getKey());
        }

        if (floor != null) {
            return Optional.ofNullable(floor.getValue().resolve(path));
        }
        return Optional.empty();
    }

    private static int findGlobIndex(String pattern) {
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '[' || c == ']' || c == '*' || c == '?') {
                return i;
            }
        }
        return -1;
    }

    /**
     * Converts a glob pattern (/ as separator) into a regex anchored at the start.
     * Supports character classes [...], *, and ?.
     * <ul>
     *   <li>{@code *} → {@code [^/]*} (does not cross directory boundaries)</li>
     *   <li>{@code **} → {@code .*} (crosses directory boundaries)</li>
     *   <li>{@code ?} → {@code [^/]}</li>
     * </ul>
     */
    private static Pattern globToPattern(String glob) {
        StringBuilder sb = new StringBuilder("^");
        int i = 0;
        while (i < glob.length()) {
            char c = glob.charAt(i);
            switch (c) {
                case '*':
                    if (i + 1 < glob.length() && glob.charAt(i + 1) == '*') {
                        sb.append(".*");
                        i += 2;
                    } else {
                        sb.append("[^/]*");
                        i++;
                    }
                    break;
                case '?':
                    sb.append("[^/]");
                    i++;
                    break;
                case '[':
                    int end = glob.indexOf(']', i + 1);
                    // An unclosed [ is kept as a literal bracket; a closed class is copied as is,
                    // so its contents follow regex rules rather than glob rules.
                    if (end == -1) {
                        sb.append("\\[");
                        i++;
                    } else {
                        sb.append(glob, i, end + 1);
                        i = end + 1;
                    }
                    break;
                // Escape regex special characters to treat them as literals in glob patterns
                case '\\':
                case '.':
                case '+':
                case '{':
                case '}':
                case '(':
                case ')':
                case '^':
                case '$':
                case '|':
                    sb.append('\\').append(c);
                    i++;
                    break;
                default:
                    sb.append(c);
                    i++;
                    break;
            }
        }
        return Pattern.compile(sb.toString());
    }

}
