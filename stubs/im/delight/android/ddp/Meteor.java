// Stand-in for the Meteor DDP client library, which no registry here serves: a small DDP client
// over OkHttp's WebSocket with only what the app calls. Listeners run on the main thread.
package im.delight.android.ddp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class Meteor {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final String serverUri;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final Map<String, ResultListener> waiting = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger();
    private WebSocket socket;

    public Meteor(final Context context, final String serverUri) {
        this.serverUri = serverUri;
    }

    public void connect() {
        socket = new OkHttpClient().newWebSocket(new Request.Builder().url(serverUri).build(), new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                try {
                    receive(webSocket, MAPPER.readTree(text));
                } catch (Exception e) {
                    failAll("invalid-message", e.toString());
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(code, reason);
                failAll("connection-closed", code + " " + reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                failAll("connection-failed", String.valueOf(t));
            }
        });
        // OkHttp queues messages until the socket is open, so calls may follow at once.
        socket.send("{\"msg\":\"connect\",\"version\":\"1\",\"support\":[\"1\"]}");
    }

    /** Closes the connection; calls still waiting get no answer. */
    public void disconnect() {
        waiting.clear();
        if (socket != null) {
            socket.close(1000, null);
        }
    }

    public void call(final String methodName, final Object[] params, final ResultListener listener) {
        final String id = String.valueOf(nextId.incrementAndGet());
        final ObjectNode message = MAPPER.createObjectNode().put("msg", "method").put("method", methodName).put("id", id);
        message.set("params", MAPPER.valueToTree(params));
        waiting.put(id, listener);
        if (socket == null || !socket.send(message.toString())) {
            fail(id, "connection-failed", "not connected", null);
        }
    }

    private void receive(final WebSocket webSocket, final JsonNode message) {
        final String type = message.path("msg").asText();
        if (type.equals("ping")) {
            webSocket.send("{\"msg\":\"pong\"}");
        } else if (type.equals("result")) {
            final String id = message.path("id").asText();
            final JsonNode error = message.get("error");
            if (error != null) {
                fail(id, error.path("error").asText(), error.path("reason").asText(null), error.has("details") ? error.get("details").toString() : null);
            } else {
                final JsonNode result = message.get("result");
                answer(id, listener -> listener.onSuccess(result == null ? null : result.toString()));
            }
        }
    }

    private void fail(final String id, final String error, final String reason, final String details) {
        answer(id, listener -> listener.onError(error, reason, details));
    }

    /** Hands the answer of call id to its listener, once, on the main thread. */
    private void answer(final String id, final Consumer<ResultListener> answer) {
        final ResultListener listener = waiting.remove(id);
        if (listener != null) {
            mainThread.post(() -> answer.accept(listener));
        }
    }

    private void failAll(final String error, final String reason) {
        for (final String id : waiting.keySet()) {
            fail(id, error, reason, null);
        }
    }
}
