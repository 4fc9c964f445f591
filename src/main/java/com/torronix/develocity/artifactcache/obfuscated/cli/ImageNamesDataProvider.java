/*
 * Detects the CI provider a restore runs on and gives the parts that image names are generated
 * from. Only GitHub Actions is recognized (GITHUB_ACTIONS=true). The initial name is built from
 * the repository, workflow, job, optionally the host platform, and the branch a run is on: the
 * head branch of a pull request, otherwise the current ref. A pull request also has an actual
 * name, made the same way from its base branch, which is tried after the initial one, so its own
 * cache is preferred over the base one.
 * The data is read once, at construction, from the process environment.
 */
package com.torronix.develocity.artifactcache.obfuscated.cli;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.validation.OptionValidator;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ImageNamesDataProvider {

    @Nullable
    private final ImageNamesData imageNamesData;

    public ImageNamesDataProvider(Path homeDir, Path workDir, boolean includePlatform) {
        this.imageNamesData = detect(System.getenv(), includePlatform ? HostPlatform.fromProperties(System.getProperties()) : null);
    }

    @Nullable
    public ImageNamesData getImageNamesData() {
        return imageNamesData;
    }

    public boolean hasActualImageName() {
        return imageNamesData != null && !imageNamesData.actualImageNameParts().isEmpty();
    }

    @Nullable
    private static ImageNamesData detect(Map<String, String> env, @Nullable HostPlatform platform) {
        if (!Boolean.parseBoolean(env.get("GITHUB_ACTIONS"))) {
            return null;
        }
        List<String> common = new ArrayList<>();
        common.add(env.getOrDefault("GITHUB_REPOSITORY", ""));
        common.add(env.getOrDefault("GITHUB_WORKFLOW", ""));
        common.add(env.getOrDefault("GITHUB_JOB", ""));
        if (platform != null) {
            common.add(platform.getOsName() + "-" + platform.getNormalizedArch());
        }
        String baseRef = env.getOrDefault("GITHUB_BASE_REF", "");
        String headRef = env.getOrDefault("GITHUB_HEAD_REF", "");
        boolean pullRequest = !baseRef.isEmpty() && !headRef.isEmpty();
        List<String> initial = new ArrayList<>(common);
        initial.add(pullRequest ? headRef : env.getOrDefault("GITHUB_REF_NAME", ""));
        List<String> actual = new ArrayList<>();
        if (pullRequest) {
            actual.addAll(common);
            actual.add(baseRef);
        }
        return new ImageNamesData(List.copyOf(initial), List.copyOf(actual));
    }

    /**
     * The parts joined into the initial and, when present, the actual image name.
     */
    public record ImageNamesData(List<String> initialImageNameParts, List<String> actualImageNameParts) {

        /**
         * Every part must be set; an empty part means a CI variable was missing.
         */
        public OptionValidator<ImageNamesData> validations() {
            return OptionValidator.of(this)
                    .check(d -> d.initialImageNameParts.stream().noneMatch(String::isBlank),
                            d -> "Incomplete CI data for the initial image name: " + d.initialImageNameParts)
                    .check(d -> d.actualImageNameParts.stream().noneMatch(String::isBlank),
                            d -> "Incomplete CI data for the actual image name: " + d.actualImageNameParts);
        }
    }
}
