package com.calvofen.sdk.utils;

import androidx.annotation.NonNull;

import com.calvofen.android.media.stream.MediaStreamType;

/**
 * Which stream of which peer a media callback is about.
 */
public class PeerInformation {
    @NonNull
    public final String peerId;

    /**
     * The type the callback announced.
     */
    @NonNull
    public final MediaStreamType type;

    /**
     * Position of the stream among the peer's streams of that type; the engine gives each peer
     * one stream per type.
     */
    public final int index;

    /**
     * The type the SDK files the stream under, the announced one.
     */
    @NonNull
    public final MediaStreamType calculatedMediaStreamType;

    public PeerInformation(@NonNull String peerId, @NonNull MediaStreamType type) {
        this.peerId = peerId;
        this.type = type;
        this.index = 0;
        this.calculatedMediaStreamType = type;
    }
}
