/*
 * Tests of the conference service's media controls after a join: video forwarding limits and
 * strategy, tracking of active speakers and audio levels, and reporting of media-engine errors to
 * the backend. The forwarding tests check the getters afterwards and, through recorded requests,
 * whether a call reached the server. The audio-level test sets a track level by hand and advances
 * the main looper before reading it back.
 */
package com.calvofen.sdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calvofen.CalvofenSDK;
import com.calvofen.android.media.errors.MediaStreamError;
import com.calvofen.android.media.errors.RemoteDescriptionError;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.VideoForwardingStrategy;
import com.calvofen.sdk.services.builders.VideoForwardingOptions;
import com.calvofen.testing.Peer;
import com.calvofen.testing.SdkTestCase;

import org.junit.Test;

import java.time.Duration;
import java.util.Collections;

import okio.Buffer;

public class ConferenceMediaTest extends SdkTestCase {

    @Test
    public void videoForwardingAsksForFewerVideos() throws Throwable {
        joinConference("weekly");

        assertTrue(await(CalvofenSDK.conference().videoForwarding(new VideoForwardingOptions.Builder()
                .setMaxVideoForwarding(2).build())));

        assertEquals(Integer.valueOf(2), CalvofenSDK.conference().getMaxVideoForwarding());
        // Only the maximum was given, and the strategy reads back as LAST_SPEAKER.
        assertEquals(VideoForwardingStrategy.LAST_SPEAKER, CalvofenSDK.conference().getVideoForwardingStrategy());
    }

    @Test
    public void videoForwardingKeepsTheParticipantsItSent() throws Throwable {
        recordRequests();
        joinConference("weekly");
        VideoForwardingOptions participants = new VideoForwardingOptions.Builder()
                .setParticipants(Collections.singletonList("p1")).build();
        assertTrue(await(CalvofenSDK.conference().videoForwarding(participants)));
        // The second recordRequests marks the start of the repeated call: sending the same
        // participant list again must resolve true yet send no videoforwarding request.
        recordRequests();

        assertTrue(await(CalvofenSDK.conference().videoForwarding(participants)));

        assertTrue(sentTo("videoforwarding").isEmpty());
    }

    @Test
    public void videoForwardingRefusesANegativeMaximumAndTheClosestUserWithoutSpatialAudio() throws Throwable {
        joinConference("weekly");
        Integer max = CalvofenSDK.conference().getMaxVideoForwarding();
        // Each invalid set, a maximum of -1 or CLOSEST_USER without spatial audio, must throw
        // IllegalStateException and leave the maximum unchanged.
        for (VideoForwardingOptions options : new VideoForwardingOptions[]{
                new VideoForwardingOptions.Builder().setMaxVideoForwarding(-1).build(),
                new VideoForwardingOptions.Builder().setVideoForwardingStrategy(VideoForwardingStrategy.CLOSEST_USER).build()}) {
            try {
                await(CalvofenSDK.conference().videoForwarding(options));
                fail();
            } catch (IllegalStateException expected) {
                assertEquals(max, CalvofenSDK.conference().getMaxVideoForwarding());
            }
        }
    }

    @Test
    public void activeSpeakersAndAudioLevels() throws Throwable {
        Conference conference = joinConference("weekly");
        Peer bob = new Peer(backend, KEY, "Bob", "ext-bob");
        bob.join(conference.getId());
        // Bob must show up among the active speakers before his Participant is looked up.
        waitFor(() -> CalvofenSDK.conference().activeSpeakers().contains(bob.id));
        Participant participant = CalvofenSDK.conference().findParticipantById(bob.id);
        assertTrue(CalvofenSDK.conference().isSpeaking(participant));

        waitFor(() -> !participant.streams().isEmpty());
        // Level 0.4 is set on the first audio track of Bob's first stream. After the looper
        // advances, audioLevel must read 0.4 within 0.001, and Bob must be the current speaker.
        participant.streams().get(0).audioTracks().get(0).setLevel(0.4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the levels are read every 100 ms

        assertEquals(0.4, CalvofenSDK.conference().audioLevel(participant), 0.001);
        assertEquals(bob.id, CalvofenSDK.conference().currentSpeaker());
    }

    @Test
    public void mediaEngineErrorsAreReportedToTheBackend() throws Throwable {
        recordRequests();
        joinConference("weekly");

        // Of the two errors, the first body recorded at /error must be the RemoteDescriptionError,
        // serialised with errorType and errorDescription.
        CalvofenSDK.conference().tryReportMediaException(new MediaStreamError("not one of the reported kinds"));
        CalvofenSDK.conference().tryReportMediaException(new RemoteDescriptionError("bad answer"));

        waitFor(() -> !sentTo("/error").isEmpty());
        // The recorded request body is copied into an okio Buffer so it can be read as UTF-8.
        Buffer body = new Buffer();
        sentTo("/error").get(0).body().writeTo(body);
        assertEquals("{\"errorType\":\"RemoteDescriptionError\",\"errorDescription\":\"bad answer\"}", body.readUtf8());
    }
}
