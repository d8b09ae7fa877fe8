package com.calvofen.sdk.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ProviderInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.webrtc.HardwareVideoEncoderFactory;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EnableDeviceSupportManifestComponentTest {

    private static void attach(String authority) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        new EnableDeviceSupportManifestComponent().attachInfo(RuntimeEnvironment.getApplication(), info);
    }

    @SuppressWarnings("unchecked")
    private static List<String> h264ExceptionModels() throws Exception {
        Field field = HardwareVideoEncoderFactory.class.getDeclaredField("H264_HW_EXCEPTION_MODELS");
        field.setAccessible(true);
        return (List<String>) field.get(null);
    }

    @Test
    public void aNexus7RazorIsTakenOffTheH264HardwareExceptions() throws Exception {
        ShadowBuild.setModel("Nexus 7");
        ShadowBuild.setProduct("razor");

        attach("com.example.app.EnableDeviceSupportManifestComponent");

        assertTrue(EnableDeviceSupportManifestComponent.HAS_SPECIFIC_DEVICE_MANAGEMENT);
        assertEquals(Arrays.asList("SAMSUNG-SGH-I337", "Nexus 4"), h264ExceptionModels());
    }

    @Test
    public void otherDevicesKeepTheExceptionList() throws Exception {
        List<String> before = h264ExceptionModels();
        ShadowBuild.setModel("Pixel 4");

        attach("com.example.app.EnableDeviceSupportManifestComponent");

        assertFalse(EnableDeviceSupportManifestComponent.HAS_SPECIFIC_DEVICE_MANAGEMENT);
        assertEquals(before, h264ExceptionModels());
    }

    @Test(expected = IllegalStateException.class)
    public void theLibrarysDefaultAuthorityIsRefused() {
        attach("com.calvofen.support.EnableDeviceSupportManifestComponent");
    }
}
