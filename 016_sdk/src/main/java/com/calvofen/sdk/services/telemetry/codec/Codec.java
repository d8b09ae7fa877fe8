/*
 * Describes the video codecs reported by the WebRTC helper as a name, an encoder flag and the
 * first supported MIME type. list() turns each MediaCodecInfo into a Codec, drops null capability
 * entries before it reads MIME types, and returns null if anything throws.
 */
package com.calvofen.sdk.services.telemetry.codec;

import android.media.MediaCodecInfo;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.calvofen.sdk.utils.Opt;

import java.util.List;

import org.webrtc.MediaCodecVideoHelperFactory;

public class Codec {

    public boolean encoder;

    @Nullable
    public String mime;

    @NonNull
    public String name;

    /**
     * The first entry of mimes becomes mime, and a null or empty list leaves it null; for example,
     * [video/avc, video/hevc] gives video/avc.
     */
    public Codec(@NonNull String name, boolean encoder, @Nullable List<String> mimes) {
        this.name = name;
        this.encoder = encoder;
        this.mime = Opt.of(mimes).then(it -> it.size() > 0 ? it.get(0) : null).orNull();
    }

    public static List<Codec> list() {
        try {
            List<MediaCodecInfo> list = MediaCodecVideoHelperFactory.getCodecs();

            if (Build.VERSION.SDK_INT < 16)
                return null;

            return com.calvofen.sdk.utils.Map.map(list, it -> {

                List<MediaCodecInfo.CodecCapabilities> codecCapabilities =
                        com.calvofen.sdk.utils.Map.map(it.getSupportedTypes(), it::getCapabilitiesForType);

                codecCapabilities = com.calvofen.sdk.utils.Map.filter(codecCapabilities, capability -> null != capability);

                // Below API 21 the MIME list is passed as null, so mime stays null for every
                // codec.
                if (Build.VERSION.SDK_INT >= 21) {
                    return new Codec(it.getName(), it.isEncoder(), com.calvofen.sdk.utils.Map.map(codecCapabilities, MediaCodecInfo.CodecCapabilities::getMimeType));
                } else {
                    return new Codec(it.getName(), it.isEncoder(), null);
                }
            });
        } catch (Exception e) {
            return null;
        }
    }
}
