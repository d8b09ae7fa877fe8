/*
 * Options object built through its nested Builder; it carries only the spatialAudio flag, which
 * defaults to false.
 */
package com.calvofen.sdk.models;

import androidx.annotation.NonNull;

/**
 * Demo options
 */
public class DemoOptions {

    private boolean spatialAudio;

    private DemoOptions() {

    }

    public boolean isSpatialAudio() {
        return spatialAudio;
    }

    public static class Builder {

        private final DemoOptions options;

        public Builder() {
            this.options = new DemoOptions();
        }

        public Builder setSpatialAudio(boolean spatialAudio) {
            options.spatialAudio = spatialAudio;
            return this;
        }

        /**
         * Returns the builder's own instance rather than a copy, so later setter calls still
         * change it.
         */
        @NonNull
        public DemoOptions build() {
            return options;
        }
    }
}
