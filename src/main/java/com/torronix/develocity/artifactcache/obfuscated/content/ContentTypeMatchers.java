/*
 * Resolves a content path within a content root kind to one element type spec. forRootTypes builds
 * one matcher per requested kind and keeps them in an EnumMap. A kind with a single element type
 * gets a plain string-prefix test on that type's path pattern; a kind with several hands all its
 * patterns as glob rules to a GlobRuleResolver. Lookups normalize the path with
 * PathNames.normalize before matching, and a kind with no matcher yields empty.
 */
package com.torronix.develocity.artifactcache.obfuscated.content;

import com.torronix.develocity.artifactcache.cli.util.GlobRuleResolver;
import com.torronix.develocity.artifactcache.obfuscated.archive.PathNames;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentRootType.ContentRootKind;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementType.ElementTypeSpec;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Maps paths in a {@link ContentRootKind} to the corresponding {@link ElementTypeSpec}.
 */
public class ContentTypeMatchers {

    @FunctionalInterface
    private interface ElementMatcher {
        Optional<ElementTypeSpec> findContentElementType(String contentPath);
    }

    private final Map<ContentRootKind, ElementMatcher> matchers;

    private ContentTypeMatchers(Map<ContentRootKind, ElementMatcher> contentElementTypeMatchers) {
        this.matchers = contentElementTypeMatchers;
    }

    /**
     * Matchers for all content root kinds.
     */
    public static ContentTypeMatchers standard() {
        return forRootTypes(List.of(ContentRootKind.values()));
    }

    public static ContentTypeMatchers forRootTypes(List<ContentRootKind> rootTypes) {
        Map<ContentRootKind, ElementMatcher> matchers = new EnumMap<>(ContentRootKind.class);

        for (ContentRootKind rootType : rootTypes) {
            Set<ElementTypeSpec> elementSpecs = rootType.elementTypes();

            if (elementSpecs.size() == 1) {
                matchers.put(rootType, new PrefixMatcher(elementSpecs.iterator().next()));
            } else {
                Map<String, ElementTypeSpec> fileGlobRules = elementSpecs.stream()
                    .collect(Collectors.toMap(ElementType::pathPattern, spec -> spec));
                GlobRuleResolver<ElementTypeSpec> resolver = new GlobRuleResolver<>(fileGlobRules);
                matchers.put(rootType, resolver::resolve);
            }
        }

        return new ContentTypeMatchers(matchers);
    }

    public Optional<ElementTypeSpec> findElementType(ContentRootKind contentRootType, String contentPath) {
        ElementMatcher matcher = matchers.get(contentRootType);
        // Kinds left out of rootTypes have no entry, so they give an empty result rather than an
        // exception.
        if (matcher != null) {
            return matcher.findContentElementType(PathNames.normalize(contentPath));
        } else {
            return Optional.empty();
        }
    }

    /**
     * Matches paths starting with the path of a root kind's single element type.
     */
    private record PrefixMatcher(ElementTypeSpec elementType) implements ElementMatcher {
        @Override
        public Optional<ElementTypeSpec> findContentElementType(String contentPath) {
            // The pattern is compared as a literal prefix, not as a glob.
            if (contentPath.startsWith(elementType.pathPattern())) {
                return Optional.of(elementType);
            }
            return Optional.empty();
        }
    }
}
