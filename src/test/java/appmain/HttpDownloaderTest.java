/*
 * Tests HttpDownloader against an in-process HttpServer on an ephemeral loopback port, with one
 * context per behaviour: echoing the method and a header, echoing the body, echoing the Range
 * header, a 404, a slow reply, two redirects, a 304, an unknown-length reply and a counting
 * proxy-check endpoint. startServer runs once before all tests, records the base URL and points
 * the som.proxycheck.url system property at /checkproxy. All tests share the server, the base URL
 * and the static proxyChecks counter.
 */
package appmain;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

class HttpDownloaderTest {

    static HttpServer server;
    static String base;
    /**
     * Counts requests to /checkproxy; it is static so the handler lambda and the proxy test share
     * it.
     */
    static final AtomicInteger proxyChecks = new AtomicInteger();

    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 lets the OS pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Replies with the method and the X-Test header; getFirst yields null when the header is
        // absent, hence the expected "GET null".
        server.createContext("/text", (ex) -> answer(ex, 200, ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("X-Test")));
        server.createContext("/echo", (ex) -> answer(ex, 200, new String(ex.getRequestBody().readAllBytes())));
        // Answers 206 with the received Range header as the body, so a test sees exactly which
        // range the client asked for.
        server.createContext("/range", (ex) -> answer(ex, 206, ex.getRequestHeaders().getFirst("Range")));
        server.createContext("/error", (ex) -> answer(ex, 404, "missing"));
        server.createContext("/slow", (ex) -> {
            try {
                Thread.sleep(800);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            answer(ex, 200, "late");
        });
        server.createContext("/redirect", (ex) -> {
            ex.getResponseHeaders().add("Location", base + "/text");
            answer(ex, 302, "");
        });
        server.createContext("/moved", (ex) -> {
            // The relative Location checks that the client resolves it against the request URL on
            // a 308.
            ex.getResponseHeaders().add("Location", "/text");
            answer(ex, 308, "");
        });
        server.createContext("/unchanged", (ex) -> answer(ex, 304, ""));
        server.createContext("/chunked", (ex) -> {
            // A length of 0 makes HttpServer use chunked encoding, so the client gets no
            // Content-Length.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                out.write("unknown length".getBytes());
            }
        });
        server.createContext("/checkproxy", (ex) -> {
            proxyChecks.incrementAndGet();
            answer(ex, 200, "blocked");
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The property is set after start so that it carries the real bound port.
        System.setProperty("som.proxycheck.url", base + "/checkproxy");
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    static void answer(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes();
        ex.getResponseHeaders().add("Content-Type", "text/plain");
        // -1 tells HttpServer there is no body, while 0 would mean chunked, so empty replies such
        // as 302 and 304 go out with no body.
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Test
    void downloadStringSendsHeadersAndMethod() {
        assertEquals("GET null", HttpDownloader.downloadString(base + "/text"));
        // getContentType is static and is expected to report the Content-Type of the call just
        // made, which answer sets to text/plain.
        assertEquals("text/plain", HttpDownloader.getContentType());
        assertEquals("DELETE yes", HttpDownloader.downloadString(base + "/text", Map.of("X-Test", "yes"), "DELETE"));
    }

    @Test
    void bodiesArriveWholeWithKnownAndUnknownLength() {
        byte[] data = "body bytes".getBytes();
        // Three kinds of body stream: plain, wrapped in ByteCounterInputStream with its length,
        // and buffered; each must reach /echo byte for byte.
        List<InputStream> bodies = List.of(new ByteArrayInputStream(data),
                new ByteCounterInputStream(new ByteArrayInputStream(data), data.length),
                new BufferedInputStream(new ByteArrayInputStream(data)));
        for (InputStream body : bodies) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            HttpDownloader.download(base + "/echo", out, Map.of(), body, "POST");
            assertArrayEquals(data, out.toByteArray());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An explicit Content-Length of 4 is given with a body of exactly four bytes.
        HttpDownloader.download(base + "/echo", out, Map.of("Content-Length", "4"),
                new BufferedInputStream(new ByteArrayInputStream("four".getBytes())), "PUT");
        assertEquals("four", out.toString());
    }

    @Test
    void rangesAndProgress() throws IOException {
        // Offset 5 with no length is expected to send the open range "bytes=5-".
        assertEquals("bytes=5-", new String(HttpDownloader.openStream(base + "/range", Map.of(), null, "GET", 5).readAllBytes()));
        List<Integer> percents = new ArrayList<>();
        // Offset 10 and length 4 give the inclusive range bytes=10-13 (10 + 4 - 1 = 13), and the
        // last progress report must be 100.
        try (InputStream in = HttpDownloader.openConnectionStream(base + "/range", Map.of(), null, "GET", 10, 4, percents::add)) {
            assertEquals("bytes=10-13", new String(in.readAllBytes()));
        }
        assertEquals(100, percents.get(percents.size() - 1));
        percents.clear();
        try (InputStream in = HttpDownloader.openConnectionStream(base + "/chunked", Map.of(), null, "GET", 0, -1, percents::add)) {
            assertEquals("unknown length", new String(in.readAllBytes()));
        }
        // /chunked sends no length, so every progress report is expected to be -1, and at least
        // one report must arrive.
        assertTrue(percents.stream().allMatch((p) -> p == -1) && !percents.isEmpty());
    }

    @Test
    void errorsAndRedirects() {
        HttpErrorException error = assertThrows(HttpErrorException.class, () -> HttpDownloader.downloadString(base + "/error"));
        assertEquals(404, error.responseCode);
        assertEquals("missing", error.responseText);
        assertEquals("GET null", HttpDownloader.downloadString(base + "/redirect"));
        assertEquals("GET null", HttpDownloader.downloadString(base + "/moved"));
        assertEquals(304, assertThrows(HttpErrorException.class, () -> HttpDownloader.downloadString(base + "/unchanged")).responseCode);
        // Port 1 on localhost normally refuses connections, and that failure is expected to
        // surface as NoInternetException.
        assertThrows(NoInternetException.class, () -> HttpDownloader.downloadString("http://localhost:1/"));
    }

    @Test
    void proxyCheckAskedOnceThenSystemSelectorChooses() {
        ProxySelector old = ProxySelector.getDefault();
        List<URI> asked = new ArrayList<>();
        // The selector records each URI it is asked about and returns NO_PROXY, so the requests go
        // direct.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                asked.add(uri);
                return List.of(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/text";
            // Two identical downloads: the proxy check is expected once in all, while the selector
            // is expected to be asked on each request.
            assertEquals("GET null", HttpDownloader.downloadString(url));
            assertEquals("GET null", HttpDownloader.downloadString(url));
        } finally {
            // The old selector is restored in finally, so a failed assertion does not leave the
            // stub in place for other tests.
            ProxySelector.setDefault(old);
        }
        assertEquals(1, proxyChecks.get());
        assertEquals(2, asked.size());
    }

    @Test
    void timeoutsHoldForTheNextRequestOnly() {
        // A 200 ms read timeout against the 800 ms /slow handler must fail; the second call then
        // succeeds because the timeout held for that one request only.
        HttpDownloader.setReadTimeout(200);
        assertThrows(RuntimeException.class, () -> HttpDownloader.downloadString(base + "/slow"));
        assertEquals("late", HttpDownloader.downloadString(base + "/slow"));
        // Each line is expected to split at its first colon with the value trimmed: "A: 1" gives
        // "1", "B:x: y" gives "x: y", and "broken", which has no colon, is dropped.
        assertEquals(Map.of("A", "1", "B", "x: y"), HttpDownloader.parseHeaders(List.of("A: 1", "B:x: y", "broken")));
    }
}
