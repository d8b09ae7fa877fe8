/*
 * Checks the provider that adjusts WebRTC's hardware codec support when the host app starts. It
 * registers extra encoder and decoder prefixes, and on an emulator it turns on the omxGoogle flag
 * and adds a goldfish encoder. It removes a Nexus 7 razor from the H264 hardware exception models
 * and refuses the library's own authority. The helpers read private static WebRTC state by
 * reflection, so each assertion sees what the component changed. attach imitates the host
 * installing the provider with a given authority, after ShadowBuild has set the device the
 * component sees.
 */
package com.calvofen.sdk.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ProviderInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.webrtc.CodecDescriptorFactory;
import org.webrtc.HardwareVideoEncoderFactory;
import org.webrtc.VideoCodecMimeType;
import org.webrtc.codecs.CodecDescriptor;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class EnableDeviceSupportManifestComponentTest {

    private static void attach(String authority) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        // attachInfo is the call through which Android installs a provider and runs its onCreate,
        // and the authority given here decides whether the component accepts it.
        new EnableDeviceSupportManifestComponent().attachInfo(RuntimeEnvironment.getApplication(), info);
    }

    @SuppressWarnings("unchecked")
    private static List<String> h264ExceptionModels() throws Exception {
        // H264_HW_EXCEPTION_MODELS is a private static field of HardwareVideoEncoderFactory, so it
        // is read by reflection.
        Field field = HardwareVideoEncoderFactory.class.getDeclaredField("H264_HW_EXCEPTION_MODELS");
        field.setAccessible(true);
        return (List<String>) field.get(null);
    }

    @SuppressWarnings("unchecked")
    private static List<CodecDescriptor> registered(CodecDescriptorFactory.Registry registry) throws Exception {
        Field field = CodecDescriptorFactory.Registry.class.getDeclaredField("descriptors");
        field.setAccessible(true);
        return (List<CodecDescriptor>) field.get(registry);
    }

    private static List<String> prefixes(CodecDescriptorFactory.Registry registry) throws Exception {
        // Returns each registered descriptor's name prefix, in registration order.
        return registered(registry).stream().map(d -> d.prefix).collect(Collectors.toList());
    }

    @Test
    public void theHostStartingTheAppRegistersTheMissingHardwareCodecsWithWebRtc() throws Exception {
        // As the host does from the manifest's provider entry (authority ${applicationId}.EnableDeviceSupportManifestComponent).
        Robolectric.setupContentProvider(EnableDeviceSupportManifestComponent.class);

        assertTrue(prefixes(CodecDescriptorFactory.getEncoders(VideoCodecMimeType.H264)).containsAll(Arrays.asList(
                "OMX.qcom.video.encoder.", "OMX.MTK.VIDEO.ENCODER.", "OMX.hisi.video.encoder.")));
        assertTrue(prefixes(CodecDescriptorFactory.getEncoders(VideoCodecMimeType.VP8)).contains("OMX.hisi.video.encoder."));
        assertTrue(prefixes(CodecDescriptorFactory.getDecoders()).containsAll(Arrays.asList(
                "OMX.qcom.video.decoder.", "OMX.MTK.VIDEO.DECODER.", "OMX.hisi.video.decoder.")));
    }

    @Test
    public void anEmulatorGetsGooglesSoftwareCodecsAndTheGoldfishOnesFromAndroid12() throws Exception {
        // The hardware name in Build is what marks this device as an emulator for the component.
        ShadowBuild.setHardware("ranchu");

        attach("com.example.app.EnableDeviceSupportManifestComponent");

        Field omxGoogle = CodecDescriptorFactory.class.getDeclaredField("omxGoogle");
        omxGoogle.setAccessible(true);
        assertTrue((Boolean) omxGoogle.get(null));
        CodecDescriptor goldfish = registered(CodecDescriptorFactory.getEncoders(VideoCodecMimeType.H264)).stream()
                .filter(d -> d.prefix.equals("c2.goldfish.h264.encoder.")).findFirst().get();
        // minSdk 31 is the Android 12 API level, from which the goldfish encoder is offered.
        assertEquals(31, goldfish.minSdk);
        assertTrue(goldfish.isEncoder);
    }

    @Test
    public void aNexus7RazorIsTakenOffTheH264HardwareExceptions() throws Exception {
        ShadowBuild.setModel("Nexus 7");
        ShadowBuild.setProduct("razor");

        attach("com.example.app.EnableDeviceSupportManifestComponent");

        assertTrue(EnableDeviceSupportManifestComponent.HAS_SPECIFIC_DEVICE_MANAGEMENT);
        // Nexus 7 is gone, and the other two models stay in their order.
        assertEquals(Arrays.asList("SAMSUNG-SGH-I337", "Nexus 4"), h264ExceptionModels());
    }

    @Test
    public void otherDevicesKeepTheExceptionList() throws Exception {
        // Captured before attach, so the check is that attach leaves the list unchanged.
        List<String> before = h264ExceptionModels();
        ShadowBuild.setModel("Pixel 4");

        attach("com.example.app.EnableDeviceSupportManifestComponent");

        assertFalse(EnableDeviceSupportManifestComponent.HAS_SPECIFIC_DEVICE_MANAGEMENT);
        assertEquals(before, h264ExceptionModels());
    }

    @Test(expected = IllegalStateException.class)
    public void theLibrarysDefaultAuthorityIsRefused() {
        // Attaching with the library's default authority must make attachInfo throw
        // IllegalStateException.
        attach("com.calvofen.support.EnableDeviceSupportManifestComponent");
    }
}
