/*
 * Covers the session lifecycle against the test backend. Opening identifies the participant, and
 * reopening with equal info sends no second identify request, while different info signs in again.
 * Opening before SDK initialization is refused, and update renames the participant. Close leaves
 * any live conference, logs out once and closes the socket. Request counts come from the base
 * class's recording, enabled by recordRequests, and the EventBus subscriber gathers logout events.
 */
package com.calvofen.sdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.calvofen.CalvofenSDK;
import com.calvofen.sdk.events.sdk.SdkLogoutSuccessEvent;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.services.authenticate.WebSocketState;
import com.calvofen.testing.SdkTestCase;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionServiceTest extends SdkTestCase {

    private final List<SdkLogoutSuccessEvent> loggedOut = new CopyOnWriteArrayList<>();

    @Subscribe
    public void on(SdkLogoutSuccessEvent event) {
        loggedOut.add(event);
    }

    @Test
    public void openIdentifiesTheParticipantAndConnectsTheSocket() throws Throwable {
        initialize();

        assertTrue(await(CalvofenSDK.session().open(new ParticipantInfo("Ann", "ext-ann", null))));

        assertTrue(CalvofenSDK.session().isOpen());
        assertEquals("Ann", CalvofenSDK.session().getParticipant().getInfo().getName());
    }

    @Test
    public void openingAgainWithTheSameInfoKeepsTheSocket() throws Throwable {
        // Recording starts before initialize, so the identify request of the first open is
        // counted.
        recordRequests();
        initialize();
        await(CalvofenSDK.session().open(new ParticipantInfo("Ann", "ext-ann", null)));

        assertTrue(await(CalvofenSDK.session().open(new ParticipantInfo("Ann", "ext-ann", null))));
        assertEquals(1, sentTo("v2/users/identify").size());

        // other info: the socket is closed and the new participant signs in
        assertTrue(await(CalvofenSDK.session().open(new ParticipantInfo("Bob", "ext-bob", null))));
        // The second identify request belongs to Bob; reopening as Ann with equal info added none.
        assertEquals(2, sentTo("v2/users/identify").size());
        assertEquals("Bob", CalvofenSDK.session().getParticipant().getInfo().getName());
    }

    @Test
    public void openBeforeInitializeRejects() {
        Throwable error = assertThrows(IllegalStateException.class,
                () -> await(CalvofenSDK.session().open(new ParticipantInfo("Ann", "ext-ann", null))));
        assertTrue(error.getMessage(), error.getMessage().contains("CalvofenSDK.initialize"));
    }

    @Test
    public void updateRenamesTheParticipant() throws Throwable {
        initialize();
        await(CalvofenSDK.session().open(new ParticipantInfo("Ann", "ext-ann", null)));

        assertTrue(await(CalvofenSDK.session().update("Ann B", "http://localhost/ann.png")));

        assertEquals("Ann B", CalvofenSDK.session().getParticipantInfo().getName());
        assertEquals("http://localhost/ann.png", CalvofenSDK.session().getParticipantInfo().getAvatarUrl());
    }

    @Test
    public void closeLeavesTheLiveConferenceFirst() throws Throwable {
        // joinConference leaves the session open with a live conference, so close has to leave
        // that conference before the session ends.
        joinConference("weekly");

        assertTrue(await(CalvofenSDK.session().close()));

        assertFalse(CalvofenSDK.conference().isLive());
        assertFalse(CalvofenSDK.session().isOpen());
    }

    // a second close has nobody to log out and sends nothing
    @Test
    public void closeLogsOutAndClosesTheSocket() throws Throwable {
        // Registered before anything runs, so the logout events from both close calls are counted.
        EventBus.getDefault().register(this);
        recordRequests();
        initialize();
        await(CalvofenSDK.session().open(new ParticipantInfo("Ann", "ext-ann", null)));

        assertTrue(await(CalvofenSDK.session().close()));
        assertTrue(await(CalvofenSDK.session().close()));

        assertFalse(CalvofenSDK.session().isOpen());
        assertEquals(WebSocketState.CLOSED, CalvofenSDK.session().socketState());
        assertEquals(1, sentTo("v1/users/logout").size());
        // Each close posts a logout success event, even the second one, which sends no request.
        assertEquals(2, loggedOut.size());
    }
}
