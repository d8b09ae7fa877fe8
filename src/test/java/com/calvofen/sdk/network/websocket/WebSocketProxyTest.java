/*
 * Drives WebSocketProxy against a MockWebServer and records every listener callback in calls as a
 * string, in order. A 503 answer fails the upgrade and makes the proxy schedule a retry on the
 * main looper; a later answer upgrades and sends one text. Socket I/O runs on real threads, so
 * await polls calls, while the retry delay is advanced on Robolectric's paused main looper.
 */
package com.calvofen.sdk.network.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calvofen.sdk.events.error.HttpException;
import com.calvofen.sdk.services.authenticate.WebSocketExpandedState;
import com.calvofen.sdk.services.authenticate.WebSocketState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * Reconnection rules of the socket proxy: a socket that fails is opened again after a delay, one
 * the client disconnects is not.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSocketProxyTest {

    /**
     * A fresh server for each test instance, shut down in stop.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Callbacks arrive on OkHttp threads while the test thread reads, hence a copy-on-write list.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();

    private final SocketListener listener = new SocketListener() {
        @Override public void onConnecting() { calls.add("connecting"); }
        @Override public void onConnect(WebSocket websocket) { calls.add("connect"); }
        @Override public void onTextMessage(String response) { calls.add("text " + response); }
        @Override public void onError(HttpException exception) { calls.add("error " + exception.getCode()); }
        @Override public void onClose() { calls.add("close"); }
        @Override public void onStateChanged(WebSocketState newState) { calls.add("state " + newState); }
        @Override public void onDisconnected() { calls.add("disconnected"); }
        @Override public void onReconnecting() { calls.add("reconnecting"); }
    };

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    @Test
    public void aFailedSocketReconnectsAndOneClosedByTheClientStaysClosed() throws Exception {
        // Answers are served in enqueue order: first the 503, then the upgrade.
        server.enqueue(new MockResponse().setResponseCode(503));
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                webSocket.send("hello");
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answers the client's close frame so the close handshake completes.
                webSocket.close(code, reason);
            }
        }));
        server.start();

        WebSocketProxy proxy = new WebSocketProxy("3.11.0", false);
        proxy.addListener(listener);
        // connect returns true as soon as the attempt starts, even though the first answer will be
        // a 503.
        assertTrue(proxy.connect(server.url("/").toString(), new OkHttpClient(), null));

        await("reconnecting");
        // While waiting to retry, both state views report CONNECTING.
        assertEquals(WebSocketState.CONNECTING, proxy.socketState());
        assertEquals(WebSocketExpandedState.CONNECTING, proxy.expandedSocketState());
        assertTrue(calls.contains("error 503"));

        // the retry is posted on the main looper, 1 s after the first failure (500 ms doubled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        // At 999 ms only the first attempt has reported connecting; one more millisecond brings
        // the second.
        assertEquals(1, count("connecting"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(2, count("connecting"));
        await("connect");
        await("text hello");
        assertTrue(proxy.isOpen());

        // After a client disconnect the state is CLOSED at once.
        proxy.disconnect();
        assertEquals(WebSocketState.CLOSED, proxy.socketState());
        await("disconnected");
        // Still the single reconnecting from the 503, so the disconnect scheduled no retry.
        assertEquals(1, count("reconnecting"));
        assertTrue(calls.contains("state CLOSED"));
    }

    @Test
    public void aClientDisconnectCancelsTheReconnectThatAFailureScheduled() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(503));
        server.start();

        WebSocketProxy proxy = new WebSocketProxy("3.11.0", false);
        proxy.addListener(listener);
        assertTrue(proxy.connect(server.url("/").toString(), new OkHttpClient(), null));
        await("reconnecting");

        proxy.disconnect();
        // Two seconds passes the 1 s retry delay, so a retry still pending would have added a
        // second connecting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(1, count("connecting"));
        assertEquals(WebSocketState.CLOSED, proxy.socketState());
    }

    private void await(String call) throws InterruptedException {
        awaitCount(call, 1);
    }

    private void awaitCount(String call, int count) throws InterruptedException {
        // Gives up after five seconds of real time, polling every 20 ms.
        long end = System.currentTimeMillis() + 5000;
        while (count(call) < count && System.currentTimeMillis() < end) Thread.sleep(20);
        // On failure the message lists every call recorded so far.
        assertTrue(call + " in " + calls, count(call) >= count);
    }

    private int count(String call) {
        int count = 0;
        for (String c : calls) if (c.equals(call)) count++;
        return count;
    }
}
