// Stand-in for the WebRTC fork's MediaCodecVideoHelperFactory: lists the platform's video codecs and holds the
// listener told when a hardware encoder fails to start.
package org.webrtc;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.ArrayList;

public class MediaCodecVideoHelperFactory {

    public interface IOnHardwareEncoderFailedInitListener {
        void onHardwareEncoderInitFailed(Throwable throwable);
    }

    public static IOnHardwareEncoderFailedInitListener hardwareEncoderFailedInitListener;

    public static ArrayList<MediaCodecInfo> getCodecs() {
        ArrayList<MediaCodecInfo> codecs = new ArrayList<>();
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            for (String type : info.getSupportedTypes()) {
                if (type.startsWith("video/")) {
                    codecs.add(info);
                    break;
                }
            }
        }
        return codecs;
    }
}
