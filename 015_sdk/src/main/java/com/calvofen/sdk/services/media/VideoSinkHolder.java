package com.calvofen.sdk.services.media;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.android.media.MediaStream;
import com.calvofen.sdk.media.MediaSDK;

import org.webrtc.VideoSink;

/**
 * One application video sink (renderer) and the stream currently rendered into it. A holder
 * equals its own sink, so the sink list can be searched with the sink alone.
 */
public class VideoSinkHolder {

    @NonNull
    private final VideoSink videoSink;

    @Nullable
    private MediaStream mediaStream;

    @Nullable
    private MediaSDK engine;

    public VideoSinkHolder(@NonNull VideoSink videoSink) {
        this.videoSink = videoSink;
    }

    /**
     * True while the sink renders a stream.
     */
    public boolean hasVideoSink() {
        return null != mediaStream;
    }

    @Nullable
    public MediaStream getMediaStream() {
        return mediaStream;
    }

    /**
     * Renders the stream into the sink through the engine.
     */
    public void attach(@NonNull MediaSDK engine, @NonNull MediaStream stream) {
        this.engine = engine;
        this.mediaStream = stream;
        engine.attachMediaStream(videoSink, stream);
    }

    /**
     * Stops rendering the current stream. With no engine left (media released) the stream is only
     * forgotten.
     */
    public void unattach(@Nullable MediaSDK engine) {
        if (null != engine && null != mediaStream) {
            engine.unattachMediaStream(videoSink, mediaStream);
        }
        this.mediaStream = null;
        this.engine = null;
    }

    /**
     * Stops rendering through the engine the stream was attached with.
     */
    public void clear() {
        unattach(engine);
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o instanceof VideoSinkHolder) return videoSink == ((VideoSinkHolder) o).videoSink;
        return videoSink == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(videoSink);
    }
}
