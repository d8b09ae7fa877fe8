/*
 * Models a JSON payload with the keys user, sync, options and sdp_version. The public constructor
 * turns the caller's choices into a UserCommand, whose type is "LISTENER" or "USER", and an
 * Options block whose unset fields keep their defaults. ParamsHolder contents can be added to the
 * user afterwards through setParamsHolder. The no-argument constructors give Jackson a way to
 * create instances when reading such JSON back.
 */
package com.calvofen.sdk.json;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.calvofen.sdk.json.internal.ParamsHolder;
import com.calvofen.sdk.media.constraints.Constraints;
import com.calvofen.sdk.models.ListenType;
import com.calvofen.sdk.models.VideoForwardingStrategy;
import com.calvofen.sdk.services.conference.MultiStreamOption;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * When reading, keys with no matching field are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JoinParameters {
    @JsonProperty("user")
    public UserCommand user;

    /**
     * Defaults to true, and no constructor changes it.
     */
    @JsonProperty("sync")
    public boolean sync = true;

    @JsonProperty("options")
    public Options options;

    @JsonProperty("sdp_version")
    public String sdpVersion;

    public static class UserCommand {
        /**
         * Defaults to "USER"; only the package-private constructor keeps this default, while the
         * public one always overwrites it.
         */
        public String type = "USER";
        public Map<String, Object> params;

        UserCommand() {

        }

        public UserCommand(@NonNull String type) {
            this.type = type;
        }

        @NonNull
        public UserCommand setParamsHolder(@Nullable ParamsHolder paramsHolder) {
            if (null != paramsHolder)
                params = paramsHolder.build();
            return this;
        }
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
         * The public constructor never sets this list, so it always holds these three styles.
         * Arrays.asList gives a fixed-size list, so add or remove throws
         * UnsupportedOperationException.
         */
        public List<String> supportedSpatialAudioStyles = Arrays.asList("disabled", "individual", "shared");
        public String supportedMultiScreenShare;
        public ListenType listenMode = ListenType.REGULAR;

        Options() {

        }

        public Options(@NonNull VideoForwardingStrategy forwardingStrategy,
                       @Nullable Integer maxVideoForwarding,
                       @NonNull Constraints constraints,
                       boolean spatialAudio,
                       @NonNull MultiStreamOption supportedMultiScreenShare,
                       @NonNull ListenType type) {
            this.forwardingStrategy = forwardingStrategy;
            this.maxVideoForwarding = maxVideoForwarding;
            this.constraints = constraints;
            this.spatialAudio = spatialAudio;
            // Stores the option's mapped name as a plain string, so JSON carries that name rather
            // than the enum constant.
            this.supportedMultiScreenShare = supportedMultiScreenShare.getMappedName();
            this.listenMode = type;
        }
    }

    private JoinParameters() {
        //should not be called
    }

    public JoinParameters(@NonNull String sdpVersion,
                          boolean listenerMode,
                          @NonNull VideoForwardingStrategy videoForwardingStrategy,
                          @Nullable Integer maxVideoForwarding,
                          @NonNull Constraints constraints,
                          boolean spatialAudio,
                          @NonNull MultiStreamOption supportedMultiScreenShare,
                          @NonNull ListenType type) {
        this.sdpVersion = sdpVersion;
        // listenerMode only picks the user type string; the ListenType argument goes separately to
        // options.listenMode, so the two settings are independent and can disagree.
        this.user = new UserCommand(listenerMode ? "LISTENER" : "USER");
        this.options = new Options(videoForwardingStrategy, maxVideoForwarding, constraints, spatialAudio, supportedMultiScreenShare, type);
    }
}
