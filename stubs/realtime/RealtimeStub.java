/*
 * A stand-in for the Supabase Realtime server, not the real service: a small Phoenix-protocol
 * WebSocket server on 127.0.0.1 for the tests and the example. It joins sockets to topics,
 * answers joins and heartbeats, and hands broadcasts on to the other members of a topic.
 */
package realtime;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

public class RealtimeStub extends WebSocketServer {

    // topic -> member socket -> whether it joined with broadcast.self
    private final Map<String, Map<WebSocket, Boolean>> topics = new ConcurrentHashMap<>();

    // One line for each frame received: "topic event ref".
    public final List<String> received = new CopyOnWriteArrayList<>();

    public RealtimeStub(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
    }

    public static void main(String[] args) {
        new RealtimeStub(args.length > 0 ? Integer.parseInt(args[0]) : 4000).start();
    }

    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft,
            ClientHandshake request) throws InvalidDataException {
        // Only the path is checked here, so any apikey in the query is accepted, whereas the
        // Supabase Realtime service checks the key and refuses the connection when it is not
        // valid.
        if (!request.getResourceDescriptor().startsWith("/realtime/v1/websocket?"))
            throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "Unknown path");
        return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
    }

    @Override
    public void onStart() {
        System.out.println("[MULTIPLAYER] Realtime stub listening on 127.0.0.1:" + getPort());
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JSONObject frame = new JSONObject(message);
        String topic = frame.optString("topic");
        String event = frame.optString("event");
        if ("phx_join".equals(event)) {
            boolean self = Boolean.TRUE.equals(frame.optQuery("/payload/config/broadcast/self"));
            topics.computeIfAbsent(topic, t -> new ConcurrentHashMap<>()).put(conn, self);
            reply(conn, frame);
        } else if ("heartbeat".equals(event) && "phoenix".equals(topic)) {
            reply(conn, frame);
        } else if ("broadcast".equals(event)) {
            Map<WebSocket, Boolean> members = topics.getOrDefault(topic, Map.of());
            if (members.containsKey(conn)) {
                JSONObject out = new JSONObject();
                out.put("topic", topic);
                out.put("event", "broadcast");
                out.put("payload", frame.opt("payload"));
                out.put("ref", JSONObject.NULL);
                String text = out.toString();
                members.forEach((member, self) -> {
                    if (member != conn || self)
                        member.send(text);
                });
            }
        }
        // Recorded once the frame is handled, so a join seen here is already in force.
        String line = topic + " " + event + " " + frame.opt("ref");
        received.add(line);
        System.out.println("[MULTIPLAYER] " + line);
    }

    private void reply(WebSocket conn, JSONObject frame) {
        JSONObject payload = new JSONObject();
        payload.put("status", "ok");
        payload.put("response", new JSONObject());
        JSONObject out = new JSONObject();
        out.put("topic", frame.optString("topic"));
        out.put("event", "phx_reply");
        out.put("payload", payload);
        out.put("ref", frame.opt("ref"));
        conn.send(out.toString());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        topics.values().forEach(members -> members.remove(conn));
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("[MULTIPLAYER] Stub error: " + ex.getMessage());
    }
}
