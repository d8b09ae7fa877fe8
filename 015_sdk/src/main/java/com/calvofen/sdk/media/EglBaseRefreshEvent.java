package com.calvofen.sdk.media;

import androidx.annotation.NonNull;

import org.webrtc.EglBase;

/**
 * Posted when the media engine recreated its EGL context; renderers must use the new one.
 */
public class EglBaseRefreshEvent {
    @NonNull
    public final EglBase eglBase;

    public EglBaseRefreshEvent(@NonNull EglBase eglBase) {
        this.eglBase = eglBase;
    }
}
