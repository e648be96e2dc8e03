/*
 * Stand-in Hub server: answers the client library's ORS list request at /cmx/request on this
 * machine, after checking the admin user and password (HTTP basic authentication).
 * Usage: java -cp "lib/*" stubs.hub.StandInHubServer port=8080 user=admin password=admin ors=ORS1,ORS2
 *        (an empty ors= answers an empty list)
 */
package stubs.hub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class StandInHubServer {

    public static void main(String[] args) throws IOException {
        Map<String, String> settings = new HashMap<>(Map.of("port", "8080", "user", "admin", "password", "admin", "ors", "ORS1"));
        for (String arg : args) {
            settings.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        }
        start(Integer.parseInt(settings.get("port")), settings.get("user"), settings.get("password"), settings.get("ors"));
        System.out.println("Stand-in Hub server listening on localhost:" + settings.get("port"));
    }

    public static HttpServer start(int port, String user, String password, String orsIds) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server.createContext("/cmx/request", exchange -> {
            boolean allowed = expected.equals(exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] body = (allowed ? String.join("\n", orsIds.split(",")) : "SIP-10318: Invalid user name or password")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(allowed ? 200 : 401, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
