/*
 * Mutable holder for a capture width, height and frame rate; the no-argument constructor leaves
 * all three at zero.
 */
package com.calvofen.sdk.media.video;

import androidx.annotation.NonNull;

public class VideoCapturerConstraintsHolder {

    public int width, height, frameRate;

    public VideoCapturerConstraintsHolder(int width, int height, int frameRate) {
        this();
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }

    public VideoCapturerConstraintsHolder() {

    }

    /**
     * Overwrites all three values with those of other, which must not be null, and returns this
     * for chaining.
     */
    @NonNull
    public VideoCapturerConstraintsHolder from(VideoCapturerConstraintsHolder other) {
        this.frameRate = other.frameRate;
        this.width = other.width;
        this.height = other.height;
        return this;
    }
}
