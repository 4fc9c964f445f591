/*
 * Finds the symbolic links among walked paths whose targets end at a directory or regular file
 * that was also walked. It returns each such link with the target text to record for it.
 * collectLinks first sorts walked paths into plain entries and a link-to-target map. It then
 * resolves each target segment by segment through resolveTarget, which follows links found in that
 * map. relativeTarget then chooses the target form to keep.
 */
package com.torronix.develocity.artifactcache.obfuscated.archive;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentWalk.WalkedPath;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class SymlinkResolver {

    private SymlinkResolver() {
    }

    private static final int MAX_LINKS_FOLLOWED = 40;
    private static final Path CURRENT_DIR = Path.of(".");
    private static final Path PARENT_DIR = Path.of("..");

    record ResolvedLink(Path link, Path target) {
    }

    /**
     * Links whose target cannot be read, does not resolve, or lands outside the walked entries are
     * dropped. The result keeps walk order because the map is a LinkedHashMap.
     */
    static List<ResolvedLink> collectLinks(List<WalkedPath> walkedPaths) {
        Set<Path> entries = new HashSet<>();
        Map<Path, Path> links = new LinkedHashMap<>();

        for (WalkedPath walkedPath : walkedPaths) {
            switch (walkedPath.kind()) {
                case DIRECTORY, REGULAR_FILE -> entries.add(walkedPath.path());
                case SYMLINK -> {
                    Path target = readLink(walkedPath.path());
                    if (target != null) {
                        links.put(walkedPath.path(), target);
                    }
                }
                default -> { /* skip */ }
            }
        }

        List<ResolvedLink> result = new ArrayList<>();
        links.forEach((link, target) -> {
            // A target is taken relative to the link's own directory. For example, /w/a/l -> ../c
            // gives /w/a/../c.
            Path rawTarget = link.getParent().resolve(target);
            Path resolved = resolveTarget(rawTarget, links, 0);
            if (resolved == null || !entries.contains(resolved)) {
                return;
            }
            result.add(new ResolvedLink(link, relativeTarget(link, target, resolved)));
        });
        return result;
    }

    /**
     * Relative targets are kept exactly as written. Absolute ones are rewritten relative to the
     * link's directory. For example, link /w/d/l -> /w/d/sub gives "sub", and -> /w/d gives an
     * empty path, returned as ".".
     */
    private static Path relativeTarget(Path link, Path target, Path resolved) {
        if (!target.isAbsolute()) {
            return target;
        }
        Path rel = link.getParent().relativize(resolved);
        return rel.toString().isEmpty() ? CURRENT_DIR : rel;
    }

    @Nullable
    private static Path resolveTarget(Path path, Map<Path, Path> links, int hops) {
        // Without a root, a path is only normalized and no links are followed through it.
        Path root = path.getRoot();
        if (root == null) {
            return path.normalize();
        }
        Path resolved = root;
        // Walking segments one at a time lets a link met partway along the path redirect the rest.
        // For example, with /w/x -> y, /w/x/f becomes /w/y/f.
        for (Path segment : path) {
            if (segment.equals(CURRENT_DIR)) {
                // skip
            } else if (segment.equals(PARENT_DIR)) {
                Path parent = resolved.getParent();
                // ".." at the root stays at the root.
                resolved = parent != null ? parent : root;
            } else {
                resolved = resolved.resolve(segment);
                Path chained = links.get(resolved);
                if (chained != null) {
                    // Each nested link raises hops, and reaching 40 returns null. A cycle such as
                    // a -> b -> a therefore ends here and the link is dropped.
                    if (hops >= MAX_LINKS_FOLLOWED) {
                        return null;
                    }
                    resolved = resolveTarget(resolved.getParent().resolve(chained), links, hops + 1);
                    if (resolved == null) {
                        return null;
                    }
                }
            }
        }
        return resolved;
    }

    @Nullable
    private static Path readLink(Path path) {
        try {
            return Files.readSymbolicLink(path);
        } catch (IOException | UnsupportedOperationException e) {
            return null;
        }
    }
}
