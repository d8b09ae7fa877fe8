/*
 * Owns one WebSocketProxy for a fixed socket URL and turns its callbacks into CalvofenDispatcher
 * events: connection states go out as WebSocketState values, text frames under SOCKET_MESSAGE and
 * errors under SOCKET_ERROR. Before connect() builds a fresh proxy, it detaches the listeners of
 * any previous proxy, then cancels and disconnects it. close() dispatches CLOSED and drops the
 * proxy, so isOpen() stays false until the next connect().
 */
package com.calvofen.sdk.network.websocket;

import android.support.annotation.NonNull;
import android.util.Log;

import com.calvofen.sdk.CalvofenHttp;
import com.calvofen.sdk.CalvofenSdk;
import com.calvofen.sdk.events.error.HttpException;
import com.calvofen.sdk.services.CalvofenDispatcher;
import com.calvofen.sdk.services.authenticate.WebSocketState;
import com.calvofen.sdk.utils.AbstractCalvofenEnvironmentHolder;

import okhttp3.WebSocket;

public class CalvofenWebSocket  {

    private static final String TAG = CalvofenWebSocket.class.getSimpleName();

    /**
     * Event names passed as the first argument to CalvofenDispatcher.dispatch. An error event
     * carries "Error " followed by the exception message, and a message event carries the raw
     * frame text.
     */
    public static final String SOCKET_ERROR = "SOCKET_ERROR";
    public static final String SOCKET_MESSAGE = "SOCKET_TEXT";


    /**
     * Set once in the constructor and reused by every proxy that createProxy() builds.
     */
    private String socketUrl = null;
    /**
     * Null before the first connect() and after close(); isOpen() and isInit() check for null
     * before asking the proxy.
     */
    private WebSocketProxy mWebSocketProxy;
    private AbstractCalvofenEnvironmentHolder environment_holder;

    /**
     * Forwards socket callbacks to CalvofenDispatcher. onClose dispatches nothing; a close by the
     * server arrives through onDisconnected as CLOSED.
     */
    private SocketListener listener = new SocketListener() {
        @Override
        public void onConnecting() {
            CalvofenDispatcher.dispatch(WebSocketState.CONNECTING);
        }

        @Override
        public void onConnect(WebSocket websocket) {
            CalvofenDispatcher.dispatch(WebSocketState.CONNECTED);
        }

        @Override
        public void onTextMessage(String response) {
            CalvofenDispatcher.dispatch(CalvofenWebSocket.SOCKET_MESSAGE, response);
        }

        @Override
        public void onError(HttpException exception) {
            exception.printStackTrace();

            if (null != exception.getResponse()) {
                // Any exception thrown while logging the response, such as from a null body, is
                // caught here, so the SOCKET_ERROR dispatch below still runs.
                try {
                    Log.d(TAG, "onError: http exception for socket (message) " + exception.getResponse().message());
                    Log.d(TAG, "onError: http exception for socket (body) " + exception.getResponse().body().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            CalvofenDispatcher.dispatch(CalvofenWebSocket.SOCKET_ERROR, "Error " + exception.getMessage());
        }

        @Override
        public void onClose() {
        }

        @Override
        public void onStateChanged(WebSocketState state) {
            Log.d(TAG, "onStateChanged: newState:=" + state);
            CalvofenDispatcher.dispatch(state);
        }

        @Override
        public void onDisconnected() {
            Log.d(TAG, "Websocket disconnect by server");
            CalvofenDispatcher.dispatch(WebSocketState.CLOSED);
        }

        @Override
        public void onReconnecting() {
            // Only logged; no state is dispatched for a reconnect attempt.
            Log.d(TAG, "Websocket reconnecting");
        }
    };

    public CalvofenWebSocket(CalvofenSdk sdk, @NonNull String socketUrl) {
        this.environment_holder = sdk.getCalvofenEnvironmentHolder();
        this.socketUrl = socketUrl;
    }

    public void connect(@android.support.annotation.NonNull CalvofenHttp provider) {

        // The shared listener instance moves to the new proxy, so the old proxy is stripped of
        // listeners before it is cancelled and disconnected.
        if (null != mWebSocketProxy) {
            mWebSocketProxy.removeListeners();
            mWebSocketProxy.cancel();
            mWebSocketProxy.disconnect();
        }

        createProxy();

        mWebSocketProxy.connect(provider, null);
    }

    private void clear() {
        //in order to notify that the socket is closed
        CalvofenDispatcher.dispatch(WebSocketState.CLOSED);

        if (null != mWebSocketProxy) {
            mWebSocketProxy.cancel();
            mWebSocketProxy.disconnect();
            mWebSocketProxy.removeListener(listener);
            mWebSocketProxy.removeListeners();
        }
        // The reference is cleared even when there was no proxy, leaving isOpen() false.
        mWebSocketProxy = null;
    }

    private void createProxy() {
        // Each proxy gets the app version name from the environment holder captured at
        // construction.
        mWebSocketProxy = new WebSocketProxy(socketUrl, environment_holder.getVersionName());
        mWebSocketProxy.addListener(listener);
    }

    /**
     * Closes the socket through clear(); a later connect() creates a new proxy.
     */
    public void close(boolean set_disconnect) {
        clear();
    }

    public boolean isOpen() {
        return (mWebSocketProxy != null)
                && (mWebSocketProxy.isOpen());
    }

    public boolean isInit() {
        return (mWebSocketProxy != null)
                && (mWebSocketProxy.isOpen());
    }
}
