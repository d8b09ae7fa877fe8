package com.calvofen.sdk.json.internal;

import androidx.annotation.NonNull;

import com.calvofen.sdk.services.conference.spatialisation.SpatialAudioStyle;

import java.util.HashMap;
import java.util.Locale;

/**
 * Builder that collects conference parameters into a map keyed by their wire names; every setter
 * returns this holder for chaining.
 */
public class ParamsHolder {

    @NonNull
    private HashMap<String, Object> values;

    public ParamsHolder() {
        this.values = new HashMap<>();
    }

    /**
     * The given map is kept as is, so later setters and build() write into the caller's map.
     */
    public ParamsHolder(@NonNull HashMap<String, Object> values) {
        this.values = values;
    }

    /**
     * Use this method to set the SDK to use a video codec to encode the stream.
     *
     * <p>When the audio only flag is set, "NONE" is applied on build.<p/>
     * @param videoCodec the value for video codec
     */
    @NonNull
    public ParamsHolder setVideoCodec(@NonNull String videoCodec) {
        return putValue("videoCodec", videoCodec);
    }

    /**
     * Sets a flag to have an audio only stream.
     * @param audioOnly true or false
     */
    @NonNull
    public ParamsHolder setAudioOnly(boolean audioOnly){
        return putValue("audioOnly", audioOnly);
    }

    /**
     * Set to true if you want to activate Dolby Voice on this conference
     *
     * @param activate if dolby voice should be on for this conference
     */
    @NonNull
    public ParamsHolder setDolbyVoice(boolean activate) {
        return putValue("dolbyVoice", activate);
    }

    /**
     * Use this method to set the SDK to send a simulcast stream
     * @param state if it should send 2 cameras streams or only one
     */
    @NonNull
    public ParamsHolder setSimulcast(boolean state) {
        return putValue("simulcast", state);
    }

    /**
     * Use this method to set the TTL for the conference
     * @param time the time to live
     */
    @NonNull
    public ParamsHolder setTtl(int time) {
        return putValue("ttl", time);
    }

    /**
     * Use this method to set the way the server handles RTCP
     * @param mode the RTCP mode
     */
    @NonNull
    public ParamsHolder setRtcpMode(String mode) {
        return putValue("rtcpMode", mode);
    }

    /**
     * Configure the params to be set to enable live recording
     * @param isEnabled if live recording should be enabled
     * @return this holder
     */
    @NonNull
    public ParamsHolder setLiveRecording(boolean isEnabled) {
        return putValue("liveRecording", isEnabled);
    }

    /**
     * Configure the spatial audio style of the conference
     * @param spatialAudioStyle the spatial audio style
     * @return this holder
     */
    @NonNull
    public ParamsHolder setSpatialAudioStyle(@NonNull SpatialAudioStyle spatialAudioStyle) {
        return putValue("spatialAudioStyle", spatialAudioStyle.name().toLowerCase(Locale.ROOT));
    }

    @NonNull
    public ParamsHolder putValue(@NonNull String key, Object value) {
        values.put(key, value);
        return this;
    }

    @NonNull
    public HashMap<String, Object> build() {
        // Dolby Voice defaults to on only when never set, so an explicit setDolbyVoice(false) is
        // kept.
        if (!values.containsKey("dolbyVoice")) {
            values.put("dolbyVoice", true);
        }

        // A non-Boolean value stored under "audioOnly" through putValue makes the cast throw; the
        // error is printed and the map is still returned.
        try {
            if (values.containsKey("audioOnly")) {
                Object value = values.get("audioOnly");
                if (null != value) {
                    boolean isAudioOnly = (boolean) value;
                    if (isAudioOnly) {
                        // Audio only wins over any codec set earlier, because this put replaces
                        // it.
                        setVideoCodec("NONE");
                    }
                }
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }

        // Returns the holder's own map, not a copy, so later setters still change it.
        return values;
    }
}
