// Stand-in for the maker's requested peer connection state, read from the "state" the server sends with an offer:
// DEFAULT keeps the existing connection, CLOSE closes it and starts a new one, RESTART restarts ICE on it.
package com.calvofen.android.media.utils;

import java.util.Locale;

public enum PeerConnectionState {
    DEFAULT,
    CLOSE,
    RESTART;

    public static PeerConnectionState from(String state) {
        if (null == state) return DEFAULT;
        try {
            return valueOf(state.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return DEFAULT;
        }
    }
}
