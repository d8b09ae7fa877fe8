package com.calvofen.sdk.media.video;

import androidx.annotation.NonNull;

/**
 * Video codecs a conference can be created with; NONE makes it audio only. codec is the value
 * sent in the conference parameters.
 */
public enum VideoCodecs {
    H264("H264"),
    VP8("VP8"),
    NONE("NONE");

    @NonNull
    public final String codec;

    VideoCodecs(@NonNull String codec) {
        this.codec = codec;
    }
}
