package game;

import java.util.Map;

// The game's part in short: join a game, move for about 5 seconds, say one line, list who else is there.
// Arguments: url key gameId chatText, e.g. http://127.0.0.1:4000 anon-key lobby hello
public class MultiplayerExample {

    public static void main(String[] args) throws InterruptedException {
        SupabaseClient client = new SupabaseClient(args[0], args[1], args[2]);
        client.connect();
        if (!client.isOpen()) {
            System.out.println("[MULTIPLAYER] Not connected to " + args[0]);
            return;
        }
        System.out.println("[MULTIPLAYER] Playing as " + client.username + " (" + client.myId + ")");

        for (int frame = 0; frame < 50; frame++) {
            float t = frame / 10f;
            client.updateMyPosition((float) Math.cos(t), 0, (float) Math.sin(t), t, true, true);
            if (frame == 25)
                client.sendChatMessage(args[3]);
            Thread.sleep(100);
        }

        for (Map.Entry<String, SupabaseClient.PlayerState> entry : client.otherPlayers.entrySet()) {
            SupabaseClient.PlayerState p = entry.getValue();
            System.out.println("[MULTIPLAYER] Player " + p.username + " at " + p.x + ", " + p.y + ", " + p.z
                    + " rotY " + p.rotY + " moving " + p.isMoving + " grounded " + p.isGrounded
                    + " last chat \"" + p.lastChat + "\"");
        }
        for (SupabaseClient.ChatMessage message : client.chatLog) {
            System.out.println("[MULTIPLAYER] " + message.sender + ": " + message.text);
        }
        client.close();
    }
}
