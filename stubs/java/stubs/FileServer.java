/*
 * Serves the regular files of one folder over HTTP from a loopback port chosen when the server
 * binds, and url() returns that port's address.
 */
package stubs;

/*
 * Stand-in for the downloads site (its README.md and the APK files it names), which can't be reached
 * here: an HTTP server on loopback serving the files of one folder, each with its length; anything
 * else answers 404.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class FileServer {

    private final HttpServer server;
    private final Path folder;

    public FileServer(Path folder) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address of the folder, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (file.startsWith(folder) && Files.isRegularFile(file)) {
            TmdbServer.send(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
        } else {
            TmdbServer.send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }
}
