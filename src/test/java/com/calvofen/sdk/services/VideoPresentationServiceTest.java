/*
 * Walks a video presentation through start, pause, play, seek and stop. At each step it checks the
 * state the promise resolves with, what the second participant receives, and the service's current
 * presentation. It also checks that leaving ends a paused presentation and that seeking with no
 * presentation is refused. The EventBus subscriber collects the types of presentation events seen
 * by the local SDK.
 */
package com.calvofen.sdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.calvofen.CalvofenSDK;
import com.calvofen.sdk.json.Event;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.services.presentation.PresentationState;
import com.calvofen.sdk.services.presentation.video.VideoPresentation;
import com.calvofen.testing.Peer;
import com.calvofen.testing.SdkTestCase;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoPresentationServiceTest extends SdkTestCase {

    public final List<String> events = new CopyOnWriteArrayList<>();

    @Subscribe
    public void on(Event event) {
        // Only types starting with VideoPresentation are kept, so other conference events do not
        // inflate the count checked at the end.
        if (event.getType().startsWith("VideoPresentation")) events.add(event.getType());
    }

    @Test
    public void startPausePlaySeekStopReachTheOtherParticipant() throws Throwable {
        Conference conference = joinConference("movie");
        Peer bob = new Peer(backend, KEY, "Bob", "ext-bob");
        bob.join(conference.getId());
        EventBus.getDefault().register(this);
        VideoPresentationService videos = CalvofenSDK.videoPresentation();
        // the service parks each promise once the HTTP answer is handled on the main looper, which
        // the test runs in steps, while the socket hands the event over on its own thread
        backend.pushDelayMs = 300;

        VideoPresentation started = await(videos.start("https://localhost/movie.mp4"));
        assertEquals(PresentationState.STARTED, started.state);
        assertEquals("https://localhost/movie.mp4", bob.awaitMessage("VideoPresentationStarted").get("url"));
        assertEquals(PresentationState.PAUSED, await(videos.pause(1500)).state);
        assertEquals(1500, ((Number) bob.awaitMessage("VideoPresentationPause").get("timestamp")).intValue());
        // Pausing at 1500 also stores 1500 as the presentation's lastSeekTimestamp.
        assertEquals(1500, videos.getCurrentPresentation().lastSeekTimestamp);
        assertEquals(conference.getId(), videos.getCurrentPresentation().conferenceId);
        assertEquals(PresentationState.PLAY, await(videos.play()).state);
        bob.awaitMessage("VideoPresentationPlay");
        VideoPresentation seek = await(videos.seek(4000));
        assertEquals(4000, seek.lastSeekTimestamp);
        assertEquals(4000, ((Number) bob.awaitMessage("VideoPresentationSeek").get("timestamp")).intValue());
        assertEquals(PresentationState.STOP, await(videos.stop()).state);
        bob.awaitMessage("VideoPresentationStopped");

        // After stop the service holds no presentation, and one event arrived for each of the five
        // steps.
        assertNull(videos.getCurrentPresentation());
        assertEquals(5, events.size());
    }

    @Test
    public void leavingTheConferenceEndsAPausedPresentation() throws Throwable {
        joinConference("paused-movie");
        VideoPresentationService videos = CalvofenSDK.videoPresentation();
        // Uses the same push delay as the first test, for the same reason.
        backend.pushDelayMs = 300;
        await(videos.start("https://localhost/movie.mp4"));
        await(videos.pause(1500));

        await(CalvofenSDK.conference().leave());

        // Waited for rather than asserted at once, because the presentation may be cleared after
        // the leave promise resolves.
        waitFor(() -> null == videos.getCurrentPresentation());
    }

    @Test
    public void seekingWithNoPresentationFails() throws Throwable {
        joinConference("no-movie");
        try {
            // With nothing presented, seek rejects with IllegalStateException, which await
            // rethrows into this catch.
            await(CalvofenSDK.videoPresentation().seek(1000));
            fail("seeked with no presentation");
        } catch (IllegalStateException expected) {
            assertNull(CalvofenSDK.videoPresentation().getCurrentPresentation());
        }
    }
}
