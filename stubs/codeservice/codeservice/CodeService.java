// Stand-in for the maker's WebSocket code service, on 127.0.0.1, following the protocol in the
// README. Start: CodeService PORT TOKEN; then type "CHANNEL TOPIC DATA" or "CHANNEL code" lines.
package codeservice;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class CodeService extends WebSocketServer {

    private static final String LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private final String token;
    private final SecureRandom random = new SecureRandom();
    public final CountDownLatch started = new CountDownLatch(1);

    /** What a client said in its join. */
    public static class Client {
        public final String channel, clientId, type;
        public final Set<String> topics = new HashSet<>();

        Client(String channel, String clientId, String type) {
            this.channel = channel;
            this.clientId = clientId;
            this.type = type;
        }
    }

    public CodeService(int port, String token) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.token = token;
        setReuseAddr(true);
    }

    public static void main(String[] args) throws Exception {
        CodeService service = new CodeService(Integer.parseInt(args[0]), args[1]);
        service.start();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            service.command(line.trim());
        }
        service.stop();
    }

    /** "CHANNEL TOPIC DATA" sends DATA to the channel's subscribers of TOPIC; "CHANNEL code" sends fresh codes. */
    public void command(String line) {
        String[] parts = line.split("\\s+", 3);
        if (parts.length == 2 && parts[1].equals("code")) {
            for (WebSocket conn : getConnections()) {
                Client client = conn.getAttachment();
                if (client != null && client.channel.equals(parts[0]) && client.type.equals("app")) {
                    sendCode(conn);
                }
            }
        } else if (parts.length == 3) {
            for (WebSocket conn : getConnections()) {
                Client client = conn.getAttachment();
                if (client != null && client.channel.equals(parts[0]) && client.topics.contains(parts[1])) {
                    conn.send(message(parts[1], parts[2]));
                }
            }
        } else {
            System.out.println("usage: CHANNEL TOPIC DATA | CHANNEL code");
        }
    }

    private void sendCode(WebSocket conn) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            code.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
        }
        conn.send(message("code", code.toString()));
    }

    private static String message(String topic, String data) {
        try {
            return new JSONObject().put("topic", topic).put("data", data).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        try {
            JSONObject message = new JSONObject(text);
            String type = message.optString("type");
            if (type.equals("join")) {
                if (!token.equals(message.optString("token"))) {
                    System.out.println("refused join with a wrong token");
                    conn.close(4001, "wrong token");
                    return;
                }
                Client client = new Client(message.optString("channel"), message.optString("client_id"), message.optString("client_type"));
                conn.setAttachment(client);
                System.out.println("join " + client.channel + " " + client.clientId + " (" + client.type + ")");
                if (client.type.equals("app")) {
                    sendCode(conn);
                }
            } else if (type.equals("subscribe") && conn.getAttachment() != null) {
                Client client = conn.getAttachment();
                JSONArray topics = message.getJSONArray("topics");
                for (int i = 0; i < topics.length(); i++) {
                    client.topics.add(topics.getString(i));
                }
                System.out.println("subscribe " + client.channel + " " + client.clientId + " " + client.topics);
            }
        } catch (JSONException e) {
            System.out.println("not a JSON message: " + text);
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("error: " + ex);
    }

    @Override
    public void onStart() {
        System.out.println("code service on ws://127.0.0.1:" + getPort());
        started.countDown();
    }
}
