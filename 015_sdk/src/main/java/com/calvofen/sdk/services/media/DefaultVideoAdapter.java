package com.calvofen.sdk.services.media;

import androidx.annotation.NonNull;

import com.calvofen.CalvofenSDK;
import com.calvofen.android.media.stream.MediaStreamType;
import com.calvofen.sdk.media.camera.CameraCapturerProvider;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sets the camera capture format from each remote offer: the size the offer accepts to receive
 * (a=imageattr ... recv [x=W,y=H]) and its frame rate (a=framerate). What the offer leaves out
 * keeps the DEFAULT value.
 */
public class DefaultVideoAdapter implements VideoAdapter {

    public static class VideoFormat {
        public final int width;
        public final int height;
        public final int fps;

        public VideoFormat(int width, int height, int fps) {
            this.width = width;
            this.height = height;
            this.fps = fps;
        }
    }

    /**
     * Capture format used until an offer asks for another one.
     */
    public static final VideoFormat DEFAULT = new VideoFormat(1280, 720, 30);

    private static final Pattern IMAGE_ATTR = Pattern.compile("a=imageattr:\\S+ .*recv \\[x=(\\d+),y=(\\d+)\\]");
    private static final Pattern FRAMERATE = Pattern.compile("a=framerate:(\\d+(?:\\.\\d+)?)");

    @Override
    public void updateSDP(@NonNull String sdp) {
        VideoFormat format = fromSdp(sdp);
        CameraCapturerProvider provider = CalvofenSDK.mediaDevice().getVideoCapturerProvider(MediaStreamType.Camera);
        // Only a running camera capturer is changed; the next one starts with the provider's own
        // constraints.
        if (null != provider) provider.changeCaptureFormat(format.width, format.height, format.fps);
    }

    @NonNull
    static VideoFormat fromSdp(@NonNull String sdp) {
        int width = DEFAULT.width;
        int height = DEFAULT.height;
        int fps = DEFAULT.fps;

        Matcher size = IMAGE_ATTR.matcher(sdp);
        if (size.find()) {
            width = Integer.parseInt(size.group(1));
            height = Integer.parseInt(size.group(2));
        }

        Matcher rate = FRAMERATE.matcher(sdp);
        if (rate.find()) fps = (int) Double.parseDouble(rate.group(1));

        return new VideoFormat(width, height, fps);
    }
}
