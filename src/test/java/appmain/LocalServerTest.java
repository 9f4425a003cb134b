/*
 * Tests LocalServer by writing hand-made HTTP requests to raw loopback sockets, so empty, partial
 * and unsupported requests can be sent. Each test starts a server with a CommandHandler lambda
 * that records each command in handled, and the AfterEach stop closes the server. send half-closes
 * the socket after writing so the server sees end of input, then reads the reply until the server
 * closes the connection.
 */
package appmain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LocalServerTest {

    /**
     * A CopyOnWriteArrayList is used because the handler is called from the server side while the
     * test thread reads the list.
     */
    final List<String> handled = new CopyOnWriteArrayList<>();
    LocalServer server;

    LocalServer start(CommandHandler handler) throws IOException {
        server = new LocalServer("test", handler);
        server.start();
        return server;
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    String send(String request) throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.port)) {
            OutputStream out = socket.getOutputStream();
            out.write(request.getBytes());
            out.flush();
            // shutdownOutput marks end of input for the server; readAllBytes then blocks until the
            // server closes its side.
            socket.shutdownOutput();
            InputStream in = socket.getInputStream();
            return new String(in.readAllBytes());
        }
    }

    void assertStopped() throws Exception {
        // Polls up to 50 times, 20 ms apart; a ConnectException means nothing listens on the port
        // any more.
        for (int i = 0; i < 50; i++) {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.port)) {
                Thread.sleep(20);
            } catch (ConnectException e) {
                return;
            }
        }
        fail("the server still accepts connections");
    }

    @Test
    void commandsAreDecodedAndAnswered() throws IOException {
        start((uri) -> {
            handled.add(uri);
            return uri.startsWith("missing") ? CommandResult.error
                    : uri.startsWith("empty") ? CommandResult.empty_ok : CommandResult.ok;
        });
        server.responseImage = new byte[] {1, 2, 3};
        // The leading "unique-123" segment is expected to be stripped and "%20" decoded, so the
        // handler receives "some cmd".
        String ok = send("GET /unique-123/some%20cmd HTTP/1.1\r\nHost: x\r\n\r\n");
        // An ok reply must be image/jpeg with the responseImage bytes 1, 2, 3 right after the
        // blank line that ends the headers.
        assertTrue(ok.startsWith("HTTP/1.1 200 OK") && ok.contains("Content-Type: image/jpeg") && ok.endsWith("\r\n\r\n\1\2\3"), ok);
        assertTrue(send("GET /missing HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404"));
        String empty = send("GET /empty HTTP/1.1\r\n\r\n");
        assertTrue(empty.contains("Access-Control-Allow-Origin: *") && empty.endsWith("\r\n\r\n"), empty);
        // With skipUrlDecode set, the handler is expected to receive "raw%20cmd" undecoded.
        server.skipUrlDecode = true;
        send("GET /raw%20cmd HTTP/1.1\r\n\r\n");
        assertEquals(List.of("some cmd", "missing", "empty", "raw%20cmd"), handled);
        // A request from HttpDownloader is expected to get the same image bytes back.
        assertEquals("\1\2\3", HttpDownloader.downloadString("http://127.0.0.1:" + server.port + "/via%20client"));
    }

    @Test
    void putBodyIsReadToContentLength() throws IOException {
        start((uri) -> {
            try {
                handled.add(uri + " " + server.requestHeaders.get("X-Kind") + " " + new String(server.requestBody.readAllBytes()));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return CommandResult.empty_ok;
        });
        // A Content-Length of 5 limits requestBody to "hello", so the trailing " and more" is
        // never read.
        send("PUT /save HTTP/1.1\r\nX-Kind: note\r\nContent-Length: 5\r\n\r\nhello and more");
        assertEquals(List.of("save note hello"), handled);
    }

    @Test
    void ignoredRequestsDoNotCountAndOnlyOnceStops() throws Exception {
        start((uri) -> {
            handled.add(uri);
            return CommandResult.ok;
        }).onlyOnce = true;
        // An OPTIONS preflight is answered with the allowed methods and is not passed to the
        // handler.
        assertTrue(send("OPTIONS /cmd HTTP/1.1\r\n\r\n").contains("Access-Control-Allow-Methods: GET, PUT"));
        // A favicon request, an empty request, a request without its closing blank line, a POST
        // and an idle connection must not reach the handler or count as the single request.
        send("GET /favicon.ico HTTP/1.1\r\n\r\n");
        send("");
        send("GET /no-end HTTP/1.1\r\n");
        send("POST /cmd HTTP/1.1\r\n\r\n");
        try (Socket idle = new Socket(InetAddress.getLoopbackAddress(), server.port)) {
            // The read blocks until the server closes the idle connection.
            idle.getInputStream().read();
        }
        send("GET /first HTTP/1.1\r\n\r\n");
        // Only "first" reached the handler, and assertStopped then checks that onlyOnce shut the
        // server down.
        assertEquals(List.of("first"), handled);
        assertStopped();
    }

    @Test
    void okAndDoneAndStopEndTheServer() throws Exception {
        start((uri) -> CommandResult.ok_and_done);
        send("GET /done HTTP/1.1\r\n\r\n");
        assertStopped();
        // A second start replaces the server field, so the AfterEach stop acts on this server.
        start((uri) -> CommandResult.ok);
        server.stop();
        assertStopped();
    }
}
