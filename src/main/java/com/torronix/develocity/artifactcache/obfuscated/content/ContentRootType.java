/*
 * The type of a content root. ContentRootKind lists the tool directories a restore fills, each
 * with its directory name, its group and its element types; WorkspaceRootType lists roots whose
 * location differs per workspace. The group ties kinds of one tool together, e.g. the Maven home
 * and the Maven repository.
 */
package com.torronix.develocity.artifactcache.obfuscated.content;

import com.torronix.develocity.artifactcache.obfuscated.content.ElementType.ElementTypeSpec;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

public sealed interface ContentRootType permits ContentRootType.ContentRootKind, ContentRootType.WorkspaceRootType {

    /** Name of the root's directory kind, used in messages. */
    String getDirName();

    /** Tool group of the root. */
    String getGroup();

    /** Constant name of the type, as the enums give it. */
    String name();

    enum ContentRootKind implements ContentRootType {
        GRADLE_USER_HOME("gradle-user-home", "gradle"),
        MAVEN_M2("maven-m2", "maven"),
        MAVEN_REPOSITORY("maven-repository", "maven"),
        NPM_CACHE("npm-cache", "npm"),
        PIP_CACHE("pip-cache", "pip"),
        CYPRESS_CACHE("cypress-cache", "cypress"),
        PLAYWRIGHT("playwright", "playwright"),
        SONAR("sonar", "sonar"),
        DOCKER_IMAGE_STORE("docker-image-store", "docker");

        private final String dirName;
        private final String group;

        ContentRootKind(String dirName, String group) {
            this.dirName = dirName;
            this.group = group;
        }

        @Override
        public String getDirName() {
            return dirName;
        }

        @Override
        public String getGroup() {
            return group;
        }

        /** The element types stored below a root of this kind. */
        public Set<ElementTypeSpec> elementTypes() {
            return Arrays.stream(ElementTypeSpec.values())
                .filter(spec -> spec.rootKind() == this)
                .collect(Collectors.toUnmodifiableSet());
        }
    }

    enum WorkspaceRootType implements ContentRootType {
        GRADLE_PROJECT_WORKSPACE("gradle-project-workspace", "gradle");

        private final String dirName;
        private final String group;

        WorkspaceRootType(String dirName, String group) {
            this.dirName = dirName;
            this.group = group;
        }

        @Override
        public String getDirName() {
            return dirName;
        }

        @Override
        public String getGroup() {
            return group;
        }
    }
}
