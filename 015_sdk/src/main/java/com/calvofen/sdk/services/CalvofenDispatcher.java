/*
 * Turns raw socket traffic into events on the default EventBus. Socket state changes are wrapped
 * and posted straight away. Error text is wrapped unparsed. Text frames are decoded by
 * EventsFactory and sorted by their type string: broadcast payloads are unwrapped, and conference
 * messages are checked against the current conference id. File and video presentation events are
 * handed to the matching SDK service instead of being posted here, and that service then posts its
 * own event. Any exception along the way, including the IllegalStateException thrown for an
 * unknown type, is caught in dispatch(String, String) and only printed.
 */
package com.calvofen.sdk.services;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.calvofen.CalvofenSDK;
import com.calvofen.sdk.events.BaseEvent;
import com.calvofen.sdk.events.error.SocketErrorCommsEvent;
import com.calvofen.sdk.events.sdk.MessageReceived;
import com.calvofen.sdk.events.sdk.MessageReceivedInWrongConference;
import com.calvofen.sdk.events.sdk.SocketStateChangeCommsEvent;
import com.calvofen.sdk.factories.EventsFactory;
import com.calvofen.sdk.json.BroadcastEvent;
import com.calvofen.sdk.json.ConferenceMessageReceived;
import com.calvofen.sdk.json.ConferenceStats;
import com.calvofen.sdk.json.Event;
import com.calvofen.sdk.json.FileConverted;
import com.calvofen.sdk.json.FilePresentationStarted;
import com.calvofen.sdk.json.FilePresentationStopped;
import com.calvofen.sdk.json.FilePresentationUpdated;
import com.calvofen.sdk.json.InterfaceEvent;
import com.calvofen.sdk.json.VideoPresentationPaused;
import com.calvofen.sdk.json.VideoPresentationPlay;
import com.calvofen.sdk.json.VideoPresentationSeek;
import com.calvofen.sdk.json.VideoPresentationStarted;
import com.calvofen.sdk.json.VideoPresentationStopped;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.services.authenticate.WebSocketState;
import com.calvofen.sdk.utils.Opt;

import org.greenrobot.eventbus.EventBus;

public class CalvofenDispatcher {

    private static final CalvofenLogger Logger = new CalvofenLogger(CalvofenDispatcher.class.getSimpleName());

    /**
     * The process-wide default bus, so every subscriber registered on EventBus.getDefault()
     * elsewhere receives what is posted here.
     */
    private static EventBus eventBus = EventBus.getDefault();

    public static void dispatch(WebSocketState state) {
        eventBus.post(new SocketStateChangeCommsEvent(state));
    }

