/*
 * Drives the backend socket: connect() adds the JWT to the socket URL and attaches a listener that
 * turns proxy callbacks into dispatcher states and EventBus expanded-state events. Text messages
 * and errors go to the dispatcher under fixed keys. Acks that can't be sent are queued and sent
 * again when a CONNECTED SocketStateChangeCommsEvent arrives, which only happens if this object is
 * registered with EventBus.
 */
package com.calvofen.sdk.network.websocket;

import androidx.annotation.NonNull;

import com.calvofen.sdk.events.error.HttpException;
import com.calvofen.sdk.events.sdk.SocketStateChangeCommsEvent;
import com.calvofen.sdk.events.sdk.WebSocketExpandedStateChangeEvent;
import com.calvofen.sdk.json.AckMessage;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.services.CalvofenDispatcher;
import com.calvofen.sdk.services.CalvofenHttp;
import com.calvofen.sdk.services.authenticate.WebSocketExpandedState;
import com.calvofen.sdk.services.authenticate.WebSocketState;
import com.calvofen.sdk.utils.AbstractCalvofenEnvironmentHolder;

import java.util.ArrayList;

import okhttp3.WebSocket;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * WebSocket connection to the backend. Socket state changes and messages are dispatched through
 * {@link CalvofenDispatcher}; acks that can't be sent are queued until the socket is connected again.
 */
public class CalvofenWebSocket extends WebSocketBase {
    /**
     * Dispatcher key used for each incoming text message.
     */
    public static final String SOCKET_MESSAGE = "SOCKET_TEXT";
    /**
     * Dispatcher key used for socket error text.
     */
    public static final String SOCKET_ERROR = "SOCKET_ERROR";

    @NonNull
    private final CalvofenHttp calvofenHttp;

    private final CalvofenLogger logger = new CalvofenLogger(getClass().getSimpleName());

    public CalvofenWebSocket(@NonNull AbstractCalvofenEnvironmentHolder calvofenHttpServices, @NonNull CalvofenHttp calvofenHttp) {
        super(calvofenHttpServices);
        this.calvofenHttp = calvofenHttp;
    }

    public void connect() {
        super.connect(true);
        // The listener is attached before the proxy connects, so its first callbacks reach this
        // class.
        getWebSocketProxy().addListener(listener);
        String socketUrl = calvofenHttp.getSocketUrl();

        String token = calvofenHttp.getJwtToken();
        // Without a token the socket URL is used unchanged.
        if (null != token) {
            // A URL with no "?" gets "?Token=" added; one ending in "?" gets only "Token=", so
            // "host/ws" and "host/ws?" both become "host/ws?Token=abc" for token abc.
            if (!socketUrl.contains("?")) {
                socketUrl = socketUrl + "?Token=" + token;
            } else {
                socketUrl = socketUrl + "Token=" + token;
            }
        }
        getWebSocketProxy().connect(socketUrl, calvofenHttp.getClientFallback(), null);
    }

    @Override
    public void close() {
        // CLOSED is dispatched before teardown, even when there is no proxy.
        CalvofenDispatcher.dispatch(WebSocketState.CLOSED);
        if (null != getWebSocketProxy()) {
            getWebSocketProxy().removeListener(listener);
            super.close();
        }
    }

    /**
     * Acks waiting for the next CONNECTED state; replaced, not cleared, when flushed.
     */
    private ArrayList<AckMessage> queuedAcks = new ArrayList<>();

    public boolean sendAck(@NonNull AckMessage ackMessage) {
        // False when there is no proxy or the proxy refuses the ack; the ack is then queued and
        // false is still returned.
        boolean sendable = null != getWebSocketProxy() && getWebSocketProxy().sendAck(ackMessage);

        if (!sendable) {
            queuedAcks.add(ackMessage);
        }

        return sendable;
    }

    private final SocketListener listener = new SocketListener() {
        @Override
        public void onConnecting() {
            CalvofenDispatcher.dispatch(WebSocketState.CONNECTING);
            EventBus.getDefault().post(new WebSocketExpandedStateChangeEvent(WebSocketExpandedState.CONNECTING));
        }

        @Override
        public void onConnect(WebSocket websocket) {
            // Posts only the expanded state; the plain CONNECTED state reaches the dispatcher
            // through onStateChanged.
            EventBus.getDefault().post(new WebSocketExpandedStateChangeEvent(WebSocketExpandedState.CONNECTED));
        }

        @Override
        public void onTextMessage(String message) {
            CalvofenDispatcher.dispatch(SOCKET_MESSAGE, message);
        }

        @Override
        public void onError(HttpException cause) {
            if (null != cause.getResponse()) {
                logger.d("onError: http exception for socket (message) " + cause.getResponse().message());
                logger.d("onError: http exception for socket (body) " + cause.getResponse().body().toString());
            }

            // The error reaches the dispatcher as text, "Error " followed by the exception
            // message.
            CalvofenDispatcher.dispatch(SOCKET_ERROR, "Error " + cause.getMessage());
        }

        @Override
        public void onClose() {

        }

        @Override
        public void onDisconnected() {
            logger.d("Websocket disconnect by server");
            EventBus.getDefault().post(new WebSocketExpandedStateChangeEvent(WebSocketExpandedState.CLOSED));
        }

        @Override
        public void onReconnecting() {
            logger.d("Websocket reconnecting");
            EventBus.getDefault().post(new WebSocketExpandedStateChangeEvent(WebSocketExpandedState.RECONNECTING));
        }

        @Override
        public void onStateChanged(WebSocketState newState) {
            logger.d("onStateChanged: newState:=" + newState);
            CalvofenDispatcher.dispatch(newState);
        }
    };

    /**
     * Runs on the main thread and flushes queued acks only for the CONNECTED state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SocketStateChangeCommsEvent event) {
        if (event.getState() == WebSocketState.CONNECTED) {
            dispatchQueuedAcks();
        }
    }

    private void dispatchQueuedAcks() {
        // The queue is swapped out before iterating, so an ack that fails again is added to the
        // new list instead of the one being looped over, and waits for the next CONNECTED.
        ArrayList<AckMessage> copyAck = queuedAcks;
        queuedAcks = new ArrayList<>();

        for (AckMessage ack : copyAck) {
            sendAck(ack);
        }
    }
}
