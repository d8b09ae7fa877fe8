/*
 * Turns raw socket notifications into typed events on the default greenrobot EventBus. The
 * two-argument dispatch picks a handler by channel name. Socket text is decoded through
 * EventsFactory and, depending on its type string, is posted unchanged, rebuilt (conference stats,
 * broadcasts, conference messages) or handed straight to the file or video presentation service
 * instead of the bus. Socket errors become SocketErrorEvent, and state changes are posted by the
 * one-argument overload. Exceptions thrown while routing, including those for unknown names or
 * types, are caught and printed inside dispatch rather than reaching the caller.
 */
package com.calvofen.sdk.services;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.Gson;
import com.calvofen.sdk.CalvofenSdk;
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
import com.calvofen.sdk.services.authenticate.WebSocketState;

import org.greenrobot.eventbus.EventBus;

public class CalvofenDispatcher {

    private final static String TAG = CalvofenDispatcher.class.getSimpleName();

    /**
     * Every post goes to the process-wide default bus, so subscribers must register on
     * EventBus.getDefault() to receive these events.
     */
    private static EventBus eventBus = EventBus.getDefault();

    /**
     * State changes skip decoding and are always posted, wrapped in SocketStateChangeEvent.
     */
    public static void dispatch(WebSocketState state) {
        eventBus.post(new SocketStateChangeEvent(state));
    }

    public static void dispatch(String name, String value) {
        // Logs the full raw payload at debug level for every call.
        Log.d(TAG, "dispatch: " + name + " := " + value);
        InterfaceEvent internal_event = null;
        try {
            switch (name) {
                case "SOCKET_TEXT":
                    internal_event = handleMessage(value);
                    break;
                case "SOCKET_ERROR":
                    internal_event = handleError(value);
                    break;
                default:
                    // Thrown into the catch below, so an unknown channel name only prints a stack
                    // trace.
                    throw new IllegalStateException("Unknown event type");
            }

            // A null result means the message was handed to a presentation service, so nothing
            // goes on the bus.
            if (null != internal_event)
                eventBus.post(internal_event);
            else Log.d(TAG, "dispatch: event internally managed");
        } catch (Exception e) {
            // Swallows decode failures, failed casts, unknown types and null decoded events alike;
            // the caller gets no signal.
            e.printStackTrace();
        }
    }

    private static BaseEvent handleError(String value) {
        return new SocketErrorEvent(value);
    }

    @Nullable
    private static InterfaceEvent handleMessage(String value) {
        InterfaceEvent internal_event = null;
        // If decode yields null, the getType call below throws a NullPointerException, which
        // dispatch catches.
        Event event = EventsFactory.decode(value);

        //contains all required informations to deal with the new event
        switch (event.getType()) {
            case "ProfileUpdatedEvent":
            case "ParticipantUpdated":
            case "OwnConferenceCreatedEvent":
            case "OwnExternalInvitationsSentEvent":
            case "OwnContactRemovedEvent":
            case "RenegociationEnded":
            case "RecordingStatusUpdated":
            case "InvitationReceivedEvent":
            case "OfferCreated":
            case "FileDeletedEvent":
            case "FileSharedEvent":
            case "QualityUpdated":
            case "QualityIndicators":
            case "WhisperInvitationReceivedEvent":
            case "WhisperAcceptedEvent":
            case "WhisperDeclinedEvent":
            case "WhisperLeftEvent":
            case "OwnUserInvitedEvent":
            case "UserInvited":
            case "ParticipantSwitched":
            case "ParticipantAdded":
            case "OwnParticipantSwitched":
            case "ConferenceEndedEvent":
            case "ConferenceDestroyedPush":
            case "ConferenceStatusUpdated":
            case "ContactsAddedEvent":
            case "PeerConnectionStatusUpdatedEvent":
                // These types are posted exactly as decoded, since the decoded Event is itself
                // assignable to InterfaceEvent.
                internal_event = event;
                break;

            case "BroadcastEvent":
                // The cast relies on EventsFactory having built a BroadcastEvent for this type
                // string; otherwise the ClassCastException ends up in dispatch's catch.
                internal_event = handleBroadcast((BroadcastEvent) event);
                break;

            case "ConferenceStats":
                //parsed again from the raw message
                internal_event = (InterfaceEvent) new Gson().fromJson(value, ConferenceStats.class);
                break;

            case "ConferenceMessageReceived":
                //need to check if the current conferenceId is this conference !
                internal_event = handleConferenceMessage((ConferenceMessageReceived) event);
                break;

            //those 4 will be dispatched to FilePresentationService
            case "FileConvertedEvent":
            case "FilePresentationStarted":
            case "FilePresentationStopped":
            case "FilePresentationUpdated":
                // internal_event stays null here, so dispatch posts nothing.
                handleFilePresentation(event);
                break;
            case "VideoPresentationStarted":
            case "VideoPresentationStopped":
            case "VideoPresentationPlay":
            // This type string maps to the VideoPresentationPaused class in
            // handleVideoPresentation.
            case "VideoPresentationPause":
            case "VideoPresentationSeek":
                //those 5 will be dispatched to VideoPresentationService
                handleVideoPresentation(event);
                break;
            default:
                // Any type not listed aborts routing; dispatch catches and prints it.
                throw new IllegalStateException("Unknown type of event");
        }
        return internal_event;
    }

