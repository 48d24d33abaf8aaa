// Stand-in for the school's plan server: a DDP server on a WebSocket that answers getPlan(day,
// username, password) from a properties file (format in README.md), read anew for every call.
// Run: PlanServer <port> <data file>
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class PlanServer extends WebSocketServer {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final Path data;
    private final CountDownLatch started = new CountDownLatch(1);

    public PlanServer(final int port, final Path data) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.data = data;
        setReuseAddr(true);
    }

    /** Starts a server on the port (0: any free one) and returns once it listens. */
    public static PlanServer launch(final int port, final Path data) throws InterruptedException {
        final PlanServer server = new PlanServer(port, data);
        server.start();
        server.started.await();
        return server;
    }

    public String url() {
        return "ws://127.0.0.1:" + getPort() + "/websocket";
    }

    @Override
    public void onMessage(final WebSocket conn, final String text) {
        try {
            final JsonNode message = MAPPER.readTree(text);
            final String type = message.path("msg").asText();
            if (type.equals("connect")) {
                conn.send("{\"msg\":\"connected\",\"session\":\"" + System.nanoTime() + "\"}");
            } else if (type.equals("ping")) {
                conn.send("{\"msg\":\"pong\"}");
            } else if (type.equals("method")) {
                final ObjectNode answer = MAPPER.createObjectNode().put("msg", "result").put("id", message.path("id").asText());
                final JsonNode params = message.path("params");
                try {
                    if (!message.path("method").asText().equals("getPlan")) {
                        throw new PlanException("404", "Method not found");
                    }
                    answer.put("result", getPlan(params.path(0).asText(), params.path(1).asText(), params.path(2).asText()));
                } catch (PlanException e) {
                    answer.putObject("error").put("error", e.error).put("reason", e.getMessage());
                }
                conn.send(answer.toString());
            }
        } catch (IOException e) {
            conn.close(1003, e.getMessage());
        }
    }

    private String getPlan(final String day, final String username, final String password) throws IOException, PlanException {
        final Properties users = new Properties();
        try (Reader reader = Files.newBufferedReader(data, StandardCharsets.UTF_8)) {
            users.load(reader);
        }
        // user.<name>=<password>,<class>
        final String[] user = users.getProperty("user." + username, "").split(",", 2);
        if (!user[0].equals(password) || password.isEmpty()) {
            throw new PlanException("not-authorized", "Benutzername oder Passwort falsch");
        }
        if (user.length < 2 || user[1].trim().isEmpty()) {
            throw new PlanException("no-class", "Keine Klasse zugeordnet");
        }
        final String plan = users.getProperty("plan." + user[1].trim() + "." + day);
        if (plan == null) {
            throw new PlanException("no-plan", "Kein Plan für " + day);
        }
        return plan;
    }

    private static class PlanException extends Exception {
        final String error;

        PlanException(final String error, final String reason) {
            super(reason);
            this.error = error;
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(final WebSocket conn, final ClientHandshake handshake) {
    }

    @Override
    public void onClose(final WebSocket conn, final int code, final String reason, final boolean remote) {
    }

    @Override
    public void onError(final WebSocket conn, final Exception e) {
        e.printStackTrace();
        started.countDown();
    }

    public static void main(final String[] args) throws Exception {
        System.out.println("Plan server at " + launch(Integer.parseInt(args[0]), Paths.get(args[1])).url());
    }
}
