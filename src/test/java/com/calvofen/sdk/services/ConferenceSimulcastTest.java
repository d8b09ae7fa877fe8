/*
 * Checks quality selection per participant. In a normal conference the backend accepts a request
 * for a peer's quality; in an RTS listener session only the mixer's mix can be given a layer. The
 * class subscribes to RtsLayersEvent itself, but only the second test registers it, so that it can
 * wait for the layers before selecting.
 */
package com.calvofen.sdk.services;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calvofen.CalvofenSDK;
import com.calvofen.sdk.events.sdk.RtsLayersEvent;
import com.calvofen.sdk.exceptions.RtsSimulcastSelectException;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.ListenType;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.v2.ParticipantType;
import com.calvofen.sdk.services.builders.ConferenceJoinOptions;
import com.calvofen.sdk.services.conference.information.ConferenceParticipantType;
import com.calvofen.sdk.services.simulcast.ParticipantQuality;
import com.calvofen.sdk.services.simulcast.Quality;
import com.calvofen.testing.Peer;
import com.calvofen.testing.SdkTestCase;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;

import java.util.Collections;

/** RTS simulcast layers; the SDK's resources name the RTS server at localhost:8080. */
public class ConferenceSimulcastTest extends SdkTestCase {

    /**
     * Set on the bus delivery thread and polled by waitFor; it stays false unless the instance has
     * been registered.
     */
    private boolean layersAnnounced;

    @Subscribe
    public void onEvent(RtsLayersEvent event) {
        layersAnnounced = true;
    }

    @Override
    protected int backendPort() {
        return 8080;
    }

    @Test
    public void simulcastAsksTheBackendForAQualityPerParticipant() throws Throwable {
        Conference conference = joinConference("weekly");
        Peer bob = new Peer(backend, KEY, "Bob", "ext-bob");
        bob.join(conference.getId());

        // The request names Bob by id with SD quality, and the promise must resolve true.
        assertTrue(await(CalvofenSDK.conference().simulcast(Collections.singletonList(new ParticipantQuality(bob.id, Quality.SD)))));
    }

    @Test
    public void anRtsListenerSelectsALayerOfTheMixOnly() throws Throwable {
        openSession();
        EventBus.getDefault().register(this);
        Peer bob = new Peer(backend, KEY, "Bob", "ext-bob");
        // Bob creates and joins "live" and returns its id, which fetchConference turns into the
        // Conference to join.
        Conference conference = await(CalvofenSDK.conference().fetchConference(bob.createAndJoin("live")));
        await(CalvofenSDK.conference().join(new ConferenceJoinOptions.Builder(conference)
                .setConferenceParticipantType(ConferenceParticipantType.LISTENER).setListenType(ListenType.MIXED).build()));
        // Picks the first participant of type MIXER_MIX; get throws when there is none, which
        // fails the test.
        Participant mix = CalvofenSDK.conference().getParticipants().stream()
                .filter(participant -> ParticipantType.MIXER_MIX == participant.participantType()).findFirst().get();
        // Waits for the RtsLayersEvent so that the selections below run after the SDK has
        // announced layers.
        waitFor(() -> layersAnnounced);

        assertTrue(await(CalvofenSDK.conference().simulcast(Collections.singletonList(new ParticipantQuality(mix.getId(), Quality.SD)))));
        try {
            // Bob is a participant but not the mix, so selecting a layer for him must reject with
            // RtsSimulcastSelectException; any other error fails the test.
            await(CalvofenSDK.conference().simulcast(Collections.singletonList(new ParticipantQuality(bob.id, Quality.SD))));
            fail();
        } catch (RtsSimulcastSelectException expected) {
            // only the mix has layers to select
        }
    }
}
