// Stand-in for WebRTC's HardwareVideoEncoderFactory: only the list of models kept off H264 hardware encoding,
// which the SDK replaces by reflection on some devices.
package org.webrtc;

import java.util.Arrays;
import java.util.List;

public class HardwareVideoEncoderFactory {
    @SuppressWarnings("unused")
    private static List<String> H264_HW_EXCEPTION_MODELS = Arrays.asList("SAMSUNG-SGH-I337", "Nexus 7", "Nexus 4");
}
