/*
 * Starts a loopback HttpServer that answers with a large body and counts down a latch when writing
 * it ends. It then calls RemoteCacheClient.downloadFile against that server. On a 404, or on a 200
 * whose X-Edge version is "unknown", the client must release the unread body. Only then can the
 * server's write loop end. The boolean parameter runs each case.
 */
package com.torronix.develocity.artifactcache.obfuscated.archive;

import com.sun.net.httpserver.HttpServer;
import com.torronix.develocity.artifactcache.obfuscated.content.NpmEntry;
import com.torronix.develocity.artifactcache.obfuscated.content.TrustClassification;
import com.torronix.develocity.artifactcache.obfuscated.edge.EdgeLocation;
import com.torronix.develocity.artifactcache.obfuscated.endpoint.CacheEndpoint;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.options.LookupOptions;
import com.torronix.develocity.artifactcache.obfuscated.token.TokenVerifier;
import com.torronix.enterprise.cli.CliConsole;
import com.torronix.enterprise.cli.CommandContext;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RemoteCacheClientTest {

    @TempDir
    Path tmp;

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void downloadReleasesTheUnreadBodyOfANotFoundOrAFailedVersionCheck(boolean unknownEdgeVersion) throws Exception {
        CountDownLatch bodyEnded = new CountDownLatch(1);
        // Port 0 lets the system choose a free port, read back later to build the endpoint URI.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            if (unknownEdgeVersion) {
                exchange.getResponseHeaders().add("X-Edge", "unknown");
            }
            // A length of 0 selects chunked transfer, so the headers do not give the body's size.
            exchange.sendResponseHeaders(unknownEdgeVersion ? 200 : 404, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                // 4096 blocks of 16384 bytes make 64 MiB, far more than socket buffers hold. The
                // loop can finish only once the client reads or closes the stream.
                for (int i = 0; i < 4096; i++) {
                    body.write(new byte[16384]);
                }
            } catch (IOException e) {
                // The client closed the stream.
            } finally {
                // Counted down on either outcome, so the latch shows only that the handler stopped
                // writing.
                bodyEnded.countDown();
            }
        });
        server.start();
        ConsoleLogger consoleLogger = new ConsoleLogger(CliConsole.of(new CommandContext(tmp, tmp, Map.of(), new Properties(), System.out, System.err)), false);
        EdgeLocation edge = new EdgeLocation(new CacheEndpoint(URI.create("http://127.0.0.1:" + server.getAddress().getPort())), new EdgeLocation.Details("edge"));
        RemoteCacheClient client = new RemoteCacheClient(edge, "token", HttpMode.HTTP1_PREFERRED, Duration.ofMinutes(1), TokenVerifier.create(), consoleLogger, false);
        try {
            Boolean found = client.downloadFile(NpmEntry.NPM_CONTENT_V2, "key1", tmp, new LookupOptions.Observer() {
                public void onRestored(long size, Optional<TrustClassification> trustClassification) {}
                public void onNotFound() {}
                public void onFailure(String message) {}
                public void onQuietFailure(String message) {}
            }, "path", Runnable::run).handle((result, failure) -> result).get(30, TimeUnit.SECONDS);

            // A 404 gives false. With the unknown edge version the future gives no value, so found
            // is null.
            assertEquals(unknownEdgeVersion ? null : false, found);
            // If the body were still held, the server would stay blocked writing and the latch
            // would time out.
            assertTrue(bodyEnded.await(10, TimeUnit.SECONDS), "the response body is still held");
        } finally {
            client.close();
            server.stop(0);
        }
    }
}
