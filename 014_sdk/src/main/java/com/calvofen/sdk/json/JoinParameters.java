/*
 * Carries the parameters sent to join a conference, written out by Jackson as JSON using the keys
 * given in @JsonProperty. The public constructor fills the top-level fields and builds a nested
 * Options object; Jackson writes that object's public fields under "options". Unknown properties
 * are ignored when JSON is read back into this class.
 */
package com.calvofen.sdk.json;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.calvofen.sdk.authent.models.DeviceType;
import com.calvofen.sdk.media.constraints.Constraints;
import com.calvofen.sdk.models.VideoForwardingStrategy;
import com.calvofen.sdk.services.conference.MultiStreamOption;

import java.util.Arrays;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JoinParameters {

    @JsonProperty("sdp_version") // must compare to engine
    public String sdpVersion;

    @JsonProperty("sync") // must compare to engine
    public boolean sync = true;

    /**
     * This top-level flag is a boolean. Options.forwardingStrategy is an enum, so the same key
     * name appears at two levels with different types.
     */
    @JsonProperty("forwardingStrategy") // must compare to engine
    public boolean forwardingStrategy = true;

    @JsonProperty("device_type")
    public DeviceType deviceType;

    @JsonProperty("participantType")
    public String participantType;

    @JsonProperty("options")
    public Options options;

    /**
     * This private no-arg constructor lets Jackson build an instance reflectively when reading
     * JSON. Fields then keep their declared defaults, so sync and forwardingStrategy are true.
     */
    private JoinParameters() {
    }

    public JoinParameters(@NonNull String sdpVersion,
                          DeviceType deviceType,
                          boolean listenerMode,
                          @NonNull VideoForwardingStrategy videoForwardingStrategy,
                          @Nullable Integer maxVideoForwarding,
                          @NonNull Constraints constraints,
                          boolean spatialAudio,
                          @NonNull MultiStreamOption supportedMultiScreenShare) {
        this.sdpVersion = sdpVersion;
        this.deviceType = deviceType;
        // listenerMode only ever produces "LISTENER" when true or "USER" when false.
        this.participantType = listenerMode ? "LISTENER" : "USER";

        // The remaining arguments go into Options, which is written as the nested "options"
        // object.
        this.options = new Options(videoForwardingStrategy, maxVideoForwarding, constraints, spatialAudio, supportedMultiScreenShare);
    }

    public static class Options {
        @NonNull
        public VideoForwardingStrategy forwardingStrategy = VideoForwardingStrategy.LAST_SPEAKER;

        @Nullable
        public Integer maxVideoForwarding;

        @NonNull
        public Constraints constraints = new Constraints();

        public boolean spatialAudio;

        /**
         * All three spatial audio styles are always advertised. Arrays.asList returns a fixed-size
         * list, so add or remove on it throws UnsupportedOperationException, although the field
         * itself can be reassigned.
         */
        public List<String> supportedSpatialAudioStyles = Arrays.asList("disabled", "individual", "shared");

        /**
         * Holds the string from getMappedName rather than the enum, so the JSON carries that
         * mapped name.
         */
        public String supportedMultiScreenShare;

        /**
         * Keeps the defaults: LAST_SPEAKER forwarding, a fresh Constraints, and null for both
         * maxVideoForwarding and supportedMultiScreenShare.
         */
        Options() {
        }

        public Options(@NonNull VideoForwardingStrategy forwardingStrategy, @Nullable Integer maxVideoForwarding, @NonNull Constraints constraints, boolean spatialAudio, @NonNull MultiStreamOption supportedMultiScreenShare) {
            this.forwardingStrategy = forwardingStrategy;
            this.maxVideoForwarding = maxVideoForwarding;
            this.constraints = constraints;
            this.spatialAudio = spatialAudio;
            this.supportedMultiScreenShare = supportedMultiScreenShare.getMappedName();
        }
    }
}
