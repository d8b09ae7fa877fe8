/*
 * Describes the device's video codecs for telemetry. list reads the codec infos from
 * MediaCodecVideoHelperFactory and turns each into a Codec holding its name, its encoder flag and
 * the first MIME type among its capabilities.
 */
package com.calvofen.sdk.services.telemetry.codec;

import android.media.MediaCodecInfo;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.sdk.utils.Map;
import com.calvofen.sdk.utils.Opt;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.MediaCodecVideoHelperFactory;

public class Codec {
    @NonNull
    public String name;
    public boolean encoder;

    @Nullable
    public String mime;

    public Codec(@NonNull String name, boolean encoder, @Nullable List<String> mimes) {
        this.name = name;
        this.encoder = encoder;
        // Only the first MIME type is kept: types video/avc then video/hevc give video/avc. A null
        // or empty list gives a null mime.
        this.mime = Opt.of(mimes).then(list -> {
            return list.size() > 0 ? list.get(0) : null;
        }).orNull();
    }

    public static List<Codec> list() {
        try {
            ArrayList<MediaCodecInfo> list = MediaCodecVideoHelperFactory.getCodecs();

            // Below Jelly Bean the result is null rather than a list.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                return null;

            return Map.map(list, it -> {
                // Capabilities are read for each supported type, and null entries are dropped.
                // Before Lollipop the MIME type is not taken from them, so mime stays null.
                List<MediaCodecInfo.CodecCapabilities> capabilities = Map.map(it.getSupportedTypes(), it::getCapabilitiesForType);
                capabilities = Map.filter(capabilities, capability -> null != capability);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    return new Codec(it.getName(), it.isEncoder(), Map.map(capabilities, MediaCodecInfo.CodecCapabilities::getMimeType));
                } else {
                    return new Codec(it.getName(), it.isEncoder(), null);
                }
            });
        } catch (Exception e) {
            // Any exception while reading codec data also gives null, so callers must handle null
            // as well as a list.
            return null;
        }
    }
}
