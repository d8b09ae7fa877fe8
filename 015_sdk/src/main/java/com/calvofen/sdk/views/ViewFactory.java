package com.calvofen.sdk.views;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.android.media.MediaStream;

import org.webrtc.EglBaseInteracts;
import org.webrtc.VideoSink;

/**
 * Where video views reach the media layer: the MediaDeviceService registers itself here as the
 * provider of the EGL context and of the stream-to-sink attachment.
 */
public final class ViewFactory {

    /**
     * What a video view asks of the media layer.
     */
    public interface MediaProvider {
        @Nullable
        EglBaseInteracts.Context getEglContext();

        boolean hasMedia();

        boolean isLocalFrontFacingCameraStream(@Nullable MediaStream stream);

        boolean attachMediaStream(MediaStream mediaStream, VideoSink renderer);

        void unAttachMediaStream(VideoSink renderer);
    }

    @Nullable
    private static MediaProvider mediaProvider;

    private ViewFactory() {
    }

    public static void set(@NonNull MediaProvider provider) {
        mediaProvider = provider;
    }

    @Nullable
    public static MediaProvider get() {
        return mediaProvider;
    }
}
