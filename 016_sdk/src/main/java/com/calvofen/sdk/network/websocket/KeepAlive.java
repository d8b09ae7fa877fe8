/*
 * Holds a keep-alive message with the fixed type "keep_alive" and a message_id supplied by the
 * caller.
 */
package com.calvofen.sdk.network.websocket;

public class KeepAlive {
    public final String type = "keep_alive";
    public int message_id = 0;

    public KeepAlive(int id) {
        this.message_id = id;
    }

    private KeepAlive() {
    }
}
