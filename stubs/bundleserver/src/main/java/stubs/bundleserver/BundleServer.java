/*
 * Stand-in for the bundle server behind the smfbd: protocol (the server that manages other
 * machines and is no part of this program). It speaks what com.ibm.osg.smf.smfbd.ServerConnection
 * sends, below any web application path:
 *   GET  .../bundle?name=N                   the file N of <folder>/bundles
 *   POST .../snapshot?name=N&description=D   stores the body as snapshot N in <folder>/snapshots
 *   GET  .../snapshot?name=N                 the stored body of snapshot N
 * When started with a user and password, each request must carry them as UserID and Passcode.
 */
package stubs.bundleserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class BundleServer implements HttpHandler {
    private final HttpServer server;
    private final File bundles;
    private final File snapshots;
    private final String user;
    private final String password;

    /** Listens on localhost at the port (0: a free one). */
    public BundleServer(int port, File folder, String user, String password) throws IOException {
        this.bundles = new File(folder, "bundles");
        this.snapshots = new File(folder, "snapshots");
        this.user = user;
        this.password = password;
        bundles.mkdirs();
        snapshots.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** BundleServer port folder [user password] */
    public static void main(String[] args) throws IOException {
        if (args.length != 2 && args.length != 4) {
            System.err.println("usage: BundleServer <port> <folder> [<user> <password>]");
            System.exit(1);
        }
        BundleServer s = new BundleServer(Integer.parseInt(args[0]), new File(args[1]),
                args.length == 4 ? args[2] : null, args.length == 4 ? args[3] : null);
        System.out.println("Bundle server on localhost:" + s.getPort() + ", folder " + args[1]);
    }

    public void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            String path = exchange.getRequestURI().getPath();
            String name = query.get("name");
            if (user != null && (!user.equals(query.get("UserID")) || !password.equals(query.get("Passcode")))) {
                reply(exchange, 401, "unknown user or wrong password");
            } else if (name == null || name.length() == 0 || name.startsWith(".") || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) {
                reply(exchange, 400, "bad name");
            } else if (path.endsWith("/bundle") && exchange.getRequestMethod().equals("GET")) {
                send(exchange, new File(bundles, name));
            } else if (path.endsWith("/snapshot") && exchange.getRequestMethod().equals("GET")) {
                send(exchange, new File(snapshots, name));
            } else if (path.endsWith("/snapshot") && exchange.getRequestMethod().equals("POST")) {
                try (OutputStream out = new FileOutputStream(new File(snapshots, name))) {
                    copy(exchange.getRequestBody(), out);
                }
                reply(exchange, 200, "stored " + name + " (" + query.get("description") + ")");
            } else {
                reply(exchange, 404, "no such request");
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            reply(exchange, 404, "no " + file.getName());
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        try (InputStream in = new FileInputStream(file)) {
            copy(in, exchange.getResponseBody());
        }
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] body = text.getBytes("UTF-8");
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;)
            out.write(buf, 0, n);
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> result = new HashMap<String, String>();
        if (query == null)
            return result;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                result.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return result;
    }
}
