/*
 * Exercises screen sharing inside a Robolectric activity. The capture permission is requested
 * through startActivityForResult and the granted result is fed back. Consuming the rights then
 * starts a foreground capture service, whose notification and outgoing offer are checked. Bob, a
 * second participant, acts as the observer: a share counts as reaching him when one of his
 * received OfferCreated messages has an SDP mentioning screenshare. A custom capturer path and a
 * rejected stop are covered as well, and the subscriber collects StopScreenShareAnswerEvent
 * instances to show whether each stop succeeded.
 */
package com.calvofen.sdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.calvofen.CalvofenSDK;
import com.calvofen.android.media.utils.VideoCapturerBundle;
import com.calvofen.android.media.utils.VideoCapturerProvider;
import com.calvofen.sdk.events.promises.ServerErrorException;
import com.calvofen.sdk.events.sdk.StopScreenShareAnswerEvent;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.services.screenshare.ScreenCapturerService;
import com.calvofen.testing.Peer;
import com.calvofen.testing.SdkTestCase;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.VideoCapturer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScreenShareServiceTest extends SdkTestCase {

    public final List<StopScreenShareAnswerEvent> stops = new CopyOnWriteArrayList<>();

    @Subscribe
    public void on(StopScreenShareAnswerEvent event) {
        stops.add(event);
    }

    @Test
    public void permissionStartThroughTheForegroundServiceAndStop() throws Throwable {
        Conference conference = joinConference("screens");
        Peer bob = new Peer(backend, KEY, "Bob", "ext-bob");
        bob.join(conference.getId());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenCapturerService.register(activity);
        ScreenShareService screenShare = CalvofenSDK.screenShare();

        assertTrue(screenShare.sendUserPermissionRequest(activity));
        // Robolectric records the activity started for result, and its request code is what
        // onActivityResult must get back to accept the grant.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertTrue(screenShare.onActivityResult(request.requestCode, Activity.RESULT_OK, new Intent()));
        // Clearing Bob's inbox first means only an offer sent after consumeRightsToScreenShare can
        // satisfy offerWithScreenShare.
        bob.received.clear();
        screenShare.consumeRightsToScreenShare();

        waitFor(() -> null != shadowOf(activity).peekNextStartedService());
        // Robolectric only records a started service, so the service is built from the intent the
        // activity started and its onStartCommand is driven by hand.
        ScreenCapturerService service = Robolectric.buildService(ScreenCapturerService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1).get();
        assertEquals(activity.getString(com.calvofen.sdk.R.string.screenshare_session_started),
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
        waitFor(() -> offerWithScreenShare(bob));
        assertTrue(CalvofenSDK.conference().getCurrentConference().isScreenShareOn());

        // Registered only now, so stops holds just the answer to this stop.
        EventBus.getDefault().register(this);
        assertTrue(await(screenShare.stopScreenShare()));
        // Stopping the share must also stop the capture service that the activity started.
        assertNotNull(shadowOf(activity).getNextStoppedService());
        assertFalse(CalvofenSDK.conference().getCurrentConference().isScreenShareOn());
        assertTrue(stops.get(0).isSuccess);
    }

    @Test
    public void customScreenShareStartsTheProvidedCapturer() throws Throwable {
        Conference conference = joinConference("custom-screens");
        Peer bob = new Peer(backend, KEY, "Bob", "ext-bob");
        bob.join(conference.getId());
        bob.received.clear();

        assertTrue(await(CalvofenSDK.screenShare().startCustomScreenShare(new VideoCapturerProvider() {
            @Override
            public VideoCapturerBundle createVideoCapturer(String name) {
                // The capturer gets an empty Intent and no callback, because the test only looks
                // for the offer that announces the share.
                return new VideoCapturerBundle(new ScreenCapturerAndroid(new Intent(), null), 1280, 720, 15);
            }

            @Override
            public void onVideoCapturerDisposed(VideoCapturer videoCapturer) {
            }
        })));
        waitFor(() -> offerWithScreenShare(bob));
        assertTrue(CalvofenSDK.conference().getCurrentConference().isScreenShareOn());
    }

    @Test
    public void stoppingAScreenShareThatIsNotRunningFails() throws Throwable {
        joinConference("no-screens");
        // Registered before the stop, so the failed answer event is captured along with the thrown
        // error.
        EventBus.getDefault().register(this);
        try {
            await(CalvofenSDK.screenShare().stopScreenShare());
            fail("stopped a screen share that was not running");
        } catch (ServerErrorException expected) {
            assertEquals(ServerErrorOrigin.STOP_SCREENSHARE, expected.origin);
            assertFalse(stops.get(0).isSuccess);
        }
    }

    @SuppressWarnings("unchecked")
    private static boolean offerWithScreenShare(Peer peer) {
        for (Map<String, Object> message : peer.received) {
            if ("OfferCreated".equals(message.get("type"))
                    && String.valueOf(((Map<String, Object>) message.get("description")).get("sdp")).contains("screenshare")) return true;
        }
        return false;
    }
}
