package com.calvofen.sdk.media.constraints;

/**
 * Which local media a participant joins with; sent as the join constraints.
 */
public class Constraints {
    public boolean audio = true;
    public boolean video = false;

    public Constraints() {
    }

    public Constraints(boolean audio) {
        this.audio = audio;
    }

    public Constraints(boolean audio, boolean video) {
        this.audio = audio;
        this.video = video;
    }
}
