/*
 * Resolves which image names a restore uses and maps each one to a filename-safe name. Names given
 * on the command line take precedence: they fill cliArgsImageNames, nothing is generated, and each
 * name is kept as is or replaced by its hash. With no command-line names, one or two names are
 * built by joining the parts in the provider's image names data with "~", and every one of them is
 * mapped to its hash. mapImageName reverses a mapping by prefix match, and the describe methods
 * render the lists for toString and logging.
 */
package com.torronix.develocity.artifactcache.obfuscated.cli;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.archive.KeyEncoder;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Image names provided on the command line or generated from the image names data, together with the
 * mappings of each image name to a name that can be used as a filename.
 *
 * @param cliArgsImageNames   the image names provided on the command line (empty if not used)
 * @param generatedImageNames the image names generated from the image names data (empty if cliArgsImageNames
 *                            has at least one entry)
 * @param imageNameMappings   the mapping of each image name to itself or to its hash, when it cannot be used
 *                            as a filename
 */
public record ImageNames(
        List<String> cliArgsImageNames,
        List<String> generatedImageNames,
        List<ImageNameMapping> imageNameMappings
) {

    // The maximum acceptable length for an image name, since it can eventually be used for a filename
    private static final int MAX_NAME_LENGTH = 63;
    private static final int MAX_PREFIX_LENGTH = 65;
    private static final int MAX_SOURCE_LENGTH = 128;

    /**
     * Any character outside ASCII letters, digits and underscore makes a name unusable as is; for
     * example "my-image" contains "-" and is hashed, while "my_image" is kept.
     */
    private static final Pattern INVALID_NAME_CHARS = Pattern.compile("[^A-Za-z0-9_]");

    /**
     * Builds an instance corresponding to a single image name provided by users via the command line.
     */
    public static ImageNames fromCliArg(@Nullable String imageName, ImageNamesDataProvider imageNamesDataProvider) {
        // A null name becomes an empty list, which makes fromCliArgs fall back to generated names.
        return fromCliArgs(Optional.ofNullable(imageName).stream().toList(), imageNamesDataProvider);
    }

    /**
     * Builds an instance corresponding to the image names provided by users via the command line.
     */
    public static ImageNames fromCliArgs(List<String> imageNames, ImageNamesDataProvider imageNamesDataProvider) {
        // Both helpers test the same list for emptiness, so when command-line names exist the
        // generated list is empty. When the list is empty, resolveGeneratedImageNames runs once
        // for each helper, and each run needs non-null data from the provider.
        return new ImageNames(imageNames, resolveImageNames(imageNames, imageNamesDataProvider), resolveImageNameMappings(imageNames, imageNamesDataProvider));
    }

    @Override
    public String toString() {
        return "CLI args image names: %s, generated image names: %s, actual image names: %s".formatted(describeCliImageNames(), describeGeneratedImageNames(), describeImageNameMappings());
    }

    /**
     * Maps a used image name back to the image name of the mapping whose generated name it starts with,
     * or returns it unchanged if there is no such mapping.
     */
    public String mapImageName(String usedImageName) {
        // The match uses startsWith, so a used name that has extra text after a generated name
        // still maps back to the original. If several generated names are prefixes of it, findAny
        // may return any one of them.
        return imageNameMappings.stream()
                .filter(mapping -> usedImageName.startsWith(mapping.generatedName))
                .findAny()
                .map(ImageNameMapping::name)
                .orElse(usedImageName);
    }

    /**
     * A simple description of the image names provided on the command line
     */
    public String describeCliImageNames() {
        return describeCliImageNames(UnaryOperator.identity());
    }

    /**
     * A simple description of the image names provided on the command line with the given image name mapper
     */
    public String describeCliImageNames(UnaryOperator<String> imageNameToString) {
        return cliArgsImageNames.stream().map(imageNameToString).collect(Collectors.joining(", ", "[", "]"));
    }

    /**
     * A simple description of the generated image names
     */
    public String describeGeneratedImageNames() {
        return describeGeneratedImageNames(UnaryOperator.identity());
    }

    /**
     * A simple description of the generated image names with the given image name mapper
     */
    public String describeGeneratedImageNames(UnaryOperator<String> imageNameToString) {
        return generatedImageNames.stream().map(imageNameToString).collect(Collectors.joining(", ", "[", "]"));
    }

    /**
     * A simple description of the image name mappings
     */
    public String describeImageNameMappings() {
        return describeImageNameMappings(UnaryOperator.identity());
    }

    /**
     * A simple description of the image name mappings with the given image name mapper
     */
    public String describeImageNameMappings(UnaryOperator<String> imageNameToString) {
        // Each mapping is rendered as "name (generatedName)"; for example, a kept name "my_image"
        // shows as "my_image (my_image)".
        return imageNameMappings.stream()
                .map(imageNameMapping -> "%s (%s)".formatted(imageNameToString.apply(imageNameMapping.name), imageNameToString.apply(imageNameMapping.generatedName)))
                .collect(Collectors.joining(", ", "[", "]"));
    }

    /**
     * Builds the image name mappings from the provided CLI args image names if any.
     * If no image names are provided, builds the image name mappings from the image names data.
     */
    private static List<ImageNameMapping> resolveImageNameMappings(List<String> imageNames, ImageNamesDataProvider imageNamesDataProvider) {
        return isCliArgsEmpty(imageNames)
                ? buildImageNameMappings(imageNamesDataProvider)
                : toImageNameMappings(imageNames);
    }

    /**
     * Returns whether no image names have been provided by users via the command line.
     */
    private static boolean isCliArgsEmpty(List<String> cliArgsImageNames) {
        return cliArgsImageNames.isEmpty();
    }

    /**
     * Returns the generated image names from the image names data if no image names have been explicitly
     * provided by users via the command line.
     */
    private static List<String> resolveImageNames(List<String> cliArgsImageNames, ImageNamesDataProvider imageNamesDataProvider) {
        return isCliArgsEmpty(cliArgsImageNames)
                ? resolveGeneratedImageNames(imageNamesDataProvider)
                : Collections.emptyList();
    }

    private static List<String> resolveGeneratedImageNames(ImageNamesDataProvider imageNamesDataProvider) {
        // Throws NullPointerException when the provider has no data. CacheOptions.validate reports
        // the case of no --image-name and no data as an error.
        var imageNamesData = Objects.requireNonNull(imageNamesDataProvider.getImageNamesData());
        var initialImageName = joinImageNames(imageNamesData.initialImageNameParts());
        // If there is no actual image name, we only use the initial image name
        if (!imageNamesDataProvider.hasActualImageName()) {
            return List.of(initialImageName);
        }

        var actualImageName = joinImageNames(imageNamesData.actualImageNameParts());
        // If the actual image name is the same as the initial image name, we only use the initial image name
        if (initialImageName.equals(actualImageName)) {
            return List.of(initialImageName);
        }

        // The initial name always comes first; for example, initial "a~b" and actual "a~c" give
        // ["a~b", "a~c"].
        return List.of(initialImageName, actualImageName);
    }

    /**
     * Builds the mappings of the generated image names to their hashes.
     */
    private static List<ImageNameMapping> buildImageNameMappings(ImageNamesDataProvider imageNamesDataProvider) {
        // Generated names are always hashed, even when they would pass the filename check that
        // toImageNameMappings applies.
        return resolveGeneratedImageNames(imageNamesDataProvider).stream()
                .map(imageName -> new ImageNameMapping(imageName, hashImageName(imageName)))
                .toList();
    }

    /**
     * Builds the string used as a raw image name by joining the list's elements with "~".
     */
    private static String joinImageNames(List<String> imageNames) {
        return String.join("~", imageNames);
    }

    /**
     * Maps each given image name to itself if it can be used as a filename, otherwise to its hash
     */
    private static List<ImageNameMapping> toImageNameMappings(List<String> imageNames) {
        return imageNames.stream()
                .map(imageName -> {
                    // A name is kept only if it has only allowed characters and at most 63
                    // characters. For example, a 64-character name made of letters is hashed, and
                    // so is a short name containing "/".
                    if (INVALID_NAME_CHARS.matcher(imageName).find() || imageName.length() > MAX_NAME_LENGTH) {
                        return new ImageNameMapping(imageName, hashImageName(imageName));
                    } else {
                        return new ImageNameMapping(imageName, imageName);
                    }
                })
                .toList();
    }

    /**
     * Hashes the given image name with SHA-256 and encodes the digest.
     */
    static String hashImageName(String imageName) {
        // The String overload of updateDigest hashes the UTF-8 bytes of the name, and KeyEncoder
        // turns the 32-byte SHA-256 digest into text. The method is package-private, so other
        // classes in this package can reach it.
        var digest = DigestUtils.updateDigest(DigestUtils.getSha256Digest(), imageName).digest();
        return KeyEncoder.encode(digest);
    }

    public List<String> getCliImageNames() {
        return cliArgsImageNames;
    }

    public List<String> getGeneratedImageNames() {
        return generatedImageNames;
    }

    public List<ImageNameMapping> getImageNameMappings() {
        return imageNameMappings;
    }

    /**
     * generatedName is the form used where a filename is needed, and mapImageName matches used
     * names against it.
     */
    public record ImageNameMapping(
            String name,
            String generatedName // either the same as name or a hash of it
    ) {
    }
}
