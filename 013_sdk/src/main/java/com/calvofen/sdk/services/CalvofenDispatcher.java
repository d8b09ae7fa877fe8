/*
 * Routes raw WebSocket output into the SDK's event flow. dispatch(WebSocketState) posts a
 * state-change event straight to the default EventBus. dispatch(type, message) wraps socket
 * errors, or decodes socket text through EventsFactory and sorts it by its type string. Most
 * decoded events are returned and posted to the bus. File and video presentation events instead go
 * directly to FilePresentationService or VideoPresentationService and are not posted, while
 * conference messages are checked against the current conference id first. Exceptions raised
 * anywhere in this routing are caught and printed inside dispatch, so callers never see them.
 */
package com.calvofen.sdk.services;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.calvofen.CalvofenSDK;
import com.calvofen.sdk.events.BaseEvent;
import com.calvofen.sdk.events.error.SocketErrorEvent;
import com.calvofen.sdk.events.sdk.MessageReceived;
import com.calvofen.sdk.events.sdk.MessageReceivedInWrongConference;
import com.calvofen.sdk.events.sdk.SocketStateChangeEvent;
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
     * Every post from this class goes to EventBus.getDefault(), so subscribers must be registered
     * on that default bus to receive these events.
     */
    private static EventBus eventBus = EventBus.getDefault();

    /**
     * Connection state changes skip logging and decoding; each call posts exactly one
     * SocketStateChangeEvent.
     */
    public static void dispatch(WebSocketState state) {
        eventBus.post(new SocketStateChangeEvent(state));
    }

    /**
     * Only "SOCKET_ERROR" and "SOCKET_TEXT" are accepted. Any other type throws and a null type
     * throws a NullPointerException from the string switch; both are caught below and only print a
     * stack trace.
     */
    public static void dispatch(String type, String message) {
        Logger.d("dispatch: " + type + " := " + message);
        try {
            InterfaceEvent event = null;
            switch (type) {
                case "SOCKET_ERROR":
                    event = handleError(message);
                    break;
                case "SOCKET_TEXT":
                    event = handleMessage(message);
                    break;
                default:
                    throw new IllegalStateException("Unknown event type");
            }
            // A null event means the message was consumed by a presentation service, could not be
            // decoded, or had no type, so nothing is posted.
            if(null != event) {
                eventBus.post(event);
            }
            else {
                Logger.d("dispatch: event internally managed");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static BaseEvent handleError(String message) {
        return new SocketErrorEvent(message);
    }

    @Nullable
    private static InterfaceEvent handleMessage(String message) {
        // The decoder may return null, and the Opt chain turns a null event into a null type
        // without throwing.
        Event event = EventsFactory.decode(message);
        String type = Opt.of(event).then(Event::getType).orNull();
        if (null == event || null == type) return null;
        switch (type) {
            case "BroadcastEvent":
                // The cast assumes that EventsFactory produced a BroadcastEvent for this type
                // string; a mismatch throws and is caught in dispatch.
                return handleBroadcast((BroadcastEvent) event);
            case "ConferenceMessageReceived":
                return handleConferenceMessage((ConferenceMessageReceived) event);
            case "FileConvertedEvent":
            case "FilePresentationStarted":
            case "FilePresentationStopped":
            case "FilePresentationUpdated":
                //these events are not managed by the bus
                handleFilePresentation(event);
                break;
            case "VideoPresentationStarted":
            case "VideoPresentationStopped":
            case "VideoPresentationPlay":
            case "VideoPresentationPause":
            case "VideoPresentationSeek":
                //these events are not managed by the bus
                handleVideoPresentation(event);
                break;
            case "ConferenceStats":
                // Stats are parsed again from the raw message text into ConferenceStats with a new
                // Gson instance, instead of reusing the decoded event, and the result is posted.
                return new Gson().fromJson(message, ConferenceStats.class);
            case "ActiveSpeakerChangeEvent":
            case "ActiveParticipantsEvent":
            case "ConferenceCreatedNotification":
            case "ConferenceEndedEvent":
            case "ConferenceEndedNotification":
            case "ConferenceStatusUpdated":
            case "ConferenceStatusNotification":
            case "ContactsAddedEvent":
            case "DvcsMetricEvent":
            case "FileDeletedEvent":
            case "FileSharedEvent":
            case "InvitationReceivedEvent":
            case "OfferCreated":
            case "OwnContactRemovedEvent":
            case "OwnExternalInvitationsSentEvent":
            case "OwnConferenceCreatedEvent":
            case "OwnParticipantSwitched":
            case "OwnUserInvitedEvent":
            case "ParticipantUpdated":
            case "ParticipantSwitched":
            case "ParticipantAdded":
            case "ParticipantLeftNotification":
            case "ParticipantJoinedNotification":
            case "ParticipantKicked":
            case "PeerConnectionStatusUpdatedEvent":
            case "ProfileUpdatedEvent":
            case "QualityIndicators":
            case "QualityUpdated":
            case "RecordingStatusUpdated":
            case "RenegociationEnded":
            case "UpdateToken":
            case "UserInvited":
            case "VideoForwardedChanged":
            case "ConferenceDestroyedPush":
            case "WhisperAcceptedEvent":
            case "WhisperDeclinedEvent":
            case "WhisperInvitationReceivedEvent":
            case "WhisperLeftEvent":
                // these events are managed by the bus
                return event;
            // A type missing from every case list throws, so adding a server event requires adding
            // its name here.
            default:
                throw new IllegalStateException("Unknown type of event");
        }
        // Reached only through the file and video presentation cases, whose events must not be
        // posted.
        return null;
    }

    /**
     * Turns a conference message into a bus event that depends on whether it belongs to the joined
     * conference. For example, with current conference "A" and event.conferenceId "B", it returns
     * MessageReceivedInWrongConference. When no conference id is set, every message counts as
     * foreign.
     */
    private static InterfaceEvent handleConferenceMessage(ConferenceMessageReceived event) {
        String currentConferenceId = CalvofenSDK.conference().getConferenceId();
        boolean same = null != currentConferenceId && currentConferenceId.equals(event.conferenceId);

        // The payload is itself decoded as an event; plain payloads that yield no typed event are
        // still delivered with their raw text.
        Event message = EventsFactory.decode(event.message);
        if (null == message || null == message.getType()) {
            if(same) return new MessageReceived(event.userId, event.conferenceId, event.message);
            else
                return new MessageReceivedInWrongConference(event.userId, event.conferenceId, event.message);
        }

        // Video presentation commands carried inside conference messages go to the video service
        // and return null, so they are never reported as chat messages.
        switch (message.getType()) {
            case "VideoPresentationStarted":
            case "VideoPresentationStopped":
            case "VideoPresentationPlay":
            case "VideoPresentationPause":
            case "VideoPresentationSeek":
                //these events are not managed by the bus
                handleVideoPresentation(message);
                return null;
            default:
                if(same)
                    return new MessageReceived(event.userId, event.conferenceId, event.message);
                else
                    return new MessageReceivedInWrongConference(event.userId, event.conferenceId, event.message);
        }
    }

    /**
     * Chooses the onInternalServiceEvent overload from the type string. Types outside these four
     * cases are silently ignored, and handleMessage only calls this for these four.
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

    /**
     * The "VideoPresentationPause" type maps to the VideoPresentationPaused class. Callers only
     * pass the five listed types, and any other type does nothing.
     */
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
     * Only "TypingDetection" broadcasts are accepted and returned for posting. Every other
     * broadcast type throws, and dispatch catches it, so the broadcast is dropped.
     */
    private static InterfaceEvent handleBroadcast(BroadcastEvent event) {
        Event message = EventsFactory.decode(event.message);
        switch (message.getType()) {
            case "TypingDetection":
                return message;
            default:
                throw new IllegalStateException("Unknown broadcast type event");
        }
    }
}
