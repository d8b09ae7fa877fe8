/*
 * Groups optional video forwarding settings: a maximum count, a strategy and a participant list. A
 * field left null by the Builder means that setting was not given.
 */
package com.calvofen.sdk.services.builders;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.sdk.models.VideoForwardingStrategy;

import java.util.List;

public class VideoForwardingOptions {
    @Nullable
    private Integer max = null;

    @Nullable
    private VideoForwardingStrategy strategy = null;

    @Nullable
    private List<String> participants = null;

    private VideoForwardingOptions() {
    }

    @Nullable
    public Integer getMaxVideoForwarding() {
        return max;
    }

    @Nullable
    public VideoForwardingStrategy getVideoForwardingStrategy() {
        return strategy;
    }

    @Nullable
    public List<String> getParticipants() {
        return participants;
    }

    public static final class Builder {
        private VideoForwardingOptions options = new VideoForwardingOptions();

        public Builder setMaxVideoForwarding(int max) {
            options.max = max;
            return this;
        }

        public Builder setVideoForwardingStrategy(@NonNull VideoForwardingStrategy strategy) {
            options.strategy = strategy;
            return this;
        }

        public Builder setParticipants(@NonNull List<String> participants) {
            // The list reference itself is stored, so later changes to the caller's list show
            // through getParticipants.
            options.participants = participants;
            return this;
        }

        public VideoForwardingOptions build() {
            // Returns the same instance on every call.
            return options;
        }
    }
}
