/*
 * Value type for one root directory to index: its type, its path and an optional cache-key
 * discriminator. The static factories set the type for each tool. Only three factories set a
 * discriminator: the Cypress and Playwright ones, which use the host platform, and the workspace
 * one, which uses the workspace's content path. As a record it compares all three components, so
 * one folder registered for two host platforms gives two distinct roots.
 */
package com.torronix.develocity.artifactcache.obfuscated.content;

import com.torronix.develocity.artifactcache.obfuscated.archive.PathNames;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentRootType.ContentRootKind;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentRootType.WorkspaceRootType;

import java.nio.file.Path;
import java.util.Optional;

/**
 * Represents a content root to be indexed, with matching resources relative to the given root path.
 * <p>
 * A root can carry an optional {@code discriminator}: a non-empty string that is part of the root's
 * cache key. Empty {@link Optional} means no discriminator; {@code Optional.of("")} is rejected.
 *
 * @param type The content root type
 * @param path The root path the content is relative to
 * @param discriminator cache-key discriminator or empty
 */
public record ContentRoot(
    ContentRootType type,
    Path path,
    Optional<String> discriminator
) {

    /**
     * Every constructor and factory passes through here. A null discriminator makes the filter
     * call throw NullPointerException, and Optional.of("") throws IllegalArgumentException.
     */
    public ContentRoot {
        // Optional.empty(), not an empty string, means no discriminator.
        if (discriminator.filter(String::isEmpty).isPresent()) {
            throw new IllegalArgumentException("A content root's cache key discriminator must not be empty; use Optional.empty() when there is none");
        }
    }

    /** Constructor for a root with no cache-key discriminator. */
    public ContentRoot(ContentRootType type, Path path) {
        this(type, path, Optional.empty());
    }

    public static ContentRoot forGradleUserHome(Path gradleUserHome) {
        return new ContentRoot(ContentRootKind.GRADLE_USER_HOME, gradleUserHome);
    }

    public static ContentRoot forMavenM2(Path mavenM2Path) {
        return new ContentRoot(ContentRootKind.MAVEN_M2, mavenM2Path);
    }

    public static ContentRoot forMavenRepository(Path mavenRepositoryPath) {
        return new ContentRoot(ContentRootKind.MAVEN_REPOSITORY, mavenRepositoryPath);
    }

    public static ContentRoot forNpmCache(Path npmUserHome) {
        return new ContentRoot(ContentRootKind.NPM_CACHE, npmUserHome);
    }

    public static ContentRoot forPipCache(Path pipCacheHome) {
        return new ContentRoot(ContentRootKind.PIP_CACHE, pipCacheHome);
    }
    /**
     * A null hostPlatform fails in Optional.of and an empty one fails in the compact constructor,
     * so callers must supply a non-empty platform.
     */
    public static ContentRoot forCypressCache(Path cypressCacheFolder, String hostPlatform) {
        // discriminate by host platform
        return new ContentRoot(ContentRootKind.CYPRESS_CACHE, cypressCacheFolder, Optional.of(hostPlatform));
    }
    /**
     * Same rule as for Cypress: the host platform must be non-null and non-empty.
     */
    public static ContentRoot forPlaywright(Path playwrightRegistry, String hostPlatform) {
        // discriminate by host platform
        return new ContentRoot(ContentRootKind.PLAYWRIGHT, playwrightRegistry, Optional.of(hostPlatform));
    }

    public static ContentRoot forSonar(Path sonarUserHome) {
        return new ContentRoot(ContentRootKind.SONAR, sonarUserHome);
    }

    /**
     * The type is WorkspaceRootType.GRADLE_PROJECT_WORKSPACE, not a ContentRootKind. The
     * discriminator is the workspace path in content-path form, so workspaces at different paths
     * are told apart by their discriminator.
     */
    public static ContentRoot forWorkspace(Path workspacePath) {
        // discriminate by workspace path
        return new ContentRoot(WorkspaceRootType.GRADLE_PROJECT_WORKSPACE, workspacePath, Optional.of(
            PathNames.toContentPath(workspacePath)
        ));
    }

    public static ContentRoot forDockerImageStore(Path ociLayoutDir) {
        return new ContentRoot(ContentRootKind.DOCKER_IMAGE_STORE, ociLayoutDir);
    }

    public ContentRootType getType() {
        return type;
    }

    public Path getPath() {
        return path;
    }

}
