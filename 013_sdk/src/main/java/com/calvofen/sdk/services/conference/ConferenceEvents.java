package com.calvofen.sdk.services.conference;

import androidx.annotation.NonNull;

import com.calvofen.sdk.events.v3.ActiveSpeakerChangeEvent;
import com.calvofen.sdk.events.websocket.InternalActiveSpeakerChangeEvent;
import com.calvofen.sdk.events.websocket.InternalInvitationReceivedEvent;
import com.calvofen.sdk.json.InvitationReceivedEvent;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.ParticipantFactory;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.utils.Map;
import com.calvofen.sdk.utils.Opt;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Turns internal invitation and active-speaker events into public events, resolving raw ids into
 * Participant objects before reposting them on the same EventBus. Both handlers run on the main
 * thread.
 */
public class ConferenceEvents {

    private final ConferenceService conferenceService;
    private final ParticipantFactory participantFactory;
    private final EventBus eventBus;

    public ConferenceEvents(@NonNull ConferenceService conferenceService,
                            @NonNull ParticipantFactory participantFactory,
                            @NonNull EventBus eventBus) {
        this.conferenceService = conferenceService;
        this.participantFactory = participantFactory;
        this.eventBus = eventBus;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(@NonNull InternalInvitationReceivedEvent event) {
        Participant inviter = null;

        String id = event.getInviterId();
        if (null != id) {
            // An inviter is built only when an id came with the event; otherwise the public event
            // carries a null inviter.
            inviter = participantFactory.createParticipant(id, event.getInviterParticipantInfo());
        }

        InvitationReceivedEvent newEvent = new InvitationReceivedEvent(event, inviter);
        eventBus.post(newEvent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(@NonNull InternalActiveSpeakerChangeEvent event) {
        // Events without a conference id are dropped, as there is no conference to resolve
        // participants from.
        if (null == event.conferenceId) return;

        Conference conference = conferenceService.getConference(event.conferenceId);

        List<Participant> participants = conference.getParticipants();
        List<String> activeSpeakers = Opt.of(event.activeSpeakers).or(new ArrayList<>());

        // Keeps the conference's participants whose id is in the list, in the conference's order.
        List<Participant> filtered = Map.filter(participants, participant -> activeSpeakers.contains(participant.getId()));

        // Collects the listed ids that match no known participant, dropping nulls. For ids [a, x]
        // and participants a and b, filtered is [a] and unknown is [x].
        List<String> unknownActiveSpeakers = Map.filter(activeSpeakers, s -> {
            if (null == s) return false;
            for (Participant p : filtered) {
                if (s.equals(p.getId())) return false;
            }
            return true;
        });

        ActiveSpeakerChangeEvent newEvent = new ActiveSpeakerChangeEvent(conference, filtered, unknownActiveSpeakers);
        eventBus.post(newEvent);
    }
}
