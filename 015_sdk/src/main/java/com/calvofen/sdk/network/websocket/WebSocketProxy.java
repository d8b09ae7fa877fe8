/*
 * Wraps an OkHttp WebSocket with state tracking, fan-out of events to registered SocketListeners,
 * optional keep-alive pings and automatic reconnect with capped exponential backoff. connect()
 * stores the URL, client and one-shot connect listener, then opens the socket with mAdapter as its
 * callback. The adapter updates mState and mExpandedState and notifies listeners. After a failure
 * or close it either posts this proxy, which is a Runnable, to the main handler or marks the
 * socket closed. run() then calls connect again with the stored values. cancel() sets a flag that
 * makes every callback return early and disconnect if still open.
 */
package com.calvofen.sdk.network.websocket;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvofen.sdk.authent.user_agent.UserAgentHelper;
import com.calvofen.sdk.events.error.HttpException;
import com.calvofen.sdk.factories.EventsFactory;
import com.calvofen.sdk.json.AckMessage;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.services.authenticate.WebSocketExpandedState;
import com.calvofen.sdk.services.authenticate.WebSocketState;
import com.calvofen.sdk.utils.handlers.Handlers;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class WebSocketProxy implements Runnable {

    /**
     * Milliseconds between keep-alive pings, since it is passed to postDelayed.
     */
    private final static long DELAY_PING = 30000;
    /**
     * Handler that receives reconnect attempts; disconnect removes pending ones from it.
     */
    private final static Handler HANDLER = Handlers.main();
    @NonNull
    private final CalvofenLogger logger = new CalvofenLogger(this.getClass().getSimpleName());
    private final String mVersionName;
    private final boolean mEnablePing;
    private final Handler mHandler;
    @NonNull
    private WebSocketState mState;
    private final List<SocketListener> mListeners;

    //socket retry
    private final static long SOCKET_RETRY_MAX = 2000;
    /**
     * Backoff starts here and is doubled before each retry, up to SOCKET_RETRY_MAX. Retries wait
     * 1000 ms, then 2000 ms, then 2000 ms again, until an open resets the delay to 500.
     */
    private static final long SOCKET_RETRY_AFTER = 500;

    private long mSocketCurrentRetryDelay; //current backoff time
    /**
     * Cleared only by disconnect and set back to true on each successful open; checkRetry reads it
     * to choose between reconnecting and closing for good.
     */
    private boolean shouldRetry = true;
    private WebSocket mWebSocket;
    private WebSocketListener mAdapter;
    @NonNull
    private WebSocketExpandedState mExpandedState;
    private ConnectListener mConnectListener;
    /**
     * Set by cancel and never reset, so a canceled proxy cannot be reused.
     */
    private boolean isCanceled = false;
    private String mSocketUrl;
    private OkHttpClient mClientFallback;

    /**
     * Sequence number carried by each KeepAlive; it increases with every ping and is not reset on
     * reconnect.
     */
    private int seq = 0;
    private boolean pinging = false;
    private final Runnable pingRunnable = new Runnable() {
        @Override
        public void run() {
            // Guards against a run that was already dequeued when stopPing cleared the flag.
            if (pinging) {
                String json = EventsFactory.getJson(new KeepAlive(seq++));

                // Falls back to an empty JSON object so a ping is still sent if serialization
                // yields null.
                if (null == json) json = "{}";

                logger.d("run: sending ping : " + json);
                mWebSocket.send(json);

                // stopPing can be called from socket callbacks while send runs; checking again
                // avoids re-posting after a stop.
                if (pinging) {//check flag again after sending ping
                    mHandler.postDelayed(pingRunnable, DELAY_PING);
                }
            }
        }
    };

    public WebSocketProxy(String versionName, boolean enablePing) {
        mVersionName = versionName;
        mEnablePing = enablePing;
        mState = WebSocketState.CLOSED;
        mExpandedState = WebSocketExpandedState.CLOSED;
        mHandler = Handlers.forThread("HANDLER_THREAD_SOCKETS");
        mListeners = new ArrayList<>();
        mSocketCurrentRetryDelay = SOCKET_RETRY_AFTER;

        mAdapter = new WebSocketListener() {
            @Override
            public void onOpen(@NonNull WebSocket websocket, @NonNull Response response) {
                logger.d("onOpen: websocket:=" + websocket + " response:=" + response);
                if (isCanceled) {
                    checkCancel();
                    return;
                }
                // The first ping runs only after DELAY_PING, by which time mWebSocket has been
                // assigned below.
                if (mEnablePing) {
                    startPing();
                }

                mWebSocket = websocket;
                mState = WebSocketState.CONNECTED;
                mExpandedState = WebSocketExpandedState.CONNECTED;
                // Resetting the backoff and re-enabling retry means a later drop reconnects
                // starting from the shortest delay.
                mSocketCurrentRetryDelay = SOCKET_RETRY_AFTER;
                shouldRetry = true;
                try {
                    // The one-shot connect listener is told first and then cleared, so reconnects
                    // made through run() pass null and don't notify it again.
                    attemptConnectListenerConnected(websocket);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                onStateChanged(websocket, mState);

                for (SocketListener listener : mListeners) {
                    try {
                        listener.onConnect(websocket);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onMessage(@NonNull WebSocket websocket, @NonNull String message) {
                logger.d("onMessage: websocket:=" + websocket + " message:=" + message);
                if (isCanceled) {
                    checkCancel();
                    return;
                }
                for (SocketListener listener : mListeners) {
                    try {
                        listener.onTextMessage(message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull WebSocket websocket,
                                  @NonNull Throwable cause,
                                  Response response) {
                logger.d("onFailure: websocket:=" + websocket + " cause:=" + cause + " isCanceled" + isCanceled);
                if (isCanceled) {
                    checkCancel();
                    return;
                }

                // Pings stop first so pingRunnable doesn't send on a failed socket while a retry
                // is pending.
                stopPing();
                cause.printStackTrace();
                logger.d("onClosed: cause:=" + cause);
                // The response may be null, for example on a network error; each listener gets an
                // HttpException built from it.
                sendInitialFailed(response);

                checkRetry(websocket, cause.getMessage());
            }

            @Override
            public void onClosing(@NonNull WebSocket webSocket, int code, @NonNull String reason) {
                if (isCanceled) {
                    checkCancel();
                    return;
                }
                // Only the state changes here; the retry decision waits for onClosed.
                stopPing();
                mState = WebSocketState.CLOSING;
                mExpandedState = WebSocketExpandedState.CLOSING;
            }

            @Override
            public void onClosed(@NonNull WebSocket webSocket, int code, @NonNull String reason) {
                logger.d("onClosed: websocket:=" + webSocket + " code:=" + code + " reason" + reason);
                if (isCanceled) {
                    checkCancel();
                    return;
                }
                stopPing();
                logger.d("onClosed: code:=" + code + " reason:=" + reason);
                checkRetry(webSocket, reason);
            }

            private void sendInitialFailed(@Nullable Response response) {
                HttpException error = HttpException.throwResponse(response);
                for (SocketListener listener : mListeners) {
                    try {
                        listener.onError(error);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Shared by onFailure and onClosed, so every drop that is not canceled either
            // schedules a reconnect or ends in CLOSED and onDisconnected.
            private void checkRetry(@NonNull WebSocket websocket, @Nullable String reason) {
                logger.d("onClosed: reason := " + reason + " shouldRetry:=" + shouldRetry);
                if (shouldRetry) {
                    //retry with backoff again
                    mExpandedState = WebSocketExpandedState.CONNECTING;
                    mState = WebSocketState.CONNECTING;
                    // With a current delay of 1000 this gives min(2000, 2000) = 2000; with 2000 it
                    // gives min(4000, 2000) = 2000.
                    mSocketCurrentRetryDelay = Math.min(mSocketCurrentRetryDelay * 2, SOCKET_RETRY_MAX);
                    // Posting this proxy makes run() call connect again with the stored URL,
                    // client and listener.
                    HANDLER.postDelayed(WebSocketProxy.this, mSocketCurrentRetryDelay);
                    onReconnecting();
                } else {
                    mExpandedState = WebSocketExpandedState.CLOSED;
                    mState = WebSocketState.CLOSED;
                    onStateChanged(websocket, mState);
                    onDisconnected();
                }
            }

            // Listener exceptions are caught and printed, so one failing listener doesn't stop the
            // others.
            void onStateChanged(WebSocket websocket, WebSocketState newState) {
                if (isCanceled) {
                    checkCancel();
                    return;
                }
                for (SocketListener listener : mListeners) {
                    try {
                        listener.onStateChanged(newState);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    /**
     * Reports a connect error that carries no response to the one-shot listener, then clears it so
     * it fires at most once.
     */
    private void attemptConnectListenerDisconnected() {
        if (isCanceled) {
            checkCancel();
            return;
        }
        if (mConnectListener != null) {
            mConnectListener.onConnectError(new HttpException((Response) null));
            mConnectListener = null;
        }
    }

    private void attemptConnectListenerConnected(WebSocket webSocket) {
        if (isCanceled) {
            checkCancel();
            return;
        }
        if (mConnectListener != null) {
            mConnectListener.onConnect(webSocket);
            mConnectListener = null;
        }
    }

    /**
     * Returns null when canceled or before any URL is stored; connect then returns false without
     * changing state.
     */
    @Nullable
    private Request setWebSocketRequest() {
        if (isCanceled) {
            checkCancel();
            return null;
        }
        if (null != mSocketUrl) {
            return UserAgentHelper.setUserAgent(new Request.Builder(), mVersionName)
                    .url(mSocketUrl)
                    .build();
        }
        return null;
    }

    public boolean connect(@NonNull String socketUrl, OkHttpClient clientFallback, @Nullable ConnectListener connectListener) {
        if (isCanceled) {
            checkCancel();
            return false;
        }
        // mAdapter becomes null after removeListeners, so a proxy whose listeners were removed
        // refuses to connect.
        if (null == clientFallback || null == mAdapter) {
            checkCancel();
            return false;
        }

        mSocketUrl = socketUrl;
        mClientFallback = clientFallback;
        mConnectListener = connectListener;
        Request request = setWebSocketRequest();
        if (null != request) {
            mState = WebSocketState.CONNECTING;
            mExpandedState = WebSocketExpandedState.CONNECTING;

            // An exception from one listener's onConnecting skips the remaining listeners, but the
            // connection attempt still goes ahead.
            try {
                for (SocketListener listener : mListeners) {
                    listener.onConnecting();
                }
            } catch (Exception ex) {

            }
            // newWebSocket returns at once and opens asynchronously; the outcome arrives through
            // mAdapter. Assigning mWebSocket now lets disconnect close an attempt that is still
            // pending.
            mWebSocket = clientFallback.newWebSocket(request, mAdapter);
            return true;
        }
        return false;
    }

    private void onReconnecting() {
        if (isCanceled) {
            checkCancel();
            return;
        }
        for (SocketListener listener : mListeners) {
            listener.onReconnecting();
        }
    }

    private void onDisconnected() {
        if (isCanceled) {
            checkCancel();
            return;
        }
        for (SocketListener listener : mListeners) {
            listener.onDisconnected();
        }
    }

    public void addListener(@NonNull SocketListener listener) {
        // Duplicates, as judged by equals, are ignored, so a listener is notified once per event.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(@NonNull SocketListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Entry point for scheduled reconnects posted by checkRetry.
     */
    @Override
    public void run() {
        if (isCanceled) {
            checkCancel();
            return;
        }
        connect(mSocketUrl, mClientFallback, mConnectListener);
    }

    public boolean isOpen() {
        return WebSocketState.CONNECTED.equals(mState);
    }

    /**
     * Clearing shouldRetry makes the onClosed that follows close() end in CLOSED and
     * onDisconnected instead of scheduling a retry.
     */
    public void disconnect() {
        stopPing();
        HANDLER.removeCallbacks(this);
        mState = WebSocketState.CLOSED;
        shouldRetry = false;

        if (null != mWebSocket) {
            // 1000 is the normal-closure status code of the WebSocket protocol.
            mWebSocket.close(1000, "Closing socket from client");
        }

        for (SocketListener listener : mListeners) {
            listener.onClose();
        }
    }

    public void removeListeners() {
        mListeners.clear();
        mAdapter = null;
    }

    public WebSocketState getState() {
        return mState;
    }

    public WebSocket getWebSocket() {
        return mWebSocket;
    }

    /**
     * Called at the top of every guarded method; once canceled, the first callback that finds the
     * socket connected tears it down.
     */
    private void checkCancel() {
        logger.d("checkCancel: isCanceled:=" + isCanceled + " isOpen:=" + isOpen());
        if (isCanceled && isOpen()) {
            disconnect();
        }
    }

    /**
     * Listeners are cleared before the flag is set, so callbacks that follow notify no one.
     */
    public void cancel() {
        this.removeListeners();
        this.isCanceled = true;
    }

    private void startPing() {
        if (!pinging) {
            logger.d("startPing");
            pinging = true;
            mHandler.postDelayed(pingRunnable, DELAY_PING);
        }
    }

    private void stopPing() {
        if (pinging) {
            logger.d("stopPing");
            pinging = false;
            mHandler.removeCallbacks(pingRunnable);
        }
    }

    @NonNull
    public WebSocketExpandedState expandedSocketState() {
        return mExpandedState;
    }

    @NonNull
    public WebSocketState socketState() {
        return mState;
    }

    /**
     * Requires connect to have run so mWebSocket is set. Returns OkHttp's result, which is false
     * when the message cannot be enqueued, for example after close.
     */
    public boolean send(@NonNull String message) {
        return mWebSocket.send(message);
    }

    /**
     * A new ObjectMapper is built on each call; a serialization error is logged and reported as
     * false instead of being thrown.
     */
    public boolean sendAck(@NonNull AckMessage ackMessage) {
        final ObjectMapper objectMapper = new ObjectMapper();
        try {
            return mWebSocket.send(objectMapper.writeValueAsString(ackMessage));
        } catch (JsonProcessingException e) {
            logger.e("Json serialization failed", e);
        }
        return false;
    }
}
