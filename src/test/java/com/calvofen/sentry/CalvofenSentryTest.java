/*
 * Checks the crash reporting wrapper against the test backend. An exception handed to onException
 * should arrive there as an event with its message, the device's video codecs as extras and an sdk
 * tag. The default uncaught-exception handler should change only when the static override is on.
 * Each test sets the DSN and a host handler first, and afterwards undoes both and the override, so
 * that nothing carries into later tests.
 */
package com.calvofen.sentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.calvofen.testing.SdkTestCase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.Map;

import io.sentry.Sentry;
import io.sentry.SentryUncaughtExceptionHandler;

public class CalvofenSentryTest extends SdkTestCase {

    /**
     * The application's own handler, a no-op; the tests check it by identity.
     */
    private final Thread.UncaughtExceptionHandler host = (thread, throwable) -> { };

    @Before
    public void pointSentryAtTheBackend() {
        // The backend takes a new port on each start, so the DSN naming it is set per test.
        System.setProperty("sentry.dsn", "http://public@localhost:" + backend.port() + "/1");
        // Installed before CalvofenSentry is built, so the tests can tell whether it was replaced.
        Thread.setDefaultUncaughtExceptionHandler(host);
    }

    @After
    public void resetSentry() {
        // Closing the client first stops it sending to a backend that is about to stop.
        Sentry.close();
        System.clearProperty("sentry.dsn");
        CalvofenSentry.enableOverride(false);
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void anExceptionReachesTheDsnsServerWithTheVideoCodecsAndTheSdkTag() throws Exception {
        // One AVC encoder in Robolectric's codec list gives a single extra, "codec.0". It holds
        // the codec name followed by "encoder? true".
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("OMX.test.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480))
                        .setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());

        new CalvofenSentry(RuntimeEnvironment.getApplication()).onException(new IllegalStateException("boom"));

        // Events reach the backend asynchronously, so the test polls for them.
        waitFor(() -> !backend.sentryEvents().isEmpty());
        Map<String, Object> event = backend.sentryEvents().get(0);
        assertEquals("boom", event.get("message"));
        assertEquals("OMX.test.avc.encoder encoder? true", ((Map<String, Object>) event.get("extra")).get("codec.0"));
        assertEquals("3.8.5", ((Map<String, Object>) event.get("tags")).get("sdk"));
        // By default the host's own handler stays in place.
        assertSame(host, Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void theOverrideKeepsSentrysUncaughtExceptionHandler() {
        // Set before construction, which is where the test expects the override to take effect.
        CalvofenSentry.enableOverride(true);

        new CalvofenSentry(RuntimeEnvironment.getApplication());

        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof SentryUncaughtExceptionHandler);
    }
}