    /**
     * The first argument only chooses the text or error path. Any throw from the handlers is
     * caught below, so a malformed or unknown message never propagates to the socket layer that
     * calls this.
     */
    public static void dispatch(String type, String message) {
        Logger.d("dispatch: " + type + " := " + message);

        try {
            InterfaceEvent event;

            switch (type) {
                case "SOCKET_TEXT":
                    event = handleMessage(message);
                    break;
                case "SOCKET_ERROR":
                    event = handleError(message);
                    break;
                default:
                    throw new IllegalStateException("Unknown event type");
            }

            // A null event means either the handler consumed the message itself or decoding
            // produced nothing usable; in both cases nothing is posted.
            if (null != event) {
                eventBus.post(event);
            } else {
                Logger.d("dispatch: event internally managed");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static BaseEvent handleError(String jsonMessage) {
        return new SocketErrorCommsEvent(jsonMessage);
    }

    @Nullable
    private static InterfaceEvent handleMessage(String jsonMessage) {
        // decode may return null. The Opt chain then yields a null type, and either null makes
        // this method return null without throwing.
        Event event = EventsFactory.decode(jsonMessage);
        String type = Opt.of(event).then(Event::getType).orNull();

        if (null == event || null == type) return null;

        InterfaceEvent result = null;

        // Unknown type strings fall to the default branch and throw. That exception is caught in
        // dispatch, so a new server event type is silently dropped until a case is added here.
        switch (type) {
            case "BroadcastEvent":
                result = handleBroadcast((BroadcastEvent) event);
                break;
            case "FileConvertedEvent":
            case "FilePresentationStarted":
            case "FilePresentationStopped":
            case "FilePresentationUpdated":
                handleFilePresentation(event);
                // Resetting the local does not change the return value. result is still null, so
                // dispatch posts nothing, while the presentation service posts its own event after
                // updating its state.
                event = null;
                break;
            case "VideoPresentationStarted":
            case "VideoPresentationStopped":
            case "VideoPresentationPlay":
            case "VideoPresentationPause":
            case "VideoPresentationSeek":
                handleVideoPresentation(event);
                event = null;
                break;
            case "ActiveSpeakerChangeEvent":
            case "VideoForwardedChanged":
            case "RtsStatusUpdated":
            case "ProfileUpdatedEvent":
            case "ParticipantKicked":
            case "UserInvited":
            case "UpdateToken":
            case "ActiveParticipantsEvent":
            case "PeerConnectionStatusUpdatedEvent":
            case "DvcsMetricEvent":
            case "ParticipantUpdated":
            case "ParticipantSwitched":
            case "ParticipantAdded":
            case "QualityUpdated":
            case "QualityIndicators":
            case "OwnExternalInvitationsSentEvent":
            case "OwnUserInvitedEvent":
            case "InvitationReceivedEvent":
            case "OfferCreated":
            case "RenegociationEnded":
            case "WhisperInvitationReceivedEvent":
            case "WhisperDeclinedEvent":
            case "WhisperAcceptedEvent":
            case "WhisperLeftEvent":
            case "OwnParticipantSwitched":
            case "RecordingStatusUpdated":
            case "FileSharedEvent":
            case "FileDeletedEvent":
            case "OwnContactRemovedEvent":
            case "ContactsAddedEvent":
            case "OwnConferenceCreatedEvent":
            case "ConferenceEndedEvent":
            case "ConferenceDestroyedPush":
            case "ConferenceStatusUpdated":
            case "ConferenceStatusNotification":
            case "ConferenceCreatedNotification":
            case "ConferenceEndedNotification":
            case "ParticipantJoinedNotification":
            case "ParticipantLeftNotification":
                result = event;
                break;
            case "ConferenceStats":
                // ConferenceStats is parsed a second time from the raw JSON with a fresh Gson,
                // rather than using the object returned by EventsFactory.decode.
                Gson gson = new Gson();
                result = gson.fromJson(jsonMessage, ConferenceStats.class);
                break;
            case "ConferenceMessageReceived":
                result = handleConferenceMessage((ConferenceMessageReceived) event);
                break;
            default:
                throw new IllegalStateException("Unknown type of event");
        }

        return result;
    }

    /**
     * Returns MessageReceived for a message in the current conference, null for an embedded video
     * presentation command, and MessageReceivedInWrongConference otherwise.
     */
    private static InterfaceEvent handleConferenceMessage(ConferenceMessageReceived event) {
        boolean sameConferenceId = false;

        // This is null when no conference is joined, which leaves sameConferenceId false, so every
        // plain message is then reported as from the wrong conference.
        String conferenceIdWeAreIn = CalvofenSDK.conference().getConferenceId();
        if (null != conferenceIdWeAreIn && conferenceIdWeAreIn.equals(event.conferenceId))
            sameConferenceId = true;

        // The inner message is itself tried as an event. A null result means it is treated as
        // plain text.
        Event decoded = EventsFactory.decode(event.message);

        if (null == decoded) {
            if (sameConferenceId) {
                // forward the message if we're in the correct conference
                return new MessageReceived(event.userId, event.conferenceId, event.message);
            }
        } else {
            // Video presentation commands carried inside a message are applied whatever conference
            // the message names, and nothing is posted for them.
            switch (decoded.getType()) {
                case "VideoPresentationStarted":
                case "VideoPresentationStopped":
                case "VideoPresentationPlay":
                case "VideoPresentationPause":
                case "VideoPresentationSeek":
                    handleVideoPresentation(decoded);
                    return null;
                default:
                    if (sameConferenceId) {
                        // forward the message if we're in the correct conference
                        return new MessageReceived(event.userId, event.conferenceId, event.message);
                    }
                    break;
            }
        }

        // Reached whenever the ids differ. For example, text from conference "B" while in "A"
        // skips both forwards and lands here.
        return new MessageReceivedInWrongConference(event.userId, event.conferenceId, event.message);
    }

    /**
     * Each cast depends on the decoded object's class matching its type string. A type that is not
     * listed is ignored.
     */
    private static void handleFilePresentation(@NonNull Event event) {
        FilePresentationService service = CalvofenSDK.filePresentation();

        switch (event.getType()) {
            case "FileConvertedEvent":
                service.onInternalServiceEvent((FileConverted) event);
                break;
            case "FilePresentationStarted":
                service.onInternalServiceEvent((FilePresentationStarted) event);
                break;
            case "FilePresentationStopped":
                service.onInternalServiceEvent((FilePresentationStopped) event);
                break;
            case "FilePresentationUpdated":
                service.onInternalServiceEvent((FilePresentationUpdated) event);
                break;
        }
    }

    private static void handleVideoPresentation(@NonNull Event event) {
        VideoPresentationService service = CalvofenSDK.videoPresentation();
        switch (event.getType()) {
            case "VideoPresentationStarted":
                service.onInternalServiceEvent((VideoPresentationStarted) event);
                break;
            case "VideoPresentationStopped":
                service.onInternalServiceEvent((VideoPresentationStopped) event);
                break;
            case "VideoPresentationPlay":
                service.onInternalServiceEvent((VideoPresentationPlay) event);
                break;
            case "VideoPresentationPause":
                service.onInternalServiceEvent((VideoPresentationPaused) event);
                break;
            case "VideoPresentationSeek":
                service.onInternalServiceEvent((VideoPresentationSeek) event);
                break;
        }
    }

    /**
     * Only TypingDetection is passed on. Any other broadcast type throws, and dispatch catches
     * that exception.
     */
    private static InterfaceEvent handleBroadcast(BroadcastEvent event) {
        Event decoded = EventsFactory.decode(event.message);

        switch (decoded.getType()) {
            case "TypingDetection":
                return decoded;
        }

        throw new IllegalStateException("Unknown broadcast type event");
    }
}
