/*
 * Exercises the conference service end to end against the backend of the base test case: creating,
 * joining in several roles, leaving, and the local queries that follow the conference. Before each
 * test a fresh Posted recorder is registered on the default EventBus, so assertions can read back
 * the SDK's events by type, in posting order. Remote participants are driven through Peer, which
 * joins over the backend and records the socket messages it receives, so a test can check both
 * what the local SDK reports and what the others see. Failures are checked with rejection, which
 * awaits a promise and hands back its error only when it has the expected type.
 */
package com.calvofen.sdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calvofen.CalvofenSDK;
import com.calvofen.sdk.events.error.PermissionRefusedEvent;
import com.calvofen.sdk.events.promises.NotInConferenceException;
import com.calvofen.sdk.events.sdk.ConferenceStatusUpdatedEvent;
import com.calvofen.sdk.events.v2.ParticipantAddedEvent;
import com.calvofen.sdk.events.v2.ParticipantUpdatedEvent;
import com.calvofen.sdk.events.v2.StreamAddedEvent;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.json.internal.MetadataHolder;
import com.calvofen.sdk.json.internal.ParamsHolder;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.VideoForwardingStrategy;
import com.calvofen.sdk.models.v1.ConferenceParticipantStatus;
import com.calvofen.sdk.services.builders.ConferenceCreateOptions;
import com.calvofen.sdk.services.builders.ConferenceJoinOptions;
import com.calvofen.sdk.services.conference.information.ConferenceStatus;
import com.calvofen.testing.Peer;
import com.calvofen.testing.SdkTestCase;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Create, join, leave and the local state queries. */
public class ConferenceServiceTest extends SdkTestCase {

    /** What the SDK posts on its bus, in order. */
    public static class Posted {
        /**
         * Copy-on-write because the bus can deliver on other threads while the test thread
         * iterates in of(); each iteration reads a snapshot, so no ConcurrentModificationException
         * arises.
         */
        final List<Object> events = new CopyOnWriteArrayList<>();

        /**
         * Subscribing to Object makes the recorder receive every event posted on the default bus,
         * since EventBus by default also matches subscribers by the event's supertypes.
         */
        @Subscribe
        public void on(Object event) {
            events.add(event);
        }

        <T> List<T> of(Class<T> type) {
            // Builds a new list on each call. It keeps posting order and includes subclasses of
            // type, because the match uses isInstance rather than class equality.
            List<T> list = new ArrayList<>();
            for (Object event : events) if (type.isInstance(event)) list.add(type.cast(event));
            return list;
        }

        /**
         * Projects the recorded status events to their states in posting order; a create followed
         * by a join, for example, reads CREATING, CREATED, JOINING, JOINED.
         */
        List<ConferenceStatus> states() {
            List<ConferenceStatus> list = new ArrayList<>();
            for (ConferenceStatusUpdatedEvent event : of(ConferenceStatusUpdatedEvent.class)) list.add(event.state);
            return list;
        }
    }

    final Posted posted = new Posted();

    /**
     * JUnit makes a new instance for each test method, so each test registers its own empty
     * recorder and sees only events posted from this point on.
     */
    @Before
    public void listen() {
        EventBus.getDefault().register(posted);
    }

    /**
     * Awaits the promise and returns its error when that error is an instance of type; any other
     * error is rethrown unchanged, so an unexpected failure surfaces with its own stack.
     */
    static <T extends Throwable> T rejection(Class<T> type, com.calvofen.promise.Promise<?> promise) throws Throwable {
        try {
            await(promise);
        } catch (Throwable error) {
            if (type.isInstance(error)) return type.cast(error);
            throw error;
        }
        // fail sits outside the try so that its AssertionError is not caught above, where a type
        // of Throwable would have returned it as the expected error; the return after it only
        // satisfies the compiler.
        fail("resolved");
        return null;
    }

    @Test
    public void createSendsTheAliasParamsAndMetadata() throws Throwable {
        openSession();

        Conference created = await(CalvofenSDK.conference().create(new ConferenceCreateOptions.Builder()
                .setConferenceAlias("weekly")
                .setParamsHolder(new ParamsHolder().setAudioOnly(true))
                .setMetadataHolder(new MetadataHolder().putValue("topic", "plans"))
                .build()));

        assertEquals("weekly", created.getAlias());
        assertTrue(created.isNew());
        assertTrue(created.isAudioOnly());
        // Create alone posts exactly these two states, with no JOINING or JOINED.
        assertEquals(List.of(ConferenceStatus.CREATING, ConferenceStatus.CREATED), posted.states());
        Conference joined = await(CalvofenSDK.conference().join(new ConferenceJoinOptions.Builder(created).build()));
        // The metadata is read from the conference that join returns.
        assertEquals("plans", joined.getMetadata().get("topic"));
    }

