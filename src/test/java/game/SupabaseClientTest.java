/*
 * Runs SupabaseClient against a fresh RealtimeStub server on a free local port for each test, then
 * polls with eventually until the clients' otherPlayers and chatLog show what was sent. The
 * server's received list holds one "topic event ref" line per frame, and the tests use it both to
 * wait for joins and to count broadcasts. A raw WebSocket, joined by hand, injects frames the
 * client would never send. Every client made through join is closed after the test, before the
 * server stops.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import realtime.RealtimeStub;

class SupabaseClientTest {

    private RealtimeStub stub;
    private String url;
    private final List<SupabaseClient> clients = new ArrayList<>();

    @BeforeEach
    void startStub() throws Throwable {
        // Port 0 lets the system choose a free port, and start runs the server on its own thread,
        // so getPort is polled until it reports the bound port.
        stub = new RealtimeStub(0);
        stub.start();
        eventually(5000, () -> assertTrue(stub.getPort() > 0));
        url = "http://127.0.0.1:" + stub.getPort();
    }

    @AfterEach
    void stopStub() throws InterruptedException {
        clients.forEach(SupabaseClient::close);
        stub.stop(1000);
    }

    @Test
    void joiningTheDefaultGameAndFailingToConnect() throws Throwable {
        // Both a null and an empty game id are expected to land in game_default, with the join
        // sent under ref 1.
        SupabaseClient a = join(null);
        SupabaseClient b = join("");
        assertTrue(a.isOpen() && b.isOpen());
        assertTrue(stub.received.contains("realtime:game_default phx_join 1"));
        a.updateMyPosition(1, 2, 3, 0, false, true);
        eventually(5000, () -> assertTrue(b.otherPlayers.containsKey(a.myId)));

        int port;
        // Binding port 0 and closing the socket straight away yields a port with nothing
        // listening, so connect must fail and the sends below must neither throw nor log chat.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        SupabaseClient offline = new SupabaseClient("http://127.0.0.1:" + port, "test-key", "a");
        offline.connect();
        assertFalse(offline.isOpen());
        offline.updateMyPosition(1, 2, 3, 0, false, true);
        offline.sendChatMessage("hi");
        assertTrue(offline.chatLog.isEmpty());
    }

    @Test
    void heartbeatsKeepTheSocketAlive() throws Throwable {
        join("a");
        // Waits up to 17 s for a heartbeat frame on the phoenix topic while the client sits idle
        // after joining.
        eventually(17000, () -> assertTrue(stub.received.stream().anyMatch(l -> l.startsWith("phoenix heartbeat "))));
    }

    @Test
    void positionReachesOnlyOtherPlayersOfTheSameGame() throws Throwable {
        SupabaseClient a = join("a");
        SupabaseClient b = join("a");
        // c is in game b, so it must hear nothing from a, and a must not list itself.
        SupabaseClient c = join("b");
        a.updateMyPosition(1, 2, 3, 0.5f, true, false);
        eventually(5000, () -> {
            SupabaseClient.PlayerState p = b.otherPlayers.get(a.myId);
            assertEquals(a.username, p.username);
            assertEquals(List.of(1f, 2f, 3f, 0.5f), List.of(p.x, p.y, p.z, p.rotY));
            assertTrue(p.isMoving);
            assertFalse(p.isGrounded);
        });
        assertTrue(a.otherPlayers.isEmpty());
        assertTrue(c.otherPlayers.isEmpty());

        // Positions sent while another thread's sends are still going out all reach the server.
        Thread chat = new Thread(() -> {
            for (int i = 0; i < 200; i++)
                a.sendChatMessage("hi");
        });
        chat.start();
        for (int i = 0; i < 200; i++)
            a.updateMyPosition(i, 0, 0, 0, true, true);
        chat.join();
        // The 1 earlier position, 200 positions and 200 chats, all from a, make 401 broadcast
        // lines on game_a, and any frame lost while the two threads send at once leaves the count
        // short.
        eventually(5000, () -> assertEquals(401, stub.received.stream().filter(l -> l.startsWith("realtime:game_a broadcast ")).count()));
    }

    @Test
    void chatIsLoggedBySenderAndReceivers() throws Throwable {
        SupabaseClient a = join("a");
        SupabaseClient b = join("a");
        // A blank message is expected to be dropped, so only hi shows in both logs, including the
        // sender's own.
        a.sendChatMessage("  ");
        a.sendChatMessage("hi");
        eventually(5000, () -> {
            assertEquals(List.of(a.username + ": hi"), lines(b.chatLog));
            assertEquals("hi", b.otherPlayers.get(a.myId).lastChat);
        });
        assertEquals(List.of(a.username + ": hi"), lines(a.chatLog));

        // The log takes incoming chat while its own game thread sends chat and reads the log.
        for (int i = 0; i < 200; i++) {
            a.sendChatMessage("again");
            b.sendChatMessage("back");
            lines(b.chatLog);
        }
        // The log holds hi (1), 200 again from a and 200 back that b logs for itself, so 401
        // entries.
        eventually(5000, () -> assertEquals(401, b.chatLog.size()));
    }

    @Test
    void leavingClosesTheClient() throws Throwable {
        SupabaseClient a = join("a");
        a.close();
        assertFalse(a.isOpen());
        a.sendChatMessage("hi");
        assertTrue(a.chatLog.isEmpty());
    }

    @Test
    void incomingPositionsFillGaps() throws Throwable {
        SupabaseClient b = join("rules");
        WebSocket raw = rawSocket("realtime:game_rules");
        // A frame that carries b's own id must not add b to its own otherPlayers.
        broadcast(raw, "pos", new JSONObject().put("id", b.myId).put("x", 9));
        broadcast(raw, "pos", new JSONObject().put("id", "p1").put("x", 4).put("isMoving", true).put("isGrounded", false));
        // This frame has only y, so x keeps 4, while the missing flags fall back to isMoving false
        // and isGrounded true instead of keeping the first frame's values.
        broadcast(raw, "pos", new JSONObject().put("id", "p1").put("y", 5));
        eventually(5000, () -> {
            SupabaseClient.PlayerState p = b.otherPlayers.get("p1");
            // With no username sent, the name is expected to be Player_ followed by the id.
            assertEquals("Player_p1", p.username);
            assertEquals(List.of(4f, 5f), List.of(p.x, p.y));
            assertFalse(p.isMoving);
            assertTrue(p.isGrounded);
        });
        assertEquals(Set.of("p1"), b.otherPlayers.keySet());
    }

    @Test
    void framesThatAreNotChatOrPositionAreSkipped() throws Throwable {
        SupabaseClient b = join("rules");
        WebSocket raw = rawSocket("realtime:game_rules");
        // Goes to every open socket, so the client must survive text that is not JSON.
        stub.broadcast("not json");
        JSONObject reply = new JSONObject().put("status", "ok").put("event", "pos").put("payload", new JSONObject().put("id", "p2"));
        // A phx_reply whose payload looks like a pos event must not create player p2.
        stub.broadcast(new JSONObject().put("topic", "realtime:game_rules").put("event", "phx_reply").put("payload", reply).toString());
        // Chat with empty text is not logged, so only the Ann line reaches the log, yet a chat
        // frame alone is enough to put p3 into otherPlayers.
        broadcast(raw, "chat", new JSONObject().put("id", "p3").put("text", ""));
        broadcast(raw, "chat", new JSONObject().put("id", "p3").put("username", "Ann").put("text", "hey"));
        eventually(5000, () -> assertEquals(List.of("Ann: hey"), lines(b.chatLog)));
        assertEquals(Set.of("p3"), b.otherPlayers.keySet());
    }

    // Connects a client and waits until the stub has taken its join.
    private SupabaseClient join(String gameId) throws Throwable {
        SupabaseClient client = new SupabaseClient(url, "test-key", gameId);
        // Counted before connect, so the wait below sees this client's join and not an earlier
        // one; the server records a join only once it is in force.
        long joins = joinCount();
        client.connect();
        clients.add(client);
        eventually(5000, () -> assertTrue(joinCount() > joins));
        return client;
    }

    // A plain socket of the test's own, joined to the topic, to send frames the client would not.
    private WebSocket rawSocket(String topic) throws Throwable {
        WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create(url.replace("http://", "ws://") + "/realtime/v1/websocket?apikey=test-key&vsn=1.0.0"),
                        new WebSocket.Listener() {
                        })
                .join();
        long joins = joinCount();
        // Joined without broadcast.self, so this socket gets none of its own broadcasts back.
        ws.sendText(new JSONObject().put("topic", topic).put("event", "phx_join").put("payload", new JSONObject()).put("ref", "1").toString(), true).join();
        eventually(5000, () -> assertTrue(joinCount() > joins));
        return ws;
    }

    private static void broadcast(WebSocket ws, String subEvent, JSONObject data) {
        JSONObject payload = new JSONObject().put("type", "broadcast").put("event", subEvent).put("payload", data);
        // The topic is fixed to realtime:game_rules, so this helper only serves tests whose
        // clients join game rules.
        ws.sendText(new JSONObject().put("topic", "realtime:game_rules").put("event", "broadcast").put("payload", payload).put("ref", "2").toString(), true).join();
    }

    private long joinCount() {
        return stub.received.stream().filter(l -> l.contains(" phx_join ")).count();
    }

    private static List<String> lines(List<SupabaseClient.ChatMessage> chatLog) {
        return chatLog.stream().map(m -> m.sender + ": " + m.text).toList();
    }

    // Retries the assertions until they pass or the time runs out.
    private static void eventually(long millis, Executable assertions) throws Throwable {
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            try {
                assertions.execute();
                return;
            } catch (AssertionError | RuntimeException e) {
                // Once the deadline has passed, the latest failure is rethrown; until then it
                // retries every 20 ms.
                if (System.currentTimeMillis() > deadline)
                    throw e;
                Thread.sleep(20);
            }
        }
    }
}
