/*
 * Indexes RestoreTarget instances by the type of their content root, so restored content of a
 * given type can be sent to the matching root. Callers look targets up by type. withContentRoot
 * leaves this instance unchanged and returns a new one with the added or replaced target.
 */
package com.torronix.develocity.artifactcache.obfuscated.archive;

import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentRoot;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentRootType;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public class RestoreTargets {

    /**
     * Holds at most one target per content root type.
     */
    private final Map<ContentRootType, RestoreTarget> targets;

    public RestoreTargets(Collection<ContentRoot> contentRoots, ConsoleLogger consoleLogger) {
        // Collectors.toMap throws IllegalStateException when two roots share a type, and every
        // target built here shares the same logger.
        targets = contentRoots.stream()
            .map(contentRoot -> new RestoreTarget(contentRoot, consoleLogger))
            .collect(Collectors.toMap(target -> target.getContentRoot().getType(), Function.identity()));
    }

    private RestoreTargets(Map<ContentRootType, RestoreTarget> targets) {
        this.targets = targets;
    }

    /**
     * Replaces any existing target of the same type. Map.copyOf makes the new map unmodifiable,
     * and it rejects null keys and null values.
     */
    public RestoreTargets withContentRoot(ContentRoot contentRoot, ConsoleLogger consoleLogger) {
        Map<ContentRootType, RestoreTarget> updated = new HashMap<>(targets);
        updated.put(contentRoot.getType(), new RestoreTarget(contentRoot, consoleLogger));
        return new RestoreTargets(Map.copyOf(updated));
    }

    public boolean hasTarget(ContentRootType restoredContentType) {
        return findTarget(restoredContentType).isPresent();
    }

    public Optional<RestoreTarget> findTarget(ContentRootType restoredContentType) {
        // Yields an empty Optional for a type with no target instead of null.
        return Optional.ofNullable(targets.get(restoredContentType));
    }

    public Map<ContentRootType, RestoreTarget> getTargets() {
        return targets;
    }

}