    @Test
    public void createBeforeAnySessionRejects() throws Throwable {
        initialize();

        // Only initialized, with no session: create must reject, and the failed call must not open
        // a session as a side effect.
        rejection(Throwable.class, CalvofenSDK.conference().create(new ConferenceCreateOptions.Builder().build()));
        assertFalse(CalvofenSDK.session().isOpen());
    }

    @Test
    public void joinAnnouncesTheRemoteParticipantsAndTheirStreams() throws Throwable {
        // The four states show that the base helper both creates and joins.
        Conference conference = joinConference("room");
        assertEquals(List.of(ConferenceStatus.CREATING, ConferenceStatus.CREATED, ConferenceStatus.JOINING,
                ConferenceStatus.JOINED), posted.states());

        Peer bob = new Peer(backend, KEY, "Bob", "ext-bob");
        bob.join(conference.getId());

        // Polls until Bob is known locally, is ON_AIR and has a stream labelled with his camera
        // suffix, because these arrive asynchronously over the socket.
        waitFor(() -> {
            Participant remote = CalvofenSDK.conference().findParticipantById(bob.id);
            return null != remote && ConferenceParticipantStatus.ON_AIR == remote.getStatus()
                    && remote.streams().stream().anyMatch(stream -> stream.label().endsWith("camera_" + bob.id));
        });
        Participant remote = CalvofenSDK.conference().findParticipantById(bob.id);
        assertEquals("Bob", remote.getInfo().getName());
        // Compared by identity: the added event and the stream event must carry the very
        // Participant object that the lookup returns.
        assertTrue(posted.of(ParticipantAddedEvent.class).stream().anyMatch(e -> remote == e.participant));
        assertTrue(posted.of(StreamAddedEvent.class).stream().anyMatch(e -> remote == e.participant));
        bob.close();
    }

    @Test
    public void joinWithoutTheMicrophonePermissionIsRefused() throws Throwable {
        initialize();
        await(CalvofenSDK.session().open(new ParticipantInfo("Ann", "ext-ann", null)));
        Conference created = await(CalvofenSDK.conference().create(new ConferenceCreateOptions.Builder().build()));

        // Create succeeds but join rejects. The refusal is posted for the microphone, no
        // conference becomes current, and the created conference object itself moves to ERROR.
        rejection(Throwable.class, CalvofenSDK.conference().join(new ConferenceJoinOptions.Builder(created).build()));

        assertEquals(PermissionRefusedEvent.Permission.MICROPHONE, posted.of(PermissionRefusedEvent.class).get(0).permission);
        assertFalse(CalvofenSDK.conference().isInConference());
        assertEquals(ConferenceStatus.ERROR, created.getState());
    }

    @Test
    public void joinAnUnknownConferenceRejects() throws Throwable {
        openSession();

        // The id names no conference on the backend. Besides rejecting, the SDK must post an ERROR
        // status that carries its cause.
        rejection(Throwable.class, CalvofenSDK.conference().join(new ConferenceJoinOptions.Builder("no-such-conference").build()));

        assertFalse(CalvofenSDK.conference().isLive());
        assertTrue(posted.of(ConferenceStatusUpdatedEvent.class).stream().anyMatch(e -> ConferenceStatus.ERROR == e.state && null != e.error));
    }

    @Test
    public void joinWithoutASessionRejects() throws Throwable {
        initialize();

        rejection(Throwable.class, CalvofenSDK.conference().join(new ConferenceJoinOptions.Builder("some-conference").build()));
        assertFalse(CalvofenSDK.conference().isInConference());
    }

    @Test
    public void joinRefusesClosestUserForwardingWithoutSpatialAudio() throws Throwable {
        openSession();
        Conference created = await(CalvofenSDK.conference().create(new ConferenceCreateOptions.Builder().build()));

        // Only IllegalStateException counts here, because rejection rethrows any other error and
        // so fails the test.
        rejection(IllegalStateException.class, CalvofenSDK.conference().join(new ConferenceJoinOptions.Builder(created)
                .setVideoForwardingStrategy(VideoForwardingStrategy.CLOSEST_USER).build()));
        assertFalse(CalvofenSDK.conference().isInConference());
    }

