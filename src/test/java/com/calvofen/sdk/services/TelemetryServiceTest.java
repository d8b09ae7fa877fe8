/*
 * Drives the telemetry service with Robolectric's main looper as its clock and counts what the
 * local backend receives for each upload kind: device information, webrtc stats, dvc reports and
 * events. runFor advances that clock a second at a time, so timing limits are checked by counting
 * uploads before and after a given number of seconds. Telemetry starts on joining a conference
 * created with the dolbyVoice metadata flag and stops on leaving. A backend configuration can keep
 * it in the starting state, and component versions registered by the host app travel with the
 * device information.
 */
package com.calvofen.sdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calvofen.CalvofenSDK;
import com.calvofen.sdk.json.internal.MetadataHolder;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.services.builders.ConferenceCreateOptions;
import com.calvofen.sdk.services.builders.ConferenceJoinOptions;
import com.calvofen.sdk.services.telemetry.TelemetryState;
import com.calvofen.sdk.services.telemetry.device.DeviceInformation;
import com.calvofen.sdk.telemetry.UserActionType;
import com.calvofen.testing.SdkTestCase;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.time.Duration;
import java.util.Map;

/** The telemetry endpoints are fixed at localhost:8080 (R.string.telemetry), so the backend runs there. */
public class TelemetryServiceTest extends SdkTestCase {

    @Override
    protected int backendPort() {
        return 8080;
    }

    /** Joins a Dolby Voice conference (its engine gives the dvc stats and dump). */
    private void join() throws Throwable {
        Conference created = await(CalvofenSDK.conference().create(new ConferenceCreateOptions.Builder()
                .setConferenceAlias("weekly").setMetadataHolder(new MetadataHolder().putValue("dolbyVoice", true)).build()));
        await(CalvofenSDK.conference().join(new ConferenceJoinOptions.Builder(created).build()));
    }

    /** Lets the SDK's clock run for these seconds, a second at a time, the uploads' answers coming in between. */
    private static void runFor(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(30);
        }
        // A final idle runs whatever the last tick posted without a delay.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void post(String component) {
        // Each call posts one event whose component field is the given name, which the tests then
        // look for in the uploaded batches.
        CalvofenSDK.telemetry().post("info", UserActionType.DnrStatusChanged, component, "toggle", "on", null);
    }

    @Test
    public void inAConferenceTheDeviceMetricsEventsAndDvcReportReachTheTelemetryEndpoints() throws Throwable {
        openSession();
        CalvofenSDK.telemetry().registerComponent("my-app", "1.2");
        join();
        assertEquals(TelemetryState.STARTED, CalvofenSDK.telemetry().getState());

        post("MyScreen");
        // Thirty seconds are enough for a device upload, the first webrtc batch and the posted
        // event to go out.
        runFor(30);

        waitFor(() -> backend.uploads("telemetry:webrtc") == 1);
        JsonObject device = JsonParser.parseString(backend.uploaded("telemetry:device").get(0)).getAsJsonObject();
        assertEquals("1.2", device.getAsJsonObject("metrics").getAsJsonObject("componentsVersion").get("my-app").getAsString());
        assertTrue(String.join("", backend.uploaded("events")).contains("\"component\":\"MyScreen\""));
        // The webrtc upload is an object with one entry per sample, and its first entry must carry
        // both metrics and dvcStats.
        JsonObject tick = JsonParser.parseString(backend.uploaded("telemetry:webrtc").get(0)).getAsJsonObject()
                .entrySet().iterator().next().getValue().getAsJsonObject();
        assertTrue(tick.has("metrics") && tick.has("dvcStats"));

        await(CalvofenSDK.conference().leave());
        // The dvc report goes out once, after the conference is left.
        waitFor(() -> backend.uploads("telemetry:dvc") == 1);
        assertEquals(TelemetryState.STOPPED, CalvofenSDK.telemetry().getState());
    }

    @Test
    public void statsGoOutOnceEveryBatchTicksWithOneSampleATick() throws Throwable {
        openSession();
        join();

        // After twenty seconds no stats batch has gone out; by thirty seconds exactly one has,
        // holding three entries.
        runFor(20);
        assertEquals(0, backend.uploads("telemetry:webrtc"));

        runFor(10);
        waitFor(() -> backend.uploads("telemetry:webrtc") == 1);
        assertEquals(3, JsonParser.parseString(backend.uploaded("telemetry:webrtc").get(0)).getAsJsonObject().size());
    }

    @Test
    public void eventsWaitFlushSecondsAndGoOutTogether() throws Throwable {
        openSession();
        join();
        post("First");
        runFor(1);
        post("Second");
        post("Third"); // most likely in the same millisecond

        // Eight seconds after the first post nothing has been sent, and by eleven one batch holds
        // all three events, so later posts join the pending batch instead of starting their own
        // wait.
        runFor(7);
        assertEquals(0, backend.uploads("events"));

        runFor(3);
        waitFor(() -> backend.uploads("events") == 1);
        String batch = backend.uploaded("events").get(0);
        assertTrue(batch.contains("\"component\":\"First\"") && batch.contains("\"component\":\"Second\""));
        assertTrue(batch, batch.contains("\"component\":\"Third\""));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aConfigurationThatDisablesTheDeviceAndWebRtcPartsHoldsTheirUploadsBack() throws Throwable {
        // The backend's configuration map is edited in place before the session opens and the
        // conference is joined.
        Map<String, Object> configuration = backend.telemetryConfiguration();
        ((Map<String, Object>) configuration.get("webrtc")).put("enabled", false);
        ((Map<String, Object>) configuration.get("device")).put("enabled", false);
        openSession();
        join();

        runFor(30);

        // With both parts disabled, telemetry is still in STARTING after thirty seconds.
        assertEquals(TelemetryState.STARTING, CalvofenSDK.telemetry().getState());
        assertEquals(0, backend.uploads("telemetry:device"));
        assertEquals(0, backend.uploads("telemetry:webrtc"));
    }

    @Test
    public void theSdksOwnComponentNamesAreRefusedAndAComponentKeepsItsFirstVersion() throws Throwable {
        initialize();
        // android-sdk is the SDK's own component name, so this registration is ignored and the
        // reported version stays the SDK's.
        CalvofenSDK.telemetry().registerComponent("android-sdk", "0.1");
        CalvofenSDK.telemetry().registerComponent("my-app", "1.0");
        // A second version for an already registered name is ignored, so the first registration's
        // 1.0 is kept.
        CalvofenSDK.telemetry().registerComponent("my-app", "2.0");

        DeviceInformation information = await(CalvofenSDK.telemetry().deviceInformation());

        assertEquals("3.11.0", information.getComponentsVersion().get("android-sdk"));
        assertEquals("1.0", information.getComponentsVersion().get("my-app"));
    }
}
