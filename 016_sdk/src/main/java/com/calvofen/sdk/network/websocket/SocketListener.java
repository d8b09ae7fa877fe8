package com.calvofen.sdk.network.websocket;

import com.calvofen.sdk.events.error.HttpException;
import com.calvofen.sdk.services.authenticate.WebSocketState;

import okhttp3.WebSocket;

/**
 * Callbacks attached to WebSocketProxy; CalvofenWebSocket turns each one into a dispatched event.
 */
public interface SocketListener {

    void onConnecting();

    void onConnect(WebSocket websocket);

    void onTextMessage(String response);

    void onError(HttpException exception);

    void onClose();

    void onStateChanged(WebSocketState newState);

    void onDisconnected();

    void onReconnecting();
}
