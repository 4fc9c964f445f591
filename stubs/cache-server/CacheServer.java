/*
 * Stand-in for the remote cache server (Edge node), for local use only. It is not the real
 * server: it listens on the loopback address with plain HTTP/1.1 and serves the requests the
 * client makes during a restore, computed from a directory the user points it at. It also stands
 * in for the Develocity server that locates the user's preferred Edge, naming itself.
 *
 * Start (single-file program, plain JDK):
 *   java stubs/cache-server/CacheServer.java --dir <cache-dir> [--port 0] [--access-key <key>]
 *        [--edge-version 1.0.0] [--trust-class UNTRUSTED|TRUSTED|none] [--no-preferred-edge]
 * The chosen port is printed as "listening on http://127.0.0.1:<port>"; point the client at it
 * with --dv-edge http://127.0.0.1:<port> (or --dv-server) and DEVELOCITY_ACCESS_KEY=127.0.0.1=<key>.
 *
 * Cache directory layout (prepared by the user):
 *   <cache-dir>/manifests/<image-key>   manifest text, served as is by lookup-latest
 *   <cache-dir>/entries/<cache-key>/    plain directory; the archive for the entry is built from
 *                                       it on each request (tar, gzip-compressed)
 * Cache keys and image keys are used as file names, so they must be single path segments.
 *
 * Endpoints, relative to <base>/artifact-cache:
 *   GET  /check-in/v2, /check-in  Checks the bearer access key (403 on a mismatch). The client
 *                                 verifies a signed entitlement token from the check-in; this
 *                                 stand-in has none and makes none, so it answers 403 as a server
 *                                 without a valid token does.
 *   POST /cache/lookup-latest     Body {"prefixes":[...]}: for the first prefix that any manifest
 *                                 name starts with, returns the newest such manifest (by
 *                                 modification time) and names it in X-Matched-Image-Key; 404 if
 *                                 none matches.
 *   POST /cache/check-existence   Body {"keys":[...]}: answers {"entrySizes":{"<key>":<size>}}
 *                                 with the packed size of each key whose entry exists; absent
 *                                 keys are left out.
 *   GET  /cache/<cache-key>       Streams the archive of entries/<cache-key>; 404 if absent.
 * And, relative to <base>, as the Develocity server:
 *   GET  /edge-location/preferred Checks the bearer access key (403 on a mismatch) and answers
 *                                 {"name":"<host>:<port>","url":"http://<host>:<port>"}, this
 *                                 server's own base URL, or {} with --no-preferred-edge.
 * Every response carries X-Edge with the configured version.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

public class CacheServer {

    private static final String BASE = "/artifact-cache";
    private static final String PREFERRED_EDGE = "/edge-location/preferred";
    private static final Pattern STRING_PATTERN = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final Path manifests;
    private final Path entries;
    private final String accessKey;
    private final String edgeVersion;
    private final String trustClass;
    private final boolean noPreferredEdge;

    CacheServer(Path dir, String accessKey, String edgeVersion, String trustClass, boolean noPreferredEdge) {
        this.manifests = dir.resolve("manifests");
        this.entries = dir.resolve("entries");
        this.accessKey = accessKey;
        this.edgeVersion = edgeVersion;
        this.trustClass = trustClass;
        this.noPreferredEdge = noPreferredEdge;
    }

    public static void main(String[] args) throws IOException {
        Path dir = null;
        int port = 0;
        String accessKey = null;
        String edgeVersion = "1.0.0";
        String trustClass = "UNTRUSTED";
        boolean noPreferredEdge = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--dir" -> dir = Path.of(args[++i]);
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--access-key" -> accessKey = args[++i];
                case "--edge-version" -> edgeVersion = args[++i];
                case "--trust-class" -> trustClass = args[++i];
                case "--no-preferred-edge" -> noPreferredEdge = true;
                default -> throw new IllegalArgumentException("Unknown argument: " + args[i]);
            }
        }
        if (dir == null) {
            throw new IllegalArgumentException("Missing required argument: --dir <cache-dir>");
        }
        var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        var cacheServer = new CacheServer(dir.toAbsolutePath().normalize(), accessKey, edgeVersion, trustClass, noPreferredEdge);
        server.createContext("/", cacheServer::handle);
        server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        server.start();
        System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getRawPath();
            String method = exchange.getRequestMethod();
            System.out.println(method + " " + path);
            exchange.getResponseHeaders().add("X-Edge", edgeVersion);
            if (method.equals("GET") && path.equals(PREFERRED_EDGE)) {
                preferredEdge(exchange);
                return;
            }
            if (!path.startsWith(BASE + "/")) {
                send(exchange, 404, new byte[0]);
                return;
            }
            if (!authorized(exchange)) {
                send(exchange, 403, new byte[0]);
                return;
            }
            String relative = path.substring(BASE.length());
            if (method.equals("GET") && (relative.equals("/check-in/v2") || relative.equals("/check-in"))) {
                // No entitlement token can be issued by this stand-in.
                send(exchange, 403, new byte[0]);
            } else if (method.equals("POST") && relative.equals("/cache/lookup-latest")) {
                lookupLatest(exchange);
            } else if (method.equals("POST") && relative.equals("/cache/check-existence")) {
                checkExistence(exchange);
            } else if (method.equals("GET") && relative.startsWith("/cache/")) {
                download(exchange, java.net.URLDecoder.decode(relative.substring("/cache/".length()), StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, new byte[0]);
            }
        }
    }

    private boolean authorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ") || header.length() == "Bearer ".length()) {
            return false;
        }
        return accessKey == null || accessKey.equals(header.substring("Bearer ".length()));
    }

    /** Names this server, by the address the request reached, as the preferred Edge. */
    private void preferredEdge(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            send(exchange, 403, new byte[0]);
            return;
        }
        InetSocketAddress local = exchange.getLocalAddress();
        String name = local.getHostString() + ":" + local.getPort();
        String body = noPreferredEdge ? "{}" : "{\"name\":\"%s\",\"url\":\"http://%s\"}".formatted(name, name);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        send(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
    }

    private void lookupLatest(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String prefix : parseStrings(body, "prefixes")) {
            Optional<Path> newest = Optional.empty();
            if (Files.isDirectory(manifests)) {
                try (Stream<Path> files = Files.list(manifests)) {
                    newest = files
                        .filter(Files::isRegularFile)
                        .filter(p -> p.getFileName().toString().startsWith(prefix))
                        .max((a, b) -> lastModified(a).compareTo(lastModified(b)));
                }
            }
            if (newest.isPresent()) {
                exchange.getResponseHeaders().add("X-Matched-Image-Key", newest.get().getFileName().toString());
                addTrustClass(exchange);
                send(exchange, 200, Files.readAllBytes(newest.get()));
                return;
            }
        }
        send(exchange, 404, new byte[0]);
    }

    private static java.nio.file.attribute.FileTime lastModified(Path path) {
        try {
            return Files.getLastModifiedTime(path);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Reads the string values of the named array of the request body. */
    static List<String> parseStrings(String body, String name) {
        var result = new ArrayList<String>();
        int start = body.indexOf("\"" + name + "\"");
        if (start < 0) {
            return result;
        }
        int open = body.indexOf('[', start);
        int close = body.indexOf(']', open);
        if (open < 0 || close < 0) {
            return result;
        }
        Matcher m = STRING_PATTERN.matcher(body.substring(open + 1, close));
        while (m.find()) {
            result.add(m.group(1).replaceAll("\\\\(.)", "$1"));
        }
        return result;
    }

    private void checkExistence(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        var sizes = new StringJoiner(",", "{\"entrySizes\":{", "}}");
        for (String key : parseStrings(body, "keys")) {
            Optional<Path> entryDir = entryDir(key);
            if (entryDir.isPresent()) {
                long[] size = {0};
                pack(entryDir.get(), new OutputStream() {
                    @Override
                    public void write(int b) {
                        size[0]++;
                    }

                    @Override
                    public void write(byte[] b, int off, int len) {
                        size[0] += len;
                    }
                });
                sizes.add("\"" + key.replace("\\", "\\\\").replace("\"", "\\\"") + "\":" + size[0]);
            }
        }
        send(exchange, 200, sizes.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange exchange, String cacheKey) throws IOException {
        Optional<Path> entryDir = entryDir(cacheKey);
        if (entryDir.isEmpty()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        addTrustClass(exchange);
        exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, 0);
        pack(entryDir.get(), exchange.getResponseBody());
    }

    /** The directory of a cache key, when it is a directory directly under entries. */
    private Optional<Path> entryDir(String cacheKey) {
        Path entryDir = entries.resolve(cacheKey).normalize();
        if (cacheKey.isEmpty() || !entryDir.getParent().equals(entries) || !Files.isDirectory(entryDir, LinkOption.NOFOLLOW_LINKS)) {
            return Optional.empty();
        }
        return Optional.of(entryDir);
    }

    /** Writes the archive of an entry directory (tar, gzip-compressed) to out and closes it. */
    private static void pack(Path entryDir, OutputStream out) throws IOException {
        try (var gzip = new GZIPOutputStream(out, 64 * 1024) {{ def.setLevel(Deflater.BEST_COMPRESSION); }}) {
            new TarWriter(gzip).writeTree(entryDir);
        }
    }

    private void addTrustClass(HttpExchange exchange) {
        if (!trustClass.equals("none")) {
            exchange.getResponseHeaders().add("X-Trust-Class-Applied", trustClass);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }

    /**
     * Writes a POSIX tar stream: directories (names ending in "/") and regular files in walk order,
     * then symbolic links whose target lies inside the tree. Times and owners are zeroed; names
     * or link names longer than the header field go into a PAX extended header.
     */
    static final class TarWriter {
        private final OutputStream out;

        TarWriter(OutputStream out) {
            this.out = out;
        }

        void writeTree(Path root) throws IOException {
            var links = new ArrayList<Path>();
            try (Stream<Path> walk = Files.walk(root)) {
                for (Path p : (Iterable<Path>) walk::iterator) {
                    if (p.equals(root)) {
                        continue;
                    }
                    String name = root.relativize(p).toString().replace('\\', '/');
                    if (Files.isSymbolicLink(p)) {
                        links.add(p);
                    } else if (Files.isDirectory(p)) {
                        header(name + "/", '5', 0, mode(p, 0755), "");
                    } else if (Files.isRegularFile(p)) {
                        long size = Files.size(p);
                        header(name, '0', size, mode(p, 0644), "");
                        long copied;
                        try (var in = Files.newInputStream(p)) {
                            copied = in.transferTo(out);
                        }
                        if (copied != size) {
                            throw new IOException("File changed while archiving: " + p);
                        }
                        pad(size);
                    }
                }
            }
            for (Path link : links) {
                Path target = Files.readSymbolicLink(link);
                Path resolved = link.getParent().resolve(target).normalize();
                if (!resolved.startsWith(root) || !Files.exists(resolved)) {
                    continue;
                }
                String targetName = (target.isAbsolute() ? link.getParent().relativize(resolved) : target).toString();
                header(root.relativize(link).toString().replace('\\', '/'), '2', 0, 0777,
                    targetName.isEmpty() ? "." : targetName.replace('\\', '/'));
            }
            out.write(new byte[1024]);
            out.flush();
        }

        private static int mode(Path p, int fallback) throws IOException {
            try {
                int mode = 0;
                for (PosixFilePermission perm : Files.getPosixFilePermissions(p, LinkOption.NOFOLLOW_LINKS)) {
                    mode |= 1 << (8 - perm.ordinal());
                }
                return mode;
            } catch (UnsupportedOperationException e) {
                return fallback;
            }
        }

        private void header(String name, char type, long size, int mode, String linkName) throws IOException {
            byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
            byte[] linkBytes = linkName.getBytes(StandardCharsets.UTF_8);
            if (nameBytes.length > 100 || linkBytes.length > 100 || size > 077777777777L) {
                var pax = new StringBuilder();
                if (nameBytes.length > 100) pax.append(paxRecord("path", name));
                if (linkBytes.length > 100) pax.append(paxRecord("linkpath", linkName));
                if (size > 077777777777L) pax.append(paxRecord("size", Long.toString(size)));
                byte[] paxBytes = pax.toString().getBytes(StandardCharsets.UTF_8);
                block("././@PaxHeader".getBytes(StandardCharsets.UTF_8), 'x', paxBytes.length, 0644, new byte[0]);
                out.write(paxBytes);
                pad(paxBytes.length);
            }
            block(nameBytes, type, size > 077777777777L ? 0 : size, mode, linkBytes);
        }

        private static String paxRecord(String key, String value) {
            // The length field counts the whole record, including its own digits.
            int base = key.getBytes(StandardCharsets.UTF_8).length + value.getBytes(StandardCharsets.UTF_8).length + 3;
            int length = base + Integer.toString(base).length();
            if (Integer.toString(length).length() != Integer.toString(base).length()) {
                length++;
            }
            return length + " " + key + "=" + value + "\n";
        }

        private void block(byte[] name, char type, long size, int mode, byte[] linkName) throws IOException {
            byte[] header = new byte[512];
            System.arraycopy(name, 0, header, 0, Math.min(100, name.length));
            octal(header, 100, 8, mode);
            octal(header, 108, 8, 0);
            octal(header, 116, 8, 0);
            octal(header, 124, 12, size);
            octal(header, 136, 12, 0);
            java.util.Arrays.fill(header, 148, 156, (byte) ' ');
            header[156] = (byte) type;
            System.arraycopy(linkName, 0, header, 157, Math.min(100, linkName.length));
            System.arraycopy("ustar\u000000".getBytes(StandardCharsets.US_ASCII), 0, header, 257, 8);
            long sum = 0;
            for (byte b : header) sum += b & 0xff;
            octal(header, 148, 7, sum);
            header[155] = ' ';
            out.write(header);
        }

        private static void octal(byte[] header, int offset, int length, long value) {
            String s = Long.toOctalString(value);
            String padded = "0".repeat(length - 1 - s.length()) + s;
            byte[] b = padded.getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(b, 0, header, offset, b.length);
            header[offset + length - 1] = 0;
        }

        private void pad(long size) throws IOException {
            int rest = (int) (size % 512);
            if (rest != 0) {
                out.write(new byte[512 - rest]);
            }
        }
    }
}
