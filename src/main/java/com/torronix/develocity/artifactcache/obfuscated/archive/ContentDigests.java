package com.torronix.develocity.artifactcache.obfuscated.archive;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentWalk;
import com.torronix.develocity.artifactcache.obfuscated.util.UncheckedIo;

import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;

public final class ContentDigests {

    private ContentDigests() {
    }

    /// Produces a stable key for cache input, either its own cache key or a hash of the file contents and paths
    /// encountered during the walk.
    ///
    /// @param contentElement the cache input
    /// @return a key
    ///
    public static String computeDigest(ContentWalk contentElement) {
        return digestDetailed(contentElement).digest();
    }

    record DigestResult(String digest, @Nullable List<ContentWalk.WalkedPath> walkedPaths) {

        @Nullable
        public List<ContentWalk.WalkedPath> walkedPaths() {
            return walkedPaths;
        }

    }

    static DigestResult digestDetailed(ContentWalk contentElement) {
        var cacheKey = contentElement.getCacheKey();
        if (cacheKey.isPresent()) {
            return new DigestResult(cacheKey.get(), null);
        }
        var walkedPaths = contentElement.entries();
        var digest = DigestUtils.getSha256Digest();
        feedContent(contentElement, walkedPaths, digest);
        return new DigestResult(KeyEncoder.encode(digest.digest()), walkedPaths);
    }

    private static void feedContent(ContentWalk contentElement, List<ContentWalk.WalkedPath> walkedPaths, MessageDigest digest) {
        var elementPath = contentElement.getRelativePath();
        var elementAbsolutePath = contentElement.getContentRoot().getPath().resolve(elementPath);

        DigestUtils.updateDigest(digest, contentElement.getContentRoot().getType().name());
        DigestUtils.updateDigest(digest, PathNames.normalize(elementPath));

        contentElement.getContentRoot().discriminator().ifPresent(d -> DigestUtils.updateDigest(digest, "\u0000" + d + "\u0000"));

        var files = new ArrayList<Path>();
        var hasSymlink = false;
        for (var walkedPath : walkedPaths) {
            switch (walkedPath.kind()) {
                case REGULAR_FILE -> files.add(walkedPath.path());
                case SYMLINK -> hasSymlink = true;
            }
        }
        files.sort(Comparator.naturalOrder());
        for (var path : files) {
            var relative = elementAbsolutePath.relativize(path).toString();
            if (!relative.isEmpty()) {
                DigestUtils.updateDigest(digest, PathNames.normalize(relative));
            }

            if (contentElement.hashesContent(path)) {
                // Only matching files have their contents fed into the digest.
                UncheckedIo.run(() -> DigestUtils.updateDigest(digest, path));
            }
        }

        if (hasSymlink) {
            feedSymlinkTargets(walkedPaths, elementAbsolutePath, digest);
        }
    }

    private static void feedSymlinkTargets(List<ContentWalk.WalkedPath> walkedPaths, Path elementAbsolutePath, MessageDigest digest) {
        var links = new ArrayList<>(SymlinkResolver.collectLinks(walkedPaths));
        links.sort(Comparator.comparing(SymlinkResolver.ResolvedLink::link));
        for (var link : links) {
            var relativeLink = PathNames.normalize(elementAbsolutePath.relativize(link.link()));
            var normalizedTarget = PathNames.normalize(link.target());

            DigestUtils.updateDigest(digest, relativeLink + "\u0000" + normalizedTarget + "\u0000");
        }
    }

}
