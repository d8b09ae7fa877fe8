/*
 * Drives a second participant straight through the backend's REST and WebSocket endpoints. The
 * constructor must finish first: it identifies the user to get an id and a user token, then opens
 * the comms socket with that token. Once that is done, call, join and createAndJoin send requests
 * as this participant. Messages arrive on OkHttp's socket thread into received, and awaitMessage
 * and find read them from the test thread.
 */
package com.calvofen.testing;

import com.calvofen.backend.Backend;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * A second participant, in its own session against the same backend stand-in, driven by plain
 * HTTP and WebSocket calls (one process holds one SDK). It keeps the socket messages it receives.
 */
public final class Peer {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final MediaType TYPE = MediaType.get("application/json");

    public final String id;
    public final String externalId;
    /**
     * Written by the socket listener and iterated by find on another thread; a copy-on-write list
     * lets both happen at once.
     */
    public final List<Map<String, Object>> received = new CopyOnWriteArrayList<>();

    private final OkHttpClient http = new OkHttpClient();
    private final String url;
    private final String accessToken;
    /**
     * Null until identify answers.
     */
    private final String userToken;
    private final WebSocket socket;

    /** Identifies the participant and opens its comms socket. */
    public Peer(Backend backend, String key, String name, String externalId) throws IOException {
        this.url = backend.url();
        this.externalId = externalId;
        this.accessToken = backend.accessToken(key);
        Map<String, Object> user = new HashMap<>();
        user.put("name", name);
        user.put("externalId", externalId);
        // userToken is still null during this call, so the identify request goes out with the
        // access token only and no X-Token header.
        Map<String, Object> identity = call("POST", "v2/users/identify", user);
        this.id = (String) identity.get("id");
        this.userToken = (String) identity.get("jwtUserToken");
        CountDownLatch open = new CountDownLatch(1);
        // The socket authenticates with the user token as a query parameter.
        socket = http.newWebSocket(new Request.Builder().url(backend.socketUrl() + "?Token=" + userToken).build(),
                new WebSocketListener() {
                    @Override
                    public void onOpen(WebSocket webSocket, Response response) {
                        open.countDown();
                    }

                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        // A message that is not JSON is dropped, so find never sees it.
                        try {
                            received.add(read(text));
                        } catch (IOException ignored) {
                        }
                    }
                });
        try {
            // Waits at most 5 seconds for onOpen; the constructor then returns whether or not the
            // socket has opened.
            open.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // An interrupt is turned into an IOException so the constructor declares one checked
            // exception.
            throw new IOException(e);
        }
    }

    /** Creates a conference with this alias and joins it; returns the conference id. */
    public String createAndJoin(String alias) throws IOException {
        String conferenceId = (String) call("POST", "v1/conferences/create", map("alias", alias)).get("conferenceId");
        join(conferenceId);
        return conferenceId;
    }

    /** Joins with audio and answers the offer, so that the participant is on air. */
    @SuppressWarnings("unchecked")
    public void join(String conferenceId) throws IOException {
        // Joins as a USER with audio only.
        Map<String, Object> body = map("user", map("type", "USER"), "options", map("constraints", map("audio", true)));
        Map<String, Object> joined = call("POST", "v1/conferences/" + conferenceId + "/join", body);
        // The join answer carries the offer under "description". Its oid is echoed back with a
        // minimal SDP so the backend can pair the answer with the offer.
        Map<String, Object> offer = (Map<String, Object>) joined.get("description");
        call("POST", "v1/conferences/" + conferenceId + "/answer/" + id,
                map("type", "answer", "sdp", "v=0\r\n", "oid", offer.get("oid")));
    }

    /** A REST call as this participant; returns the JSON answer, throws on an error status. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> call(String method, String path, Object body) throws IOException {
        // A null body builds a request without one.
        Request.Builder request = new Request.Builder().url(url + path)
                .header("Authorization", "Bearer " + accessToken)
                .method(method, null == body ? null : RequestBody.create(TYPE, JSON.writeValueAsBytes(body)));
        if (null != userToken) request.header("X-Token", userToken);
        try (Response response = http.newCall(request.build()).execute()) {
            // The body is read before the status check so an error carries the backend's text.
            // try-with-resources closes the response.
            String text = response.body().string();
            if (!response.isSuccessful()) throw new IOException(response.code() + " " + text);
            // An empty body, or JSON that is not an object, gives an empty map rather than null.
            Object value = text.isEmpty() ? null : JSON.readValue(text, Object.class);
            return value instanceof Map ? (Map<String, Object>) value : new HashMap<>();
        }
    }

    /** Waits (running the main looper) for a socket message of this type, with these fields when given. */
    public Map<String, Object> awaitMessage(String type, Object... fields) throws InterruptedException {
        // waitFor polls for up to 10 seconds and fails the test on timeout. Messages are never
        // removed, so the second find returns a match.
        SdkTestCase.waitFor(() -> null != find(type, fields));
        return find(type, fields);
    }

    /**
     * Returns the first message, in arrival order, holding every given key/value pair plus the
     * type. A "type" in fields is overridden by the type argument. Values compare with equals
     * against what Jackson parsed, so a small JSON number must be given as an Integer.
     */
    public Map<String, Object> find(String type, Object... fields) {
        for (Map<String, Object> message : received) {
            Map<String, Object> expected = map(fields);
            expected.put("type", type);
            if (message.entrySet().containsAll(expected.entrySet())) return message;
        }
        return null;
    }

    public void close() {
        // 1000 is the WebSocket normal-closure code.
        socket.close(1000, null);
    }

    public static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> values = new HashMap<>();
        // Takes keys and values in pairs; a trailing key without a value is ignored, and a key
        // that is not a String throws ClassCastException.
        for (int i = 0; i + 1 < keyValues.length; i += 2) values.put((String) keyValues[i], keyValues[i + 1]);
        return values;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> read(String text) throws IOException {
        return JSON.readValue(text, Map.class);
    }
}