    /**
     * Checks the message against the current conference, example current "a" and event "a" gives
     * MessageReceived, current "a" and event "b" gives MessageReceivedInWrongConference. The inner
     * message is decoded first, because video presentation commands are sent through conference
     * messages.
     */
    private static InterfaceEvent handleConferenceMessage(ConferenceMessageReceived event) {
        String current_conference_id = CalvofenSdk.conference().getConferenceId();
        // When the SDK is not in a conference the current id is null, so every message counts as a
        // wrong-conference message.
        boolean same_conference_id_as_external_message =
                null != current_conference_id
                        && current_conference_id.equals(event.conferenceId);

        //video presentation messages are handed to the video presentation service
        Event internal_event = EventsFactory.decode(event.message);
        // Inner messages that decode to null or to a non-video type fall through and are posted
        // with their raw text.
        if (null != internal_event) {
            switch (internal_event.getType()) {
                case "VideoPresentationStarted":
                case "VideoPresentationStopped":
                case "VideoPresentationPlay":
                case "VideoPresentationPause":
                case "VideoPresentationSeek":
                    handleVideoPresentation(internal_event);
                    // Returning null tells dispatch there is nothing to post; this hand-off
                    // happens before the conference id comparison is used.
                    return null;
            }
        }

        if (same_conference_id_as_external_message) {
            return new MessageReceived(event.userId,
                    event.conferenceId,
                    event.message);
        }

        return new MessageReceivedInWrongConference(event.userId,
                event.conferenceId,
                event.message);
    }

    /**
     * Forwards the event to the FilePresentationService overload matching its concrete class. When
     * the service is null the event is logged and dropped, and types outside the four cases do
     * nothing.
     */
    private static void handleFilePresentation(@NonNull Event event) {
        FilePresentationService service = CalvofenSdk.filePresentation();

        if (null == service) {
            Log.d(TAG, "handleFilePresentation: invalid service state");
            return;
        }

        switch (event.getType()) {
            case "FileConvertedEvent":
                // Each cast selects the service overload at compile time, so the type string must
                // match the class EventsFactory produced.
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
     * Same routing as handleFilePresentation, for the five video presentation types and the
     * VideoPresentationService.
     */
    private static void handleVideoPresentation(@NonNull Event event) {
        VideoPresentationService service = CalvofenSdk.videoPresentation();

        if (null == service) {
            Log.d(TAG, "handleVideoPresentation: invalid service state");
            return;
        }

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
            // The "Pause" type string is cast to the VideoPresentationPaused class.
            case "VideoPresentationPause":
                service.onInternalServiceEvent((VideoPresentationPaused) event);
                break;
            case "VideoPresentationSeek":
                service.onInternalServiceEvent((VideoPresentationSeek) event);
                break;
        }
    }

    /**
     * Decodes the broadcast's inner message a second time. Only TypingDetection is returned for
     * posting; any other inner type throws, and a null decode throws a NullPointerException at
     * getType.
     */
    private static InterfaceEvent handleBroadcast(BroadcastEvent event) {
        InterfaceEvent internal_event = null;
        Event internal = EventsFactory.decode(event.message);

        switch (internal.getType()) {

            case "TypingDetection":
                internal_event = internal;
                break;

            default:
                throw new IllegalStateException("Unknown broadcast type event");
        }

        return internal_event;
    }
}
