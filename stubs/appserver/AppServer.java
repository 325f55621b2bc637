// Stand-in for the app's server: a loopback HTTP server that keeps every request it is sent and
// answers each path with the status and body set for it (200 and "{}" unless told otherwise). The
// app reaches it through its own setting, the "jarvis_api" preferences' "base".
package appserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AppServer implements AutoCloseable {
    /** One request as the server saw it. */
    public static final class Request {
        public final String path, authorization, body;

        Request(String path, String authorization, String body) {
            this.path = path;
            this.authorization = authorization;
            this.body = body;
        }
    }

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    private final HttpServer server;

    public AppServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(new Request(path, exchange.getRequestHeaders().getFirst("Authorization"), body));
            Object[] answer = answers.getOrDefault(path, new Object[]{200, "{}"});
            byte[] out = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders((Integer) answer[0], out.length);
            try (OutputStream stream = exchange.getResponseBody()) {
                stream.write(out);
            }
        });
        server.start();
    }

    /** The base URL to store as the app's API base. */
    public String base() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    /** Sets how the server answers a path from now on. */
    public void answer(String path, int status, String body) {
        answers.put(path, new Object[]{status, body});
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
