package appmain;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;

/**
 * Serves HTTP commands on a loopback port, handing each one to a CommandHandler.
 */
public class LocalServer {

    final Logger logger;
    public final String name;
    public final CommandHandler handler;
    /**
     * The port to bind; 0 takes a free one, and after start() this holds the bound port.
     */
    public int port;
    ServerSocket serverSocket;
    public boolean onlyOnce;
    public boolean skipUrlDecode;
    public boolean logRequests;
    volatile boolean shuttingDown;
    /**
     * The bytes sent as image/jpeg for an ok answer.
     */
    public byte[] responseImage = new byte[0];
    /**
     * The current request's headers and body, for the handler to read.
     */
    public Map requestHeaders;
    public InputStream requestBody;

    public LocalServer(String name, CommandHandler handler) {
        this.name = name;
        this.handler = handler;
        this.logger = new Logger(name);
    }

    public void start() throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        port = serverSocket.getLocalPort();
        Thread thread = new Thread(new CommandServerThread(this, name), name);
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        shuttingDown = true;
        try {
            serverSocket.close();
        } catch (IOException e) {
            logger.log(e);
        }
    }
}
