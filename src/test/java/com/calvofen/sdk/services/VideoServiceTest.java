/*
 * Checks local camera video inside a conference, its refusal when no conference is joined, and
 * that stopping and then starting a remote participant's video sends one stop request and one
 * start request to the backend. MediaFixtures supplies the cameras, the local media stream and the
 * remote participant that the assertions read.
 */
package com.calvofen.sdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calvofen.CalvofenSDK;
import com.calvofen.android.media.errors.MediaEngineException;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.services.media.MediaState;
import com.calvofen.testing.SdkTestCase;

import org.junit.Test;

public class VideoServiceTest extends SdkTestCase {

    @Test
    public void localVideoStartsAndStopsTheCamera() throws Throwable {
        MediaFixtures.cameras();
        joinConference("room");

        assertTrue(await(CalvofenSDK.video().getLocal().start()));
        assertEquals(MediaState.STARTED, CalvofenSDK.conference().getCurrentConference().getVideoState());
        // The first local stream must now carry at least one video track.
        assertFalse(MediaFixtures.local().streams().get(0).videoTracks().isEmpty());

        assertTrue(await(CalvofenSDK.video().getLocal().stop()));
        assertEquals(MediaState.STOPPED, CalvofenSDK.conference().getCurrentConference().getVideoState());
    }

    @Test
    public void localVideoOutsideAConferenceIsRefused() throws Throwable {
        // Only a session is opened here; no conference is joined.
        MediaFixtures.cameras();
        openSession();

        try {
            await(CalvofenSDK.video().getLocal().start());
            fail("no conference to send video to");
        } catch (MediaEngineException expected) {
        }
    }

    @Test
    public void remoteVideoStopsAndStarts() throws Throwable {
        recordRequests();
        openSession();
        await(CalvofenSDK.conference().demo());
        Participant remote = MediaFixtures.remote();

        assertTrue(await(CalvofenSDK.video().getRemote().stop(remote)));
        assertTrue(await(CalvofenSDK.video().getRemote().start(remote)));
        // Each call maps to one request on the participant's media path, so stop and start are
        // each sent exactly once.
        assertEquals(1, sentTo("media/" + remote.getId() + "/stop").size());
        assertEquals(1, sentTo("media/" + remote.getId() + "/start").size());
    }
}
