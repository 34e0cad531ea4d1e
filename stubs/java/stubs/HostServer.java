package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the network that the app's servers are on: one HTTP server on 127.0.0.1 that the
 * JVM's http.proxyHost/http.proxyPort point at, so the code keeps its own host names. Each request
 * goes to the handler registered for its host name; a host with none answers 404.
 */
public final class HostServer {
    private static HttpServer server;
    private static final Map<String, HttpHandler> hosts = new ConcurrentHashMap<String, HttpHandler>();

    private HostServer() {
    }

    public static synchronized void register(String host, HttpHandler handler) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", HostServer::dispatch);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        // Only the http.* proxy properties are set, so connections to https URLs do not come
        // through this server, whereas on a real network they would reach the host.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        if (handler == null) {
            hosts.remove(host);
        } else {
            hosts.put(host, handler);
        }
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestURI().getHost();
        if (host == null) {
            host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        }
        HttpHandler handler = hosts.get(host);
        try {
            if (handler == null) {
                reply(exchange, 404, new byte[0]);
            } else {
                handler.handle(exchange);
            }
        } finally {
            exchange.close();
        }
    }

    public static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;) {
            body.write(buffer, 0, n);
        }
        return body.toByteArray();
    }

    public static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }
}
