/*
 * Tests for demo conferences, rejoining after the peer connection closes, ICE restart after the
 * WebSocket reconnects, replay of a recorded conference, and status and history queries. Events
 * are gathered by a ConferenceServiceTest.Posted registered on the default EventBus before each
 * test, read by type with of() and as statuses with states(). Rejections are checked with
 * ConferenceServiceTest.rejection. The recovery tests advance Robolectric's main looper with
 * idleFor so that delayed work can run, and one test reaches private fields by reflection to
 * cancel the live socket.
 */
package com.calvofen.sdk.services;

import static com.calvofen.sdk.services.ConferenceServiceTest.rejection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calvofen.CalvofenSDK;
import com.calvofen.sdk.events.sdk.ConferenceHistoryResult;
import com.calvofen.sdk.events.v2.StreamAddedEvent;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.VideoForwardingStrategy;
import com.calvofen.sdk.models.v3.ConferenceStatusResult;
import com.calvofen.sdk.network.websocket.WebSocketBase;
import com.calvofen.sdk.network.websocket.WebSocketProxy;
import com.calvofen.sdk.services.builders.ConferenceCreateOptions;
import com.calvofen.sdk.services.builders.ConferenceJoinOptions;
import com.calvofen.sdk.services.conference.information.ConferenceStatus;
import com.calvofen.sdk.services.conference.information.LocalConferenceType;
import com.calvofen.testing.Peer;
import com.calvofen.testing.SdkTestCase;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.webrtc.PeerConnection.PeerConnectionState;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** Demo, rejoin, replay, status and history. */
public class ConferenceLifeTest extends SdkTestCase {

    /**
     * Shared collector. Tests read it after the actions they trigger and clear it where only later
     * events count.
     */
    final ConferenceServiceTest.Posted posted = new ConferenceServiceTest.Posted();

    @Before
    public void listen() {
        // Registered before each test body, so events from opening the session and joining are
        // captured as well.
        EventBus.getDefault().register(posted);
    }

    @Test
    public void demoJoinsWithTheOwnerTokenAndHearsItsParticipants() throws Throwable {
        openSession();

        Conference demo = await(CalvofenSDK.conference().demo());

        assertTrue(demo.isProtected());
        assertTrue(CalvofenSDK.conference().isLive());
        // Three stream-added events from non-local participants, together with the local user,
        // match the four participants asserted next.
        waitFor(() -> posted.of(StreamAddedEvent.class).stream().filter(e -> !e.participant.isLocal()).count() == 3);
        assertEquals(4, demo.getParticipants().size());
    }

