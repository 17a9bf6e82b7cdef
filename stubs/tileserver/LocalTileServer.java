// Stand-in for the offline and online map tile servers (outside servers): a tiny local HTTP/1.1
// server on the loopback address that answers GET .../<z>/<x>/<y>.<ext> with a body computed
// from the request. Each connection is answered and then closed.
package tileserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts a loopback HTTP server per port and answers each GET for a path ending in z/x/y.ext with
 * a body built only from that path: a .topojson request gets a topology with no objects or arcs,
 * and any other extension gets the text "tile z/x/y.ext". A real tile server would return stored
 * map data, and this one returns no map content. Any other request gets 404, and each connection
 * is closed after one reply.
 */
public class LocalTileServer {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Pattern TILE_PATH = Pattern.compile(".*/(\\d+)/(\\d+)/(\\d+)\\.([^/.]+)");
    private static final Map<Integer, LocalTileServer> running = new HashMap<Integer, LocalTileServer>();

    private final ServerSocket serverSocket;
    private final int requestedPort;

    private LocalTileServer(int port) throws IOException {
        requestedPort = port;
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "LocalTileServer-" + getPort());
        thread.setDaemon(true);
        thread.start();
    }

    /** Starts a server on the port (0 = any free port), or returns the one already running there. */
    public static synchronized LocalTileServer start(int port) {
        LocalTileServer server = running.get(port);
        if (server != null) {
            return server;
        }
        try {
            server = new LocalTileServer(port);
        } catch (IOException e) {
            throw new RuntimeException("LocalTileServer could not bind port " + port, e);
        }
        running.put(port, server);
        running.put(server.getPort(), server);
        return server;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() {
        synchronized (LocalTileServer.class) {
            running.remove(requestedPort);
            running.remove(getPort());
        }
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                try {
                    answer(socket);
                } catch (IOException ignored) {
                } finally {
                    socket.close();
                }
            } catch (IOException e) {
                // closed by stop(), or a failed accept: loop condition decides
            }
        }
    }

    private static void answer(Socket socket) throws IOException {
        socket.setSoTimeout(10000);
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF8));
        String requestLine = in.readLine();
        // Read the headers so that closing does not reset the connection.
        String header;
        while ((header = in.readLine()) != null && !header.isEmpty()) {
            // ignored
        }

        int status = 404;
        String contentType = "text/plain";
        byte[] body = "Not Found".getBytes(UTF8);
        if (requestLine != null) {
            String[] parts = requestLine.split(" ");
            if (parts.length >= 2 && parts[0].equals("GET")) {
                String path = parts[1];
                int query = path.indexOf('?');
                if (query >= 0) {
                    path = path.substring(0, query);
                }
                Matcher m = TILE_PATH.matcher(path);
                if (m.matches()) {
                    String tile = m.group(1) + "/" + m.group(2) + "/" + m.group(3);
                    String ext = m.group(4);
                    status = 200;
                    if (ext.equals("topojson")) {
                        contentType = "application/json";
                        body = ("{\"type\":\"Topology\",\"objects\":{},\"arcs\":[],\"tile\":\"" + tile + "\"}").getBytes(UTF8);
                    } else {
                        contentType = "application/octet-stream";
                        body = ("tile " + tile + "." + ext).getBytes(UTF8);
                    }
                }
            }
        }

        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\n"
                + "Content-Type: " + contentType + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        OutputStream out = socket.getOutputStream();
        out.write(head.getBytes(UTF8));
        out.write(body);
        out.flush();
    }
}
