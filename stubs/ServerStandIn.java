// Stand-in for the app's two servers (server.example and notices.example), which are not here: a plain
// HTTP server on 127.0.0.1 that the app reaches as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1
// -Dhttp.proxyPort=<port>), so the request line carries the absolute URL and no URL in the code changes.
// deprecation.json and request.json come from files of those names in the data folder (404 when absent);
// getFP.php issues a new random 8-character id, verifyFP.php answers "success" for an issued one;
// vote.php and any other path with a query append the request line to requests.log in the data folder
// and answer "success". Run: java stubs/ServerStandIn.java <port> <data folder>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ServerStandIn {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Server stand-in on 127.0.0.1:" + server.getAddress().getPort() + ", data folder " + args[1]);
    }

    public static HttpServer start(int port, File dataFolder) throws IOException {
        Set<String> issued = ConcurrentHashMap.newKeySet();
        SecureRandom random = new SecureRandom();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath(), query = exchange.getRequestURI().getQuery();
            String name = path.substring(path.lastIndexOf('/') + 1);
            File file = new File(dataFolder, name);
            if (name.equals("deprecation.json") || name.equals("request.json")) {
                if (file.isFile())
                    answer(exchange, 200, "application/json", Files.readAllBytes(file.toPath()));
                else
                    answer(exchange, 404, "text/plain", "not found".getBytes());
            } else if (name.equals("getFP.php")) {
                String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
                StringBuilder id = new StringBuilder();
                while (id.length() < 8)
                    id.append(chars.charAt(random.nextInt(chars.length())));
                issued.add(id.toString());
                answer(exchange, 200, "text/plain", id.toString().getBytes());
            } else if (name.equals("verifyFP.php")) {
                String id = param(query, "id");
                answer(exchange, 200, "text/plain", (id != null && issued.contains(id) ? "success" : "unknown id").getBytes());
            } else if (query != null) {
                String line = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getProtocol() + "\n";
                synchronized (ServerStandIn.class) {
                    Files.write(new File(dataFolder, "requests.log").toPath(), line.getBytes(StandardCharsets.UTF_8),
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                answer(exchange, 200, "text/plain", "success".getBytes());
            } else {
                answer(exchange, 404, "text/plain", "not found".getBytes());
            }
        });
        server.start();
        return server;
    }

    private static String param(String query, String key) {
        if (query != null)
            for (String pair : query.split("&"))
                if (pair.startsWith(key + "="))
                    return pair.substring(key.length() + 1);
        return null;
    }

    private static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
