/*
 * Checks the recording service against the test backend. A started recording sets the local
 * recording flag and is announced to a second participant, Bob, and a stop does the reverse.
 * Stopping when nothing records is rejected by the server. The EventBus subscriber collects status
 * events into a copy-on-write list, so the test can read the list while events are added.
 */
package com.calvofen.sdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calvofen.CalvofenSDK;
import com.calvofen.sdk.events.promises.ServerErrorException;
import com.calvofen.sdk.json.RecordingStatusUpdatedEvent;
import com.calvofen.sdk.models.Conference;
import com.calvofen.testing.Peer;
import com.calvofen.testing.SdkTestCase;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RecordingServiceTest extends SdkTestCase {

    public final List<RecordingStatusUpdatedEvent> statuses = new CopyOnWriteArrayList<>();

    @Subscribe
    public void on(RecordingStatusUpdatedEvent event) {
        statuses.add(event);
    }

    @Test
    public void startAndStopReachBothParticipants() throws Throwable {
        Conference conference = joinConference("recorded");
        Peer bob = new Peer(backend, KEY, "Bob", "ext-bob");
        bob.join(conference.getId());
        // Registering only after both participants have joined keeps earlier status events out, so
        // the final count covers just the start and the stop.
        EventBus.getDefault().register(this);

        assertTrue(await(CalvofenSDK.recording().start()));
        waitFor(() -> CalvofenSDK.recording().isRecording());
        assertEquals("RECORDING", bob.awaitMessage("RecordingStatusUpdated").get("recordingStatus"));
        // The conference's recording information must name the local participant as the one
        // recording.
        assertEquals(CalvofenSDK.session().getParticipantId(), conference.getRecordingInformation().getRecordingParticipant());

        // Emptying Bob's inbox means the next awaitMessage can match only the stop's status
        // message, not the one left from the start.
        bob.received.clear();
        assertTrue(await(CalvofenSDK.recording().stop()));
        waitFor(() -> !CalvofenSDK.recording().isRecording());
        assertEquals("NOT_RECORDING", bob.awaitMessage("RecordingStatusUpdated").get("recordingStatus"));
        assertEquals(2, statuses.size());
    }

    @Test
    public void stoppingARecordingThatIsNotRunningFails() throws Throwable {
        joinConference("unrecorded");
        try {
            await(CalvofenSDK.recording().stop());
            fail("stopped a recording that was not running");
        } catch (ServerErrorException expected) {
            // The rejected stop must leave the local recording flag off.
            assertFalse(CalvofenSDK.recording().isRecording());
        }
    }
}
