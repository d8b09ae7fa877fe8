/*
 * Carries chat messages in and out over the conference command channel. After the constructor
 * registers it on the event bus, each MessageReceived event is mapped to an internal chat message,
 * matched to a conference participant by owner id and reposted as a ChatMessageEvent. Outgoing
 * messages are wrapped with a participant built from the session's identity, serialized to JSON
 * and sent through the command service to the conference's id.
 */
package com.calvofen.sdk.services;

import androidx.annotation.NonNull;

import com.calvofen.CalvofenSDK;
import com.calvofen.promise.Promise;
import com.calvofen.sdk.events.sdk.MessageReceived;
import com.calvofen.sdk.factories.EventsFactory;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.ParticipantFactory;
import com.calvofen.sdk.models.v2.ChatMessage;
import com.calvofen.sdk.services.chat.ChatMessageEvent;
import com.calvofen.sdk.services.chat.InternalChatMessage;
import com.calvofen.sdk.utils.Opt;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ChatService extends AbstractCalvofenService {

    public ChatService(@NonNull SdkEnvironmentHolder instance) {
        super(instance);
        registerEventBus();
    }

    @Subscribe
    public void onEvent(MessageReceived event) {
        // A message that cannot be mapped gives null and is dropped without posting anything.
        InternalChatMessage chatMessage = EventsFactory.mapping(event.message, InternalChatMessage.class);

        ConferenceService conferenceService = CalvofenSDK.conference();

        if (null != conferenceService && null != chatMessage) {
            Participant participant = conferenceService.findParticipantById(chatMessage.ownerId);
            // Reposted on EventBus.getDefault(), not on the environment's event bus used for the
            // subscription.
            EventBus.getDefault().post(new ChatMessageEvent(participant, new ChatMessage(chatMessage)));
        }
    }

    /**
     * Rejects with IllegalStateException when the session or command service is missing, or when
     * serialization yields null. The sender is built from the session's participant id and info;
     * without a conference service it stays null and the message is still sent.
     */
    @NonNull
    public Promise<Boolean> sendMessage(@NonNull Conference conference, @NonNull ChatMessage chatMessage) {
        SessionService sessionService = getSDKService(SessionService.class);
        CommandService commandService = getSDKService(CommandService.class);

        if (null != sessionService && null != commandService) {
            String participantId = sessionService.getParticipantId();
            ParticipantInfo info = sessionService.getParticipantInfo();

            Participant participant = Opt.of(getSDKService(ConferenceService.class))
                    .then(ConferenceService::getParticipantFactory)
                    .then((ParticipantFactory factory) -> factory.createParticipant(participantId, info))
                    .orNull();

            InternalChatMessage message = new InternalChatMessage("Chat_Message", participant, chatMessage);

            String json = EventsFactory.getJson(message);

            if (null != json) {
                return commandService.send(conference.getId(), json);
            } else return Promise.reject(new IllegalStateException("Invalid results"));
        } else {
            return Promise.reject(new IllegalStateException("The sdk is not initialized"));
        }
    }
}