    @Test
    public void rejoinsWhenThePeerConnectionDrops() throws Throwable {
        openSession();
        ConferenceService service = CalvofenSDK.conference();
        Conference conference = await(service.create(new ConferenceCreateOptions.Builder().build()));
        Peer bob = new Peer(backend, KEY, "Bob", "ext-bob");
        bob.join(conference.getId());
        await(service.join(new ConferenceJoinOptions.Builder(conference).build()));
        // a refused join of another conference leaves this one the one to rejoin
        rejection(IllegalStateException.class, service.join(new ConferenceJoinOptions.Builder("other-conference")
                .setVideoForwardingStrategy(VideoForwardingStrategy.CLOSEST_USER).build()));

        // Closing the peer connection stands for the drop. Events are cleared only after the
        // CLOSED state is seen, so the list keeps just the rejoin's statuses.
        CalvofenSDK.mediaDevice().getMedia().closePeerConnection();
        waitFor(() -> PeerConnectionState.CLOSED == service.getPeerConnectionState());
        posted.events.clear();
        // Ten seconds of main-looper time let any delayed rejoin work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        waitFor(() -> posted.states().contains(ConferenceStatus.JOINED) && !service.isRejoining()
                && PeerConnectionState.CONNECTED == service.getPeerConnectionState());
        // The rejoin must post exactly JOINING then JOINED, and the service must still hold the
        // conference it joined before the drop.
        assertEquals(List.of(ConferenceStatus.JOINING, ConferenceStatus.JOINED), posted.states());
        waitFor(() -> posted.of(StreamAddedEvent.class).stream().anyMatch(e -> bob.id.equals(e.participant.getId())));
        assertEquals(conference, service.getConference());
        bob.close();
    }

    @Test
    public void restartsIceWhenTheSocketComesBack() throws Throwable {
        recordRequests();
        Conference conference = joinConference("room");
        // ICE restart is switched on after the join, directly through the service's configuration
        // field.
        CalvofenSDK.conference().ConferenceConfigurations.isICERestartEnabled = true;
        String answers = "/answer/" + CalvofenSDK.session().getParticipantId();
        // The join yields one answer, so a second answer after the reconnect shows that the SDK
        // negotiated again.
        assertEquals(1, sentTo(answers).size());

        // Reflection goes from the session's private webSocket to its webSocketProxy, and
        // cancelling the underlying socket stands for a network loss.
        Field socket = SessionService.class.getDeclaredField("webSocket");
        socket.setAccessible(true);
        Field proxy = WebSocketBase.class.getDeclaredField("webSocketProxy");
        proxy.setAccessible(true);
        ((WebSocketProxy) proxy.get(socket.get(CalvofenSDK.session()))).getWebSocket().cancel();
        waitFor(() -> !CalvofenSDK.session().isOpen());
        // Two seconds of looper time let delayed reconnection work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        waitFor(() -> CalvofenSDK.session().isOpen() && 2 == sentTo(answers).size());
        // Exactly one icerestart request goes to this conference, and the conference stays JOINED.
        assertEquals(1, sentTo(conference.getId() + "/icerestart").size());
        assertEquals(ConferenceStatus.JOINED, conference.getState());
    }

    @Test
    public void replayListensToTheRecordedConference() throws Throwable {
        Conference recorded = joinConference("room");
        Peer bob = new Peer(backend, KEY, "Bob", "ext-bob");
        bob.join(recorded.getId());
        // A recording is started and stopped, and the conference is left, so that the replay below
        // has something to play.
        assertTrue(await(CalvofenSDK.recording().start()));
        assertTrue(await(CalvofenSDK.recording().stop()));
        await(CalvofenSDK.conference().leave());

        // Replaying from offset 0 must give a conference whose alias starts with replay-room, of
        // type REPLAY, with the local user as a listener.
        Conference replay = await(CalvofenSDK.conference().replay(recorded, 0));

        assertTrue(replay.getAlias().startsWith("replay-room"));
        assertEquals(LocalConferenceType.REPLAY, CalvofenSDK.conference().getConferenceType());
        assertTrue(CalvofenSDK.conference().getCurrentConference().isListener());
        // The identity check ties Bob's stream to the replay object itself, not merely an equal
        // conference.
        waitFor(() -> posted.of(StreamAddedEvent.class).stream()
                .anyMatch(e -> e.conference == replay && bob.id.equals(e.participant.getId())));
        bob.close();
    }

    @Test
    public void replayOfAConferenceNeverRecordedRejects() throws Throwable {
        Conference conference = joinConference("room");

        // With no recording, replay must reject and leave the joined conference as the current
        // one.
        rejection(Throwable.class, CalvofenSDK.conference().replay(conference, 0));
        assertEquals(conference, CalvofenSDK.conference().getConference());
    }

    @Test
    public void statusAndHistoryReadTheServer() throws Throwable {
        Conference conference = joinConference("room");
        Peer bob = new Peer(backend, KEY, "Bob", "ext-bob");
        bob.join(conference.getId());

        ConferenceStatusResult status = (ConferenceStatusResult) await(CalvofenSDK.conference().getConferenceStatus(conference.getId()));
        assertTrue(status.isLive);
        assertEquals("room", status.conferenceAlias);
        assertTrue(status.getConferenceUsers().stream().map(Participant::getId).anyMatch(bob.id::equals));

        await(CalvofenSDK.conference().leave());
        // Bob leaves over REST as well, after which the history must list one item and the status
        // must no longer be live.
        bob.call("POST", "v1/conferences/" + conference.getId() + "/leave", Peer.map());
        ConferenceHistoryResult history = await(CalvofenSDK.conference().conferenceHistory(conference.getId()));
        assertEquals(1, history.items.size());
        assertTrue(history.items.get(0).duration >= 0);
        assertFalse(await(CalvofenSDK.conference().getConferenceStatus(conference.getId())).isLive);
        bob.close();
    }

    @Test
    public void statusOfAnUnknownConferenceRejects() throws Throwable {
        openSession();

        // An id the server does not know must make the status call reject.
        rejection(Throwable.class, CalvofenSDK.conference().getConferenceStatus("no-such-conference"));
    }
}
