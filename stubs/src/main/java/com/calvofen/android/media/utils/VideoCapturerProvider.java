// Stand-in for the maker's VideoCapturerProvider: what the media engine asks for a capturer (by camera name, or
// null for the default one) and hands it back to once disposed.
package com.calvofen.android.media.utils;

import org.webrtc.VideoCapturer;

public abstract class VideoCapturerProvider {

    public static class Constraints {
        public final int width;
        public final int height;
        public final int frameRate;

        public Constraints(int width, int height, int frameRate) {
            this.width = width;
            this.height = height;
            this.frameRate = frameRate;
        }
    }

    protected Constraints constraints;

    public abstract VideoCapturerBundle createVideoCapturer(String name);

    public abstract void onVideoCapturerDisposed(VideoCapturer videoCapturer);
}
