/*
 * Join request payload serialized by Jackson, with key names fixed by JsonProperty. The public
 * constructor fills every top-level value and nests the media and forwarding choices in Options.
 * The private no-arg constructor gives Jackson a way to build an instance when reading one back.
 */
package com.calvofen.sdk.json;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.calvofen.sdk.authent.models.DeviceType;
import com.calvofen.sdk.media.constraints.Constraints;
import com.calvofen.sdk.models.VideoForwardingStrategy;

import java.util.Arrays;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JoinParameters {

    private JoinParameters() {
    }

    public JoinParameters(@NonNull String sdp_version,
                          DeviceType device_type,
                          boolean listener,
                          @NonNull VideoForwardingStrategy videoForwardingStrategy,
                          @Nullable Integer maxVideoForwading,
                          @NonNull Constraints mediaConstraints,
                          boolean spatialAudio) {
        this.sdpVersion = sdp_version;
        this.deviceType = device_type;
        // The boolean becomes a string role: true gives "LISTENER" and false gives "USER".
        this.participantType = listener ? "LISTENER" : "USER";
        this.options = new Options(videoForwardingStrategy, maxVideoForwading, mediaConstraints, spatialAudio);
    }

    @JsonProperty("device_type")
    public DeviceType deviceType;

    @JsonProperty("options")
    public Options options;

    /**
     * Both sync and forwardingStrategy default to true, and no constructor changes them.
     */
    @JsonProperty("sync")
    public boolean sync = true;

    @JsonProperty("sdp_version")
    public String sdpVersion;

    @JsonProperty("participantType")
    public String participantType;

    /**
     * This top-level boolean is separate from Options.forwardingStrategy, which holds the chosen
     * strategy under the options key.
     */
    @JsonProperty("forwardingStrategy")
    public boolean forwardingStrategy = true;

    public static class Options {

        @NonNull
        public VideoForwardingStrategy forwardingStrategy;

        @NonNull
        public Constraints constraints;

        @Nullable
        public Integer maxVideoForwarding;

        public boolean spatialAudio;

        /**
         * Sent with every instance; Arrays.asList returns a fixed-size list, so add or remove
         * calls throw.
         */
        public List<String> supportedSpatialAudioStyles = Arrays.asList("disabled", "individual", "shared");

        Options()
        {
            forwardingStrategy = VideoForwardingStrategy.LAST_SPEAKER;
            constraints = new Constraints();
        }

        public Options(@NonNull VideoForwardingStrategy forwardingStrategy,
                       @Nullable Integer maxVideoForwarding,
                       @NonNull Constraints constraints,
                       boolean spatialAudio) {
            this.forwardingStrategy = forwardingStrategy;
            this.maxVideoForwarding = maxVideoForwarding;
            this.constraints = constraints;
            this.spatialAudio = spatialAudio;
        }
    }
}
