/*
 * Stand-in for the pattern-list and upload servers that LogUtil talks to, which can't be had
 * here, on the JDK's built-in HTTP server on a free local port. GET /deepunlock/testpatterns.txt
 * serves stubs/host/testpatterns.txt; POST /deepunlock/logfile/<uuid> keeps the JSON body in
 * uploads and answers 200 with a JSON object holding "message". Set the system property
 * deepunlock.server to address() to point the app at it.
 */
package be.evvono.deepunlock;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PatternServer {

    public final List<String> uploads = new CopyOnWriteArrayList<String>();
    private final HttpServer server;

    public PatternServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/deepunlock/testpatterns.txt", exchange ->
                reply(exchange, Files.readAllBytes(Paths.get("stubs/host/testpatterns.txt"))));
        server.createContext("/deepunlock/logfile/", exchange -> {
            uploads.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply(exchange, "{\"message\":\"Log file received.\"}".getBytes(StandardCharsets.UTF_8));
        });
        server.start();
    }

    private static void reply(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public String address() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
