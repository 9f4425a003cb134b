/*
 * Serves a small local HTTP endpoint on the server's socket, one connection at a time, turning
 * each GET or PUT path into a call to server.handler. For each accepted socket it reads the
 * request head into a buffer and stores the parsed headers and a body stream on the shared
 * LocalServer so the handler can read them. It then writes a fixed reply chosen by the returned
 * CommandResult and closes the socket. OPTIONS, empty, malformed, non-GET/PUT, favicon and
 * timed-out requests get no handler call and do not count toward onlyOnce. An ok_and_done result
 * schedules ServerStopTask on the AWT event queue.
 */
package appmain;

import java.awt.EventQueue;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

class CommandServerThread implements Runnable {

    /**
     * Blank line that ends the request head; a request is parsed only once it appears in the
     * buffer, and its index splits the headers from any body bytes.
     */
    private static final String HEADERS_END = "\r\n\r\n";

    final LocalServer server;
    String serverName;

    /**
     * Makes the file deletion below happen once per thread instance, on the first pass, before any
     * connection is accepted.
     */
    boolean cleanedUp;

    CommandServerThread(LocalServer server, String serverName) {
        this.server = server;
        this.serverName = serverName;
    }

    @Override
    public void run() {
        var logger = server.logger;
        logger.log("Thread starting for local command server.");
        // Ignored requests reset ranOnce so they don't count as the single handled request.
        boolean ranOnce = false;
        // With onlyOnce false this loops until accept fails; with it true the loop exits after the
        // first counted request and falls through to server.stop() at the end.
        while (!ranOnce || !server.onlyOnce) {
            ranOnce = true;

            Socket socket;
            try {
                if (!cleanedUp) {
                    cleanedUp = true;
                    File file = LocalServerFile.getFile();
                    Files.deleteIfExists(file.toPath());
                }
                // Blocks until a client connects; a SocketException here returns at once, so the
                // onlyOnce shutdown lines at the end run only when the loop condition ends the
                // loop.
                socket = server.serverSocket.accept();
            } catch (SocketException e) {
                if (server.shuttingDown) {
                    logger.log("Shutting down server.");
                } else {
                    logger.log(e);
                }
                logger.log("Thread ending for local command server.");

                return;
            } catch (IOException e) {
                logger.log(e);
                logger.log("Thread ending for local command server.");

                return;
            }

            try {
                // Each read waits at most one second, so a silent client raises
                // SocketTimeoutException instead of holding up this single loop.
                socket.setSoTimeout(1000);

                InputStream ins = socket.getInputStream();
                OutputStream outs = socket.getOutputStream();

                String gotUri;
                // The request head must fit in these bytes: if the buffer fills without a blank
                // line, the request is rejected below as missing its end of headers.
                byte[] bytes = new byte[4048];
                int bytesRead = ins.read(bytes);
                // Headers may arrive over several reads; read until their end or a full buffer.
                while (bytesRead > 0 && bytesRead < bytes.length && !new String(bytes, 0, bytesRead).contains(HEADERS_END)) {
                    int more = ins.read(bytes, bytesRead, bytes.length - bytesRead);
                    if (more <= 0) {
                        break;
                    }
                    bytesRead += more;
                }
                if (bytesRead <= 0) {
                    logger.log("WARNING: Ignoring empty request.");
                    ranOnce = false;
                } else {
                    String firstStringRead = new String(bytes, 0, bytesRead);
                    int endOfHeaders = firstStringRead.indexOf(HEADERS_END);
                    if (endOfHeaders == -1) {
                        logger.log("WARNING: Bad request since failing to find end of headers: " + firstStringRead);
                        ranOnce = false;
                    } else {
                        String headerString = firstStringRead.substring(0, endOfHeaders);
                        // Drops the request line, everything up to the first CRLF, so only header
                        // lines such as "Host: x" reach parseHeaders.
                        String extraHeaderPart = headerString.substring(headerString.indexOf("\r\n") + 2);
                        List<String> extraHeaders = Arrays.asList(extraHeaderPart.split("\r\n"));
                        // Headers go on the shared server for the handler; the body is reset to
                        // empty on each request so a GET never sees an earlier PUT's body.
                        server.requestHeaders = HttpDownloader.parseHeaders(extraHeaders);
                        server.requestBody = new ByteArrayInputStream(new byte[]{});

                        // A CORS preflight gets the same permissive 200 as empty_ok; continue
                        // still runs the finally block, which closes the socket.
                        if (firstStringRead.startsWith("OPTIONS /")) {
                            logger.log("Handling OPTIONS request from browser: " + headerString);
                            ranOnce = false;
                            String response = "HTTP/1.1 200 OK\r\n"
                                + "Access-Control-Allow-Headers: content-type\r\n"
                                + "Access-Control-Allow-Methods: GET, PUT\r\n"
                                + "Access-Control-Allow-Origin: *\r\n"
                                + "Cache-Control: no-cache\r\n"
                                + "Content-Length: 0\r\n"
                                + "Connection: close\r\n\r\n";
                            outs.write(response.getBytes());
                            continue;
                        }

                        if (firstStringRead.startsWith("PUT /")) {
                            logger.log("Setting up for PUT to read body");
                            // Body bytes already read sit after the head in the buffer, measured
                            // in bytes to match buffer offsets: with a 200-byte head, 4 terminator
                            // bytes and 250 bytes read, bodyStart is 204 and 46 body bytes come
                            // from the buffer before the rest is read from the socket.
                            int bodyStart = (headerString + HEADERS_END).getBytes().length;
                            // Caps the body at Content-Length; the key is matched exactly as sent,
                            // and if it is missing or not a number parseInt throws, which the
                            // outer catch logs.
                            server.requestBody = new LimitedDownloadStream(new SequenceInputStream(new ByteArrayInputStream(bytes, bodyStart, bytesRead - bodyStart), ins), Integer.parseInt((String) server.requestHeaders.get("Content-Length")));
                        } else {
                            if (!firstStringRead.startsWith("GET /")) {
                                logger.log("WARNING: Ignoring request since failed to find GET request in: " + firstStringRead);
                                ranOnce = false;
                                continue;
                            }
                        }

                        if (firstStringRead.contains("favicon.ico")) {
                            logger.log("Ignoring favicon.ico request from browser.");
                            ranOnce = false;
                        } else {
                            // Takes the path between the five-character "GET /" or "PUT /" prefix
                            // and the next space: "GET /status?x=1 HTTP/1.1" gives "status?x=1".
                            gotUri = firstStringRead.substring(5, firstStringRead.indexOf(" ", 5));
                            if (!server.skipUrlDecode) {
                                gotUri = URLDecoder.decode(gotUri, StandardCharsets.UTF_8);
                            }

                            // Removes every "unique-<digits>/" segment, so "unique-17/status" and
                            // "status" reach the handler as the same command.
                            String uri = gotUri.replaceAll("unique-\\d+/", "");
                            if (server.logRequests) {
                                logger.log("Handling request: " + headerString.replaceAll("\r\n", "\r\n    "));
                            }

                            // The handler may read server.requestHeaders and server.requestBody
                            // set above; the returned CommandResult alone picks the reply.
                            CommandResult result = server.handler.handle(uri);

                            // error becomes a bare 404, empty_ok a CORS 200 with no body, and any
                            // other result a JPEG of server.responseImage with its exact length.
                            if (result == CommandResult.error) {
                                String response = "HTTP/1.1 404 Not Found\r\n"
                                    + "Cache-Control: no-cache\r\n"
                                    + "Connection: close\r\n\r\n";
                                outs.write(response.getBytes());
                            } else if (result == CommandResult.empty_ok) {
                                String response = "HTTP/1.1 200 OK\r\n"
                                    + "Access-Control-Allow-Headers: content-type\r\n"
                                    + "Access-Control-Allow-Methods: GET, PUT\r\n"
                                    + "Access-Control-Allow-Origin: *\r\n"
                                    + "Cache-Control: no-cache\r\n"
                                    + "Content-Length: 0\r\n"
                                    + "Connection: close\r\n\r\n";
                                outs.write(response.getBytes());
                            } else {
                                try {
                                    String response = "HTTP/1.1 200 OK\r\n"
                                        + "Connection: close\r\n"
                                        + "Content-Type: image/jpeg\r\n"
                                        + "Content-Length: " + server.responseImage.length + "\r\n\r\n";
                                    outs.write(response.getBytes());
                                    outs.write(server.responseImage, 0, server.responseImage.length);
                                } catch (Throwable ex) {
                                    // Write failures are neither logged nor reported while the
                                    // platform is exiting.
                                    if (!Platform.isExiting()) {
                                        logger.log("Failed while writing response to command: " + uri, ex);
                                        EventReporter.report("CommandServerWrite", "commandServerName", server.name, "command", uri, "exceptionMessage", ex.getMessage());
                                    }
                                }
                            }

                            if (result == CommandResult.ok_and_done) {
                                logger.log("Got ok_and_done from request handler so stopping this server.");
                                // Stopping is handed to the event queue rather than done on this
                                // thread; this loop keeps accepting until accept fails or onlyOnce
                                // ends it.
                                EventQueue.invokeLater(new ServerStopTask(this));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                if (e instanceof RedirectException redirectException) {
                    // Logged with its target and, like every failure here except a timeout, still
                    // counts as the one request for onlyOnce.
                    logger.log("LocalServer.RedirectException=>%s", new Object[]{redirectException.target});
                } else if (e instanceof SocketTimeoutException) {
                    // A connection that sends nothing in time is ignored like an empty request.
                    ranOnce = false;
                } else {
                    logger.log(e);
                }
            } finally {
                try {
                    // Every path through the body, including each continue, closes the socket
                    // here, matching the Connection: close in each reply.
                    socket.close();
                } catch (IOException e) {
                    server.logger.log(e);
                }
            }
        }

        // Reached only when onlyOnce is set and one request was counted; the server is stopped
        // from this thread.
        logger.log("Ran once and told to only do one so closing server. (port: " + server.port + ")");
        server.stop();
        logger.log("Thread ending for local command server.");
    }

}