    @Test
    public void listenJoinsWithoutTheMicrophone() throws Throwable {
        initialize();
        await(CalvofenSDK.session().open(new ParticipantInfo("Ann", "ext-ann", null)));
        Conference created = await(CalvofenSDK.conference().create(new ConferenceCreateOptions.Builder().build()));
        Peer bob = new Peer(backend, KEY, "Bob", "ext-bob");
        bob.join(created.getId());

        // Listening joins Ann as a listener: Bob is told her participant type is LISTENER, yet Ann
        // still receives his stream.
        await(CalvofenSDK.conference().listen(created));

        assertTrue(CalvofenSDK.conference().getCurrentConference().isListener());
        assertEquals("LISTENER", bob.awaitMessage("ParticipantAdded").get("participantType"));
        waitFor(() -> posted.of(StreamAddedEvent.class).stream().anyMatch(e -> bob.id.equals(e.participant.getId())));
        bob.close();
    }

    @Test
    public void broadcastJoinsAsASender() throws Throwable {
        openSession();
        Conference created = await(CalvofenSDK.conference().create(new ConferenceCreateOptions.Builder().build()));
        Peer bob = new Peer(backend, KEY, "Bob", "ext-bob");
        bob.join(created.getId());

        // Broadcasting makes Ann a sender: Bob must see an update that puts her ON_AIR with audio.
        await(CalvofenSDK.conference().broadcast(created));

        assertTrue(CalvofenSDK.conference().getCurrentConference().isBroadcaster());
        waitFor(() -> bob.received.stream().anyMatch(m -> "ParticipantUpdated".equals(m.get("type"))
                && "ON_AIR".equals(m.get("status")) && Boolean.TRUE.equals(m.get("audio"))));
        bob.close();
    }

    @Test
    public void leaveEndsTheConferenceForTheOthers() throws Throwable {
        Conference conference = joinConference("room");
        Peer bob = new Peer(backend, KEY, "Bob", "ext-bob");
        bob.join(conference.getId());

        // leave resolves true, and the conference object records LEFT.
        assertTrue(await(CalvofenSDK.conference().leave()));

        assertFalse(CalvofenSDK.conference().isLive());
        assertEquals(ConferenceStatus.LEFT, conference.getState());
        List<ConferenceStatus> states = posted.states();
        // Taking only the last two entries skips the creation and join states that precede them in
        // the same recorder.
        assertEquals(List.of(ConferenceStatus.LEAVING, ConferenceStatus.LEFT), states.subList(states.size() - 2, states.size()));
        waitFor(() -> bob.received.stream().anyMatch(m -> "LEFT".equals(m.get("status"))));
        bob.close();
    }

    @Test
    public void leaveOutsideAConferenceRejects() throws Throwable {
        openSession();

        // Outside a conference the rejection must be the specific NotInConferenceException, not
        // just any error.
        rejection(NotInConferenceException.class, CalvofenSDK.conference().leave());
    }

    @Test
    public void localStateFollowsTheConference() throws Throwable {
        openSession();
        ConferenceService service = CalvofenSDK.conference();
        Conference conference = await(service.create(new ConferenceCreateOptions.Builder().build()));
        // Created but not yet joined: the service reports nothing live, no current conference and
        // no participants.
        assertFalse(service.isLive());
        assertNull(service.getConference());
        assertTrue(service.getParticipants().isEmpty());

        await(service.join(new ConferenceJoinOptions.Builder(conference).build()));

        assertTrue(service.isLive());
        assertTrue(service.isInConference());
        assertEquals(conference.getId(), service.getConferenceId());
        // assertSame: the current conference, the lookup by id and fetchConference all return the
        // instance that create produced.
        assertSame(conference, service.getConference());
        assertSame(conference, service.getConference(conference.getId()));
        assertSame(conference, await(service.fetchConference(conference.getId())));
        // The local participant is found by the session's participant id. It must be listed among
        // the participants and flagged local.
        Participant local = service.findParticipantById(CalvofenSDK.session().getParticipantId());
        assertTrue(service.getParticipants().contains(local));
        assertTrue(local.isLocal());
    }
}
