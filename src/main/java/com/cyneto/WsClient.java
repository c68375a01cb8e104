package com.cyneto;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Client of the code service on an OkHttp WebSocket, one JSON object a frame. It joins its channel
 * as soon as the socket opens and hands the "code", "photo_step" and "review_status" topics to its
 * callback, on OkHttp's thread. Events of a socket that connect has replaced are dropped; they wait
 * for connect to hand on the new socket.
 */
public class WsClient extends WebSocketListener {

    public interface ClientCallback {
        void onConnected();

        void onCodeReceived(String code);

        void onPhotoStep(String type);

        void onReviewStatus(String status);
    }

    private static final OkHttpClient HTTP = new OkHttpClient();
    private static WsClient latest;

    private final String url, channel, clientId, clientType, token;
    private volatile ClientCallback callback;
    private volatile WebSocket socket;
    // 0 connecting, 1 open, 2 closing, 3 closed
    private volatile int state = 3;

    private WsClient(String url, String channel, String clientId, String clientType, String token) {
        this.url = url;
        this.channel = channel;
        this.clientId = clientId;
        this.clientType = clientType;
        this.token = token;
    }

    /**
     * Gives back the client made earlier for the same url, channel and client id while its socket
     * is open, so that a recreated screen keeps the socket; else a new client.
     */
    public static synchronized WsClient create(String url, String channel, String clientId, String clientType, String token) {
        if (latest == null || latest.state != 1 || !latest.url.equals(url)
                || !latest.channel.equals(channel) || !latest.clientId.equals(clientId)) {
            latest = new WsClient(url, channel, clientId, clientType, token);
        }
        return latest;
    }

    /**
     * Later messages go to this callback. A socket is opened when reconnect is true or none is open.
     */
    public synchronized void connect(ClientCallback callback, boolean reconnect) {
        this.callback = callback;
        if (reconnect || state != 1) {
            if (socket != null) {
                socket.close(1000, null);
            }
            state = 0;
            socket = HTTP.newWebSocket(new Request.Builder().url(url).build(), this);
        }
    }

    public void subscribe(String[] topics) {
        send("type", "subscribe", "topics", new JSONArray(Arrays.asList(topics)));
    }

    public synchronized void disconnect() {
        if (socket != null && state < 2) {
            state = 2;
            socket.close(1000, null);
        }
    }

    public int getState() {
        return state;
    }

    private void send(Object... pairs) {
        JSONObject message = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                message.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        socket.send(message.toString());
    }

    @Override
    public synchronized void onOpen(WebSocket webSocket, Response response) {
        if (webSocket != socket) return;
        state = 1;
        send("type", "join", "channel", channel, "client_id", clientId, "client_type", clientType, "token", token);
        callback.onConnected();
    }

    @Override
    public synchronized void onMessage(WebSocket webSocket, String text) {
        if (webSocket != socket) return;
        try {
            JSONObject message = new JSONObject(text);
            String data = message.optString("data");
            switch (message.optString("topic")) {
                case "code":
                    callback.onCodeReceived(data);
                    break;
                case "photo_step":
                    callback.onPhotoStep(data);
                    break;
                case "review_status":
                    callback.onReviewStatus(data);
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            Log.w("WsClient", "Not a JSON message: " + text);
        }
    }

    @Override
    public synchronized void onClosing(WebSocket webSocket, int code, String reason) {
        if (webSocket != socket) return;
        state = 2;
        webSocket.close(1000, null);
    }

    @Override
    public synchronized void onClosed(WebSocket webSocket, int code, String reason) {
        if (webSocket == socket) state = 3;
    }

    @Override
    public synchronized void onFailure(WebSocket webSocket, Throwable t, Response response) {
        if (webSocket == socket) state = 3;
    }
}
