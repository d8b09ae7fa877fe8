// Stand-in for the WebRTC fork's CodecDescriptorFactory: the registries of hardware codec prefixes (encoders per
// mime type, decoders) that the SDK extends for some devices, and the switch for Google's software codecs.
package org.webrtc;

import org.webrtc.codecs.CodecDescriptor;

import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CodecDescriptorFactory {

    public static class Registry {
        private final List<CodecDescriptor> descriptors = new CopyOnWriteArrayList<>();

        public void register(CodecDescriptor descriptor) {
            descriptors.add(descriptor);
        }
    }

    private static final EnumMap<VideoCodecMimeType, Registry> encoders = new EnumMap<>(VideoCodecMimeType.class);
    private static final Registry decoders = new Registry();
    private static volatile boolean omxGoogle;

    public static synchronized Registry getEncoders(VideoCodecMimeType type) {
        Registry registry = encoders.get(type);
        if (null == registry) {
            registry = new Registry();
            encoders.put(type, registry);
        }
        return registry;
    }

    public static Registry getDecoders() {
        return decoders;
    }

    public static void activateOMXGoogle(boolean activate) {
        omxGoogle = activate;
    }
}
