/*
 * Connects the game to a realtime websocket channel named after the game id. It publishes the
 * local player's position and chat as broadcast frames, and builds a map of other players and a
 * chat log from the broadcasts it receives. connect must run first: it opens the socket, joins the
 * channel and starts a 15-second heartbeat on a single-thread executor. Every outgoing frame
 * passes through send, which chains it after the previous one. The listener reassembles incoming
 * text frames and hands them to handleIncomingMessage; close stops the heartbeat and closes the
 * socket.
 */
package game;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public class SupabaseClient {

    private final String supabaseUrl;
    private final String supabaseKey;
    private final String gameId;
    /**
     * Channel topic derived from the game id, so game id "arena" gives "realtime:game_arena"; used
     * by the join and by every broadcast.
     */
    private final String topic;

    /**
     * The first eight hex characters of a random UUID; sent in every broadcast and compared on
     * receipt to drop this client's own messages.
     */
    public final String myId;

    /**
     * Latest known state of one remote player, written on the listener thread and read by the
     * game; lastUpdate and chatTime are local receive times in epoch milliseconds, not sender
     * times.
     */
    public static class PlayerState {
        public String id;
        public String username;
        public float x, y, z;
        public float rotY;
        public boolean isMoving;
        public boolean isGrounded;
        public String lastChat = "";
        public long chatTime = 0;
        public long lastUpdate = 0;

        public PlayerState(String id, String username) {
            this.id = id;
            this.username = username;
            this.lastUpdate = System.currentTimeMillis();
        }
    }

    /**
     * timestamp is the local time the entry was created, whether the message was sent here or
     * received.
     */
    public static class ChatMessage {
        public String sender;
        public String text;
        public long timestamp;

        public ChatMessage(String sender, String text) {
            this.sender = sender;
            this.text = text;
            this.timestamp = System.currentTimeMillis();
        }
    }

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private WebSocket webSocket;
    private boolean isConnected = false;
    /**
     * Counter for the ref field of outgoing frames, starting at 1 and incremented once per join,
     * heartbeat, position or chat frame.
     */
    private long msgRef = 1;
    // The socket takes one send at a time, so each send waits for the one before it.
    private CompletableFuture<?> lastSend = CompletableFuture.completedFuture(null);

    /**
     * Keyed by sender id; entries are created on the first pos or chat and never removed here, so
     * readers can use lastUpdate to judge staleness.
     */
    public final Map<String, PlayerState> otherPlayers = new ConcurrentHashMap<>();
    public final List<ChatMessage> chatLog = new CopyOnWriteArrayList<>();

    public final String username;

    public SupabaseClient(String supabaseUrl, String supabaseKey, String gameId) {
        this.supabaseUrl = supabaseUrl;
        this.supabaseKey = supabaseKey;
        // A null or empty game id falls back to "default", giving the topic
        // "realtime:game_default".
        this.gameId = (gameId == null || gameId.isEmpty()) ? "default" : gameId;
        this.topic = "realtime:game_" + this.gameId;
        this.myId = UUID.randomUUID().toString().substring(0, 8);
        // Drawn from a separate UUID, so the display name is unrelated to myId.
        this.username = "Player_" + UUID.randomUUID().toString().substring(0, 6);
    }

    public void connect() {
        try {
            String wsUrl = supabaseUrl.replace("https://", "wss://").replace("http://", "ws://")
                    + "/realtime/v1/websocket?apikey=" + supabaseKey + "&vsn=1.0.0";

            HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
            CompletableFuture<WebSocket> wsFuture = client.newWebSocketBuilder()
                    .header("User-Agent", "Mozilla/5.0")
                    .header("apikey", supabaseKey)
                    .header("Authorization", "Bearer " + supabaseKey)
                    .buildAsync(URI.create(wsUrl), new WebSocketListener());

            try {
                // Blocks the caller for at most five seconds; a timeout reaches the outer catch,
                // so isConnected stays false and no join or heartbeat happens.
                webSocket = wsFuture.get(5, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                // A socket that opens after the wait is aborted, as nothing would use or close it.
                wsFuture.thenAccept(WebSocket::abort);
                throw e;
            }
            // Must be set before joinChannel, whose guard would otherwise return without sending.
            isConnected = true;

            joinChannel();
            // An exception escaping a scheduled task would cancel its later runs, which is why
            // sendHeartbeat catches everything itself.
            executor.scheduleAtFixedRate(this::sendHeartbeat, 15, 15, TimeUnit.SECONDS);
        } catch (Exception e) {
            // Every failure is only logged, so callers learn of it through isOpen returning false.
            System.err.println("[MULTIPLAYER] Connection failed: " + e.getMessage());
        }
    }

    /**
     * Joins the topic with broadcast ack and self set to false, the channel config under which the
     * server neither acknowledges this client's broadcasts nor sends them back to it.
     */
    private void joinChannel() {
        if (webSocket == null || !isConnected)
            return;
        JSONObject joinMsg = new JSONObject();
        joinMsg.put("topic", topic);
        joinMsg.put("event", "phx_join");
        JSONObject config = new JSONObject();
        JSONObject broadcast = new JSONObject();
        broadcast.put("ack", false);
        broadcast.put("self", false);
        config.put("broadcast", broadcast);
        JSONObject payload = new JSONObject();
        payload.put("config", config);
        joinMsg.put("payload", payload);
        joinMsg.put("ref", String.valueOf(msgRef++));
        send(joinMsg.toString());
    }

    /**
     * Runs on the executor thread and does nothing once isConnected is cleared, for example after
     * the server closes the socket.
     */
    private void sendHeartbeat() {
        if (webSocket == null || !isConnected)
            return;
        try {
            JSONObject hb = new JSONObject();
            hb.put("topic", "phoenix");
            hb.put("event", "heartbeat");
            hb.put("payload", new JSONObject());
            hb.put("ref", String.valueOf(msgRef++));
            send(hb.toString());
        } catch (Exception ignored) {
        }
    }

    /**
     * Synchronized so concurrent callers extend the chain one at a time. handle turns a failed
     * earlier send into null, so one failure does not cancel every later frame. Without the chain,
     * a second sendText while one is still pending would fail with IllegalStateException.
     */
    private synchronized void send(String text) {
        WebSocket socket = webSocket;
        lastSend = lastSend.handle((result, error) -> null).thenCompose(done -> socket.sendText(text, true));
    }

    /**
     * Called from the game loop and skipped silently until connected. The fields are nested as
     * payload.payload under sub-event "pos", the shape handleIncomingMessage unpacks.
     */
    public void updateMyPosition(float x, float y, float z, float rotY, boolean isMoving, boolean isGrounded) {
        if (webSocket == null || !isConnected)
            return;

        try {
            JSONObject payloadData = new JSONObject();
            payloadData.put("id", myId);
            payloadData.put("username", username);
            payloadData.put("x", x);
            payloadData.put("y", y);
            payloadData.put("z", z);
            payloadData.put("rotY", rotY);
            payloadData.put("isMoving", isMoving);
            payloadData.put("isGrounded", isGrounded);

            JSONObject broadcastPayload = new JSONObject();
            broadcastPayload.put("type", "broadcast");
            broadcastPayload.put("event", "pos");
            broadcastPayload.put("payload", payloadData);

            JSONObject msg = new JSONObject();
            msg.put("topic", topic);
            msg.put("event", "broadcast");
            msg.put("payload", broadcastPayload);
            msg.put("ref", String.valueOf(msgRef++));

            send(msg.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null or blank text is dropped. The local log entry is added only after send has been queued,
     * so an exception while building the frame adds nothing.
     */
    public void sendChatMessage(String text) {
        if (webSocket == null || !isConnected || text == null || text.trim().isEmpty())
            return;

        try {
            JSONObject payloadData = new JSONObject();
            payloadData.put("id", myId);
            payloadData.put("username", username);
            payloadData.put("text", text);

            JSONObject broadcastPayload = new JSONObject();
            broadcastPayload.put("type", "broadcast");
            broadcastPayload.put("event", "chat");
            broadcastPayload.put("payload", payloadData);

            JSONObject msg = new JSONObject();
            msg.put("topic", topic);
            msg.put("event", "broadcast");
            msg.put("payload", broadcastPayload);
            msg.put("ref", String.valueOf(msgRef++));

            send(msg.toString());

            // Также добавим себе в лог
            chatLog.add(new ChatMessage(username, text));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only from a successful connect until close or the server's close callback clears the
     * flag.
     */
    public boolean isOpen() {
        return isConnected && webSocket != null;
    }

    /**
     * shutdownNow stops the heartbeat first; sendClose is asynchronous, so the socket may still be
     * closing when this returns.
     */
    public void close() {
        isConnected = false;
        executor.shutdownNow();
        if (webSocket != null) {
            webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "Closing");
        }
    }

    private class WebSocketListener implements WebSocket.Listener {
        /**
         * Collects the fragments of one text message; the listener receives one message at a time,
         * so a single buffer is enough.
         */
        private final StringBuilder messageBuffer = new StringBuilder();

        @Override
        public void onOpen(WebSocket webSocket) {
            System.out.println("[MULTIPLAYER] Connected to Supabase Realtime");
            // The default implementation requests the first incoming message.
            WebSocket.Listener.super.onOpen(webSocket);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            messageBuffer.append(data);
            if (last) {
                String fullMessage = messageBuffer.toString();
                messageBuffer.setLength(0);
                handleIncomingMessage(fullMessage);
            }
            // The default onText requests the next message; without it, no further frames would be
            // delivered.
            return WebSocket.Listener.super.onText(webSocket, data, last);
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            System.err.println("[MULTIPLAYER] Socket error: " + error.getMessage());
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            // Stops all later sends and heartbeats through their guards; returning null tells the
            // socket the close is handled at once.
            isConnected = false;
            return null;
        }
    }

    /**
     * Accepts only broadcast frames shaped as payload.event with payload.payload; replies and
     * heartbeat acks have other events and are dropped. For example, {event:"broadcast",
     * payload:{event:"pos", payload:{id:"a1b2c3d4", x:1.5}}} updates player a1b2c3d4 and sets x to
     * 1.5.
     */
    private void handleIncomingMessage(String text) {
        try {
            JSONObject json = new JSONObject(text);
            String event = json.optString("event");

            if (!"broadcast".equals(event))
                return;

            JSONObject outerPayload = json.optJSONObject("payload");
            if (outerPayload == null)
                return;

            String subEvent = outerPayload.optString("event");
            JSONObject data = outerPayload.optJSONObject("payload");
            if (data == null)
                return;

            String senderId = data.optString("id");
            // Skips frames carrying this client's own id in case the server echoes them.
            if (senderId == null || senderId.equals(myId))
                return;

            // A sender without a username shows as "Player_" plus its id.
            String senderName = data.optString("username", "Player_" + senderId);

            if ("pos".equals(subEvent)) {
                PlayerState state = otherPlayers.computeIfAbsent(senderId, id -> new PlayerState(id, senderName));
                state.username = senderName;
                // Missing coordinates keep their previous values, while missing flags reset to not
                // moving and grounded.
                state.x = (float) data.optDouble("x", state.x);
                state.y = (float) data.optDouble("y", state.y);
                state.z = (float) data.optDouble("z", state.z);
                state.rotY = (float) data.optDouble("rotY", state.rotY);
                state.isMoving = data.optBoolean("isMoving", false);
                state.isGrounded = data.optBoolean("isGrounded", true);
                state.lastUpdate = System.currentTimeMillis();
            } else if ("chat".equals(subEvent)) {
                String chatText = data.optString("text");
                if (chatText != null && !chatText.isEmpty()) {
                    // A chat from a player not seen before creates an entry at position zero until
                    // that player's first pos frame arrives.
                    PlayerState state = otherPlayers.computeIfAbsent(senderId, id -> new PlayerState(id, senderName));
                    state.username = senderName;
                    state.lastChat = chatText;
                    state.chatTime = System.currentTimeMillis();

                    chatLog.add(new ChatMessage(senderName, chatText));
                }
            }

        } catch (Exception e) {
            // ignore parsing errors
        }
    }
}
