/*
 * Stand-in for the docker CLI and its daemon, for local use only. It is not Docker: it runs no
 * containers and keeps no layers. It serves the commands the artifact cache client runs, doing the
 * daemon's checks on what it is given, and records the loaded images in a state directory.
 *
 * Start (single-file program, plain JDK), as the "docker" command the client finds on its PATH:
 *   mkdir -p /tmp/docker-standin-bin
 *   printf '#!/bin/sh\nexec "%s/bin/java" "%s" "$@"\n' "$JAVA_HOME" "$PWD/stubs/docker/DockerStandIn.java" \
 *     > /tmp/docker-standin-bin/docker && chmod +x /tmp/docker-standin-bin/docker
 *   PATH=/tmp/docker-standin-bin:$PATH java -jar target/artifact-cache-cli-1.0.0.jar restore ...
 * or directly: java stubs/docker/DockerStandIn.java image ls
 *
 * Commands:
 *   image load --input <archive>  (also "load", "-i")  Reads a tar archive in the docker save
 *       layout (manifest.json) or the OCI layout (index.json). Every blobs/<alg>/<hex> entry must
 *       match its SHA-256 digest, and every blob an image names must be in the archive. Prints
 *       "Loaded image: <ref>" (or "Loaded image ID: <id>" for an unnamed image) and records it.
 *   image ls  (also "images")     Lists the recorded images: reference and image ID.
 * State: <state>/images.tsv, one "reference<TAB>id" line per image, where <state> is
 * $DOCKER_STANDIN_STATE or ~/.docker-standin. A reference loaded again moves to the new ID.
 * Errors go to stderr with exit code 1, as with the real CLI.
 */

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DockerStandIn {

    /** Blobs up to this size are kept in memory, so manifests and configs can be read. */
    private static final int SMALL_BLOB = 4 << 20;

    public static void main(String[] args) throws Exception {
        List<String> words = new ArrayList<>(List.of(args));
        if (!words.isEmpty() && words.get(0).equals("image")) {
            words.remove(0);
        }
        String command = words.isEmpty() ? "" : words.remove(0);
        try {
            switch (command) {
                case "load" -> load(words);
                case "ls", "images" -> list();
                default -> throw new IllegalArgumentException("unknown command: docker " + String.join(" ", args));
            }
        } catch (RuntimeException | IOException e) {
            System.err.println("Error: " + e.getMessage());
            System.exit(1);
        }
    }

    private static Path stateFile() {
        String dir = System.getenv("DOCKER_STANDIN_STATE");
        Path base = dir != null && !dir.isBlank() ? Path.of(dir) : Path.of(System.getProperty("user.home"), ".docker-standin");
        return base.resolve("images.tsv");
    }

    private static Map<String, String> readState() throws IOException {
        Map<String, String> images = new LinkedHashMap<>();
        Path file = stateFile();
        if (Files.exists(file)) {
            for (String line : Files.readAllLines(file)) {
                String[] parts = line.split("\t");
                if (parts.length == 2) {
                    images.put(parts[0], parts[1]);
                }
            }
        }
        return images;
    }

    private static void list() throws IOException {
        System.out.printf("%-60s %s%n", "REFERENCE", "IMAGE ID");
        readState().forEach((reference, id) -> System.out.printf("%-60s %s%n", reference, id));
    }

    private static void load(List<String> words) throws Exception {
        if (words.size() != 2 || !(words.get(0).equals("--input") || words.get(0).equals("-i"))) {
            throw new IllegalArgumentException("usage: docker image load --input <archive>");
        }
        Map<String, byte[]> files = new LinkedHashMap<>();
        List<String> blobs = new ArrayList<>();
        try (InputStream in = Files.newInputStream(Path.of(words.get(1)))) {
            readTar(in, files, blobs);
        }
        // reference (or "" for none) -> image ID
        List<String[]> loaded = new ArrayList<>();
        if (files.containsKey("manifest.json")) {
            for (Object item : (List<?>) new Json(files.get("manifest.json")).parse()) {
                Map<?, ?> image = (Map<?, ?>) item;
                String config = (String) image.get("Config");
                requireEntry(files, blobs, config);
                for (Object layer : (List<?>) image.get("Layers")) {
                    requireEntry(files, blobs, (String) layer);
                }
                String id = "sha256:" + config.substring(config.lastIndexOf('/') + 1).replace(".json", "");
                List<?> tags = image.get("RepoTags") instanceof List<?> list ? list : List.of();
                tags.forEach(tag -> loaded.add(new String[]{(String) tag, id}));
                if (tags.isEmpty()) {
                    loaded.add(new String[]{"", id});
                }
            }
        } else if (files.containsKey("index.json")) {
            Map<?, ?> index = (Map<?, ?>) new Json(files.get("index.json")).parse();
            for (Object item : (List<?>) index.get("manifests")) {
                Map<?, ?> descriptor = (Map<?, ?>) item;
                String digest = (String) descriptor.get("digest");
                String id = imageId(files, blobs, digest);
                Map<?, ?> annotations = descriptor.get("annotations") instanceof Map<?, ?> map ? map : Map.of();
                Object name = annotations.containsKey("io.containerd.image.name")
                    ? annotations.get("io.containerd.image.name") : annotations.get("org.opencontainers.image.ref.name");
                loaded.add(new String[]{name == null ? "" : (String) name, id});
            }
        } else {
            throw new IllegalArgumentException("archive holds neither manifest.json nor index.json");
        }

        StringBuilder out = new StringBuilder();
        Files.createDirectories(stateFile().getParent());
        // Loads run in parallel, so the read and rewrite of the state happen under a file lock.
        try (FileChannel lockFile = FileChannel.open(stateFile().resolveSibling("images.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock held = lockFile.lock()) {
            Map<String, String> state = readState();
            for (String[] image : loaded) {
                state.put(image[0].isEmpty() ? "<none>@" + image[1] : image[0], image[1]);
                out.append(image[0].isEmpty() ? "Loaded image ID: " + image[1] : "Loaded image: " + image[0]).append('\n');
            }
            StringBuilder lines = new StringBuilder();
            state.forEach((reference, id) -> lines.append(reference).append('\t').append(id).append('\n'));
            Files.writeString(stateFile(), lines);
        }
        System.out.print(out);
    }

    /** The image ID for an OCI manifest (its config digest), or the digest itself for an index of platforms. */
    private static String imageId(Map<String, byte[]> files, List<String> blobs, String digest) throws IOException {
        String path = blobPath(digest);
        requireEntry(files, blobs, path);
        byte[] content = files.get(path);
        if (content == null) {
            throw new IllegalArgumentException("manifest " + digest + " is too large to be a manifest");
        }
        Map<?, ?> manifest = (Map<?, ?>) new Json(content).parse();
        if (manifest.get("manifests") instanceof List<?> children) {
            // Like a daemon that unpacks one platform, at least one child image must be complete.
            for (Object child : children) {
                String childDigest = (String) ((Map<?, ?>) child).get("digest");
                if (blobs.contains(blobPath(childDigest))) {
                    imageId(files, blobs, childDigest);
                    return digest;
                }
            }
            throw new IllegalArgumentException("no platform manifest of index " + digest + " is in the archive");
        }
        String config = (String) ((Map<?, ?>) manifest.get("config")).get("digest");
        requireEntry(files, blobs, blobPath(config));
        for (Object layer : (List<?>) manifest.get("layers")) {
            requireEntry(files, blobs, blobPath((String) ((Map<?, ?>) layer).get("digest")));
        }
        return config;
    }

    private static String blobPath(String digest) {
        return "blobs/" + digest.replace(':', '/');
    }

    private static void requireEntry(Map<String, byte[]> files, List<String> blobs, String path) {
        if (path == null || !(files.containsKey(path) || blobs.contains(path))) {
            throw new IllegalArgumentException("archive is missing " + path);
        }
    }

    /**
     * Reads a ustar/pax archive: checks every blob against its digest, keeps small files in memory and notes the names
     * of all blobs.
     */
    private static void readTar(InputStream in, Map<String, byte[]> files, List<String> blobs) throws Exception {
        byte[] header = new byte[512];
        String paxPath = null;
        while (in.readNBytes(header, 0, 512) == 512 && header[0] != 0) {
            String name = field(header, 0, 100);
            String prefix = field(header, 345, 155);
            if (!prefix.isEmpty()) {
                name = prefix + "/" + name;
            }
            long size = Long.parseLong(field(header, 124, 12).trim(), 8);
            char type = (char) header[156];
            if (paxPath != null) {
                name = paxPath;
                paxPath = null;
            }
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            ByteArrayOutputStream kept = new ByteArrayOutputStream();
            byte[] buffer = new byte[65536];
            for (long left = size; left > 0; ) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0) {
                    throw new IllegalArgumentException("archive is truncated at " + name);
                }
                sha256.update(buffer, 0, n);
                if (size <= SMALL_BLOB) {
                    kept.write(buffer, 0, n);
                }
                left -= n;
            }
            in.skipNBytes((512 - size % 512) % 512);
            if (type == 'x') {
                for (String record : kept.toString(StandardCharsets.UTF_8).split("\n")) {
                    int pathAt = record.indexOf(" path=");
                    if (pathAt >= 0) {
                        paxPath = record.substring(pathAt + " path=".length());
                    }
                }
            } else if (type == '0' || type == 0) {
                if (name.startsWith("blobs/")) {
                    String expected = name.substring(name.lastIndexOf('/') + 1);
                    if (!name.startsWith("blobs/sha256/") || !HexFormat.of().formatHex(sha256.digest()).equals(expected)) {
                        throw new IllegalArgumentException("blob " + name + " does not match its digest");
                    }
                    blobs.add(name);
                }
                if (size <= SMALL_BLOB) {
                    files.put(name, kept.toByteArray());
                }
            }
        }
    }

    private static String field(byte[] header, int offset, int length) {
        int end = offset;
        while (end < offset + length && header[end] != 0) {
            end++;
        }
        return new String(header, offset, end - offset, StandardCharsets.UTF_8);
    }

    /** A small JSON reader: objects become maps, arrays lists, numbers doubles. */
    private static final class Json {
        private final String text;
        private int at;

        Json(byte[] content) {
            this.text = new String(content, StandardCharsets.UTF_8);
        }

        Object parse() {
            Object value = value();
            skipSpace();
            if (at != text.length()) {
                throw new IllegalArgumentException("invalid JSON at offset " + at);
            }
            return value;
        }

        private Object value() {
            skipSpace();
            if (at >= text.length()) {
                throw new IllegalArgumentException("invalid JSON: unexpected end");
            }
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                skipSpace();
                if (peek('}')) {
                    return map;
                }
                do {
                    skipSpace();
                    String key = (String) value();
                    skipSpace();
                    expect(':');
                    map.put(key, value());
                    skipSpace();
                } while (peek(','));
                expect('}');
                return map;
            } else if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                skipSpace();
                if (peek(']')) {
                    return list;
                }
                do {
                    list.add(value());
                    skipSpace();
                } while (peek(','));
                expect(']');
                return list;
            } else if (c == '"') {
                StringBuilder s = new StringBuilder();
                at++;
                while (text.charAt(at) != '"') {
                    char ch = text.charAt(at++);
                    if (ch == '\\') {
                        char escaped = text.charAt(at++);
                        switch (escaped) {
                            case 'n' -> s.append('\n');
                            case 't' -> s.append('\t');
                            case 'r' -> s.append('\r');
                            case 'b' -> s.append('\b');
                            case 'f' -> s.append('\f');
                            case 'u' -> {
                                s.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                                at += 4;
                            }
                            default -> s.append(escaped);
                        }
                    } else {
                        s.append(ch);
                    }
                }
                at++;
                return s.toString();
            }
            int start = at;
            while (at < text.length() && "{}[],: \t\r\n".indexOf(text.charAt(at)) < 0) {
                at++;
            }
            String word = text.substring(start, at);
            return switch (word) {
                case "true" -> Boolean.TRUE;
                case "false" -> Boolean.FALSE;
                case "null" -> null;
                default -> Double.parseDouble(word);
            };
        }

        private void skipSpace() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                at++;
            }
        }

        private boolean peek(char c) {
            if (at < text.length() && text.charAt(at) == c) {
                at++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!peek(c)) {
                throw new IllegalArgumentException("invalid JSON: expected '" + c + "' at offset " + at);
            }
        }
    }
}
