/*
 * Tests of participant management: kicking, refusing kicks outside a conference or of someone who
 * never joined, granting permissions, and losing rights when a new token arrives. bobJoins puts
 * the SDK user in a conference, waits until Bob, joined through the Peer helper, is known to the
 * SDK, and returns that Participant. PermissionsUpdatedEvent instances are gathered in updates
 * once a test registers this instance on the default EventBus.
 */
package com.calvofen.sdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calvofen.CalvofenSDK;
import com.calvofen.sdk.events.promises.ServerErrorException;
import com.calvofen.sdk.events.sdk.PermissionsUpdatedEvent;
import com.calvofen.sdk.json.ConferencePermission;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.ParticipantPermissions;
import com.calvofen.sdk.models.v1.ConferenceParticipantStatus;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.services.builders.ConferenceCreateOptions;
import com.calvofen.sdk.services.builders.ConferenceJoinOptions;
import com.calvofen.sdk.services.media.MediaState;
import com.calvofen.testing.Peer;
import com.calvofen.testing.SdkTestCase;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

public class ConferenceParticipantsTest extends SdkTestCase {

    private final List<PermissionsUpdatedEvent> updates = new ArrayList<>();

    @Subscribe
    public void onEvent(PermissionsUpdatedEvent event) {
        updates.add(event);
    }

    /** Ann (the SDK) in a conference that Bob then joins: returns Bob as Ann's SDK sees him. */
    private Participant bobJoins(Peer bob) throws Throwable {
        Conference conference = joinConference("weekly");
        bob.join(conference.getId());
        // The lookup is polled until it is non-null, and the same lookup then gives the returned
        // participant.
        waitFor(() -> null != CalvofenSDK.conference().findParticipantById(bob.id));
        return CalvofenSDK.conference().findParticipantById(bob.id);
    }

    @Test
    public void kickRemovesTheParticipant() throws Throwable {
        Peer bob = new Peer(backend, KEY, "Bob", "ext-bob");
        Participant participant = bobJoins(bob);

        assertTrue(await(CalvofenSDK.conference().kick(participant)));

        bob.awaitMessage("ParticipantKicked");
        // Bob receives ParticipantKicked, and the SDK's Participant for him must then turn KICKED.
        waitFor(() -> ConferenceParticipantStatus.KICKED == participant.getStatus());
    }

    @Test
    public void kickOutsideAConferenceOrOfAStrangerIsRefused() throws Throwable {
        openSession();
        // Before any join, kicking the session's own participant is refused with the exact
        // not-in-a-conference message.
        assertRefused("You're not in a conference", CalvofenSDK.session().getParticipant());
        Conference conference = await(CalvofenSDK.conference().create(new ConferenceCreateOptions.Builder().build()));
        await(CalvofenSDK.conference().join(new ConferenceJoinOptions.Builder(conference).build()));
        // Eve is built locally by the participant factory and never joins, so the kick is refused
        // as not in the conference.
        Participant stranger = CalvofenSDK.conference().getParticipantFactory().createParticipant("eve-id", new ParticipantInfo("Eve", "ext-eve", null));
        assertRefused("Participant is not in the conference", stranger);
    }

    /**
     * Expects kick to throw IllegalStateException with exactly this message; a kick that resolves
     * fails the test.
     */
    private static void assertRefused(String message, Participant participant) throws Throwable {
        try {
            await(CalvofenSDK.conference().kick(participant));
            fail();
        } catch (IllegalStateException expected) {
            assertEquals(message, expected.getMessage());
        }
    }

    @Test
    public void updatePermissionsSendsTheParticipantANewToken() throws Throwable {
        Peer bob = new Peer(backend, KEY, "Bob", "ext-bob");
        Participant participant = bobJoins(bob);

        // Bob is granted JOIN and SEND_AUDIO, and he must then receive an UpdateToken message for
        // this conference.
        assertTrue(await(CalvofenSDK.conference().updatePermissions(Collections.singletonList(
                new ParticipantPermissions(participant, EnumSet.of(ConferencePermission.JOIN, ConferencePermission.SEND_AUDIO))))));

        assertEquals(CalvofenSDK.conference().getConferenceId(), bob.awaitMessage("UpdateToken").get("conferenceId"));
    }

    @Test
    public void aNewTokenTakesAwayWhatItNoLongerAllows() throws Throwable {
        Peer bob = new Peer(backend, KEY, "Bob", "ext-bob");
        Participant participant = bobJoins(bob);
        EventBus.getDefault().register(this);
        String ann = CalvofenSDK.session().getParticipantId();
        assertEquals(MediaState.STARTED, CalvofenSDK.conference().getCurrentConference().getAudioState());

        // Bob cuts Ann's permissions down to JOIN alone through the permissions endpoint.
        bob.call("POST", "v1/conferences/" + CalvofenSDK.conference().getConferenceId() + "/permissions", Peer.map("userPermissions",
                Collections.singletonList(Peer.map("userId", ann, "newPermissions", Collections.singletonList("JOIN")))));

        waitFor(() -> !updates.isEmpty());
        // The update carries exactly JOIN, and Ann's audio, started by the join, must then be
        // STOPPED.
        assertEquals(EnumSet.of(ConferencePermission.JOIN), updates.get(0).permissions);
        assertEquals(MediaState.STOPPED, CalvofenSDK.conference().getCurrentConference().getAudioState());
        // With only JOIN left, the kick must fail on the server as a ServerErrorException whose
        // origin is KICK.
        try {
            await(CalvofenSDK.conference().kick(participant));
            fail();
        } catch (ServerErrorException expected) {
            assertEquals(ServerErrorOrigin.KICK, expected.origin);
        }
    }
}
