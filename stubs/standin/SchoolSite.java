// Stand-in for the school's web site: serves the files of a folder over HTTP on loopback, a
// folder's index.html for a path ending in "/", 404 for a missing file.
// Run: SchoolSite <port> <folder>
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class SchoolSite {
    /** Starts serving the folder on the port (0: any free one) and returns the base address. */
    public static String launch(final int port, final Path folder) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            final Path file = folder.resolve(path.substring(1) + (path.endsWith("/") ? "index.html" : ""));
            final boolean found = Files.isRegularFile(file);
            final byte[] body = found ? Files.readAllBytes(file) : "Not Found".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public static void main(final String[] args) throws IOException {
        System.out.println("School site at " + launch(Integer.parseInt(args[0]), Paths.get(args[1])));
    }
}
