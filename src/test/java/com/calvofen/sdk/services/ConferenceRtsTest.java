/*
 * Checks that joining an existing conference as a LISTENER with the MIXED listen type makes the
 * SDK an RTS listener, reports RTS progress and delivers a stream. Events are gathered by a
 * ConferenceServiceTest.Posted registered on the default EventBus before the test.
 */
package com.calvofen.sdk.services;

import static org.junit.Assert.assertTrue;

import com.calvofen.CalvofenSDK;
import com.calvofen.sdk.events.sdk.RtsStatusUpdatedEvent;
import com.calvofen.sdk.events.v2.StreamAddedEvent;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.ListenType;
import com.calvofen.sdk.models.v1.RtsStatus;
import com.calvofen.sdk.services.builders.ConferenceJoinOptions;
import com.calvofen.sdk.services.conference.information.ConferenceParticipantType;
import com.calvofen.testing.Peer;
import com.calvofen.testing.SdkTestCase;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;

/** Joining as an RTS listener: the SDK's resources name the RTS server at localhost:8080. */
public class ConferenceRtsTest extends SdkTestCase {

    final ConferenceServiceTest.Posted posted = new ConferenceServiceTest.Posted();

    @Override
    protected int backendPort() {
        return 8080;
    }

    @Before
    public void listen() {
        EventBus.getDefault().register(posted);
    }

    @Test
    public void rtsListenerReceivesTheMixedStream() throws Throwable {
        openSession();
        Peer bob = new Peer(backend, KEY, "Bob", "ext-bob");
        // Bob creates and joins the conference, and the returned id is fetched into a Conference
        // for the SDK to join.
        Conference conference = await(CalvofenSDK.conference().fetchConference(bob.createAndJoin("live")));

        await(CalvofenSDK.conference().join(new ConferenceJoinOptions.Builder(conference)
                .setConferenceParticipantType(ConferenceParticipantType.LISTENER)
                .setListenType(ListenType.MIXED)
                .build()));

        assertTrue(CalvofenSDK.conference().getCurrentConference().isRtsListener());
        // An RTS status of IN_PROGRESS and at least one stream-added event must both be posted.
        waitFor(() -> posted.of(RtsStatusUpdatedEvent.class).stream().anyMatch(e -> RtsStatus.IN_PROGRESS == e.getRtsStatus()));
        waitFor(() -> !posted.of(StreamAddedEvent.class).isEmpty());
        bob.close();
    }
}
