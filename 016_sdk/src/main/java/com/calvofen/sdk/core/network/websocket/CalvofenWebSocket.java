/*
 * Wraps one WebSocketProxy for a fixed socket URL and republishes its events through
 * CalvofenDispatcher as string-keyed messages. connect replaces any existing proxy with a fresh
 * one that has the shared listener attached, so only the newest connection reports events. close
 * tears the proxy down and announces a CLOSED state. isOpen and isInit both report false whenever
 * no proxy exists.
 */
package com.calvofen.sdk.core.network.websocket;

import android.support.annotation.NonNull;
import android.util.Log;

import com.calvofen.sdk.core.CalvofenDispatcher;
import com.calvofen.sdk.core.CalvofenHttp;
import com.calvofen.sdk.core.CalvofenSdkTemplate;
import com.calvofen.sdk.core.services.authenticate.WebSocketState;
import com.calvofen.sdk.events.error.HttpException;
import com.calvofen.sdk.utils.AbstractCalvofenEnvironmentHolder;

import okhttp3.WebSocket;

public class CalvofenWebSocket {

    private static final String TAG = CalvofenWebSocket.class.getSimpleName();

    /**
     * Event keys passed to CalvofenDispatcher.dispatch; subscribers tell events apart by these
     * strings, and each payload is a String.
     */
    public static final String SOCKET_ERROR = "SOCKET_ERROR";
    public static final String SOCKET_MESSAGE = "SOCKET_TEXT";
    public static final String SOCKET_CONNECTED = "SOCKET_CONNECTED";
    public static final String SOCKET_DISCONNECTED = "SOCKET_DISCONNECTED";
    public static final String SOCKET_STATE_CHANGE = "SOCKET_STATE_CHANGE";

    private WebSocketProxy mWebSocketProxy;

    private AbstractCalvofenEnvironmentHolder environment_holder;

    private String socketUrl;

    public CalvofenWebSocket(CalvofenSdkTemplate sdk,
               @NonNull String socketUrl) {
        environment_holder = sdk.getCalvofenEnvironmentHolder();

        this.socketUrl = socketUrl;
    }

    /**
     * Forwards each socket event to CalvofenDispatcher under one of the SOCKET_* keys, always with a
     * String payload.
     */
    private SocketListener listener = new SocketListener() {
        @Override
        public void onConnect(WebSocket client) {
            CalvofenDispatcher.dispatch(SOCKET_CONNECTED, "Connected");
        }

        @Override
        public void onTextMessage(String message) {
            CalvofenDispatcher.dispatch(SOCKET_MESSAGE, message);
        }

        @Override
        public void onError(HttpException exception) {
            exception.printStackTrace();

            // Response details are logged only when present, and a failure while reading them is
            // caught, so the SOCKET_ERROR dispatch below still runs.
            if (null != exception.getResponse()) {
                try {
                    Log.d(TAG, "onError: http exception for socket (message) " + exception.getResponse().message());
                    Log.d(TAG, "onError: http exception for socket (body) " + exception.getResponse().body().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            CalvofenDispatcher.dispatch(SOCKET_ERROR, "Error " + exception.getMessage());
        }

        @Override
        public void onClose() {
        }

        @Override
        public void onStateChanged(WebSocketState newState) {
            Log.d(TAG, "onStateChanged: newState:=" + newState);
            CalvofenDispatcher.dispatch(SOCKET_STATE_CHANGE, newState.name());
        }

        @Override
        public void onDisconnected() {
            Log.d(TAG, "Websocket disconnect by server");
            CalvofenDispatcher.dispatch(SOCKET_DISCONNECTED, "on Disconnected by server: ");
        }
    };

    public void connect(@NonNull CalvofenHttp provider) {

        // Listeners are removed before cancel and disconnect, so teardown callbacks from the old
        // proxy are not forwarded as events of the new connection.
        if(null != mWebSocketProxy) {
            mWebSocketProxy.removeListeners();
            mWebSocketProxy.cancel();
            mWebSocketProxy.disconnect();
        }

        createProxy();

        mWebSocketProxy.connect(provider, null);
    }

    private void clear(){
        // CLOSED is dispatched even when no proxy exists, so every close call yields exactly one
        // state-change event.
        CalvofenDispatcher.dispatch(SOCKET_STATE_CHANGE, WebSocketState.CLOSED.name());
        if(null != mWebSocketProxy) {
            mWebSocketProxy.cancel();
            mWebSocketProxy.disconnect();
            mWebSocketProxy.removeListener(listener);
            mWebSocketProxy.removeListeners();
        }
        // With the field null, isOpen, isInit and sendPing return false until connect builds a new
        // proxy.
        mWebSocketProxy = null;
    }

    private void createProxy() {
        // The proxy gets the URL fixed at construction plus the environment's version name, and
        // the shared listener is registered right after.
        mWebSocketProxy = new WebSocketProxy(socketUrl, environment_holder.getVersionName());
        mWebSocketProxy.addListener(listener);
    }

    /**
     * The set_disconnect argument is not read; every close takes the same path through clear.
     */
    public void close(boolean set_disconnect) {
        clear();
    }

    public boolean isOpen() {
        return mWebSocketProxy != null && mWebSocketProxy.isOpen();
    }

    private boolean sendPing() {
        return mWebSocketProxy != null && mWebSocketProxy.sendPing();
    }

    public boolean isInit() {
        return null != mWebSocketProxy && mWebSocketProxy.isOpen();
    }
}
