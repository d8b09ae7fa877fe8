package com.calvofen.sdk.network.websocket;

import com.calvofen.sdk.events.error.HttpException;

import okhttp3.WebSocket;

/**
 * One-shot listener given to WebSocketProxy.connect: told once whether that connection opened.
 */
public interface ConnectListener {

    void onConnect(WebSocket webSocket);

    void onConnectError(HttpException exception);
}
