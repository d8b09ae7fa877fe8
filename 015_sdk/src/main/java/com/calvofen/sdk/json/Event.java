/*
 * Lets Jackson turn a JSON object into the matching concrete event class by reading its "type"
 * property. The subtype table pairs each class with a name taken from EventNames. When reading,
 * the "type" value is looked up there and that class is instantiated; when writing, Jackson emits
 * the same name under "type". Subclasses supply getType, which is kept out of the JSON so that the
 * type id appears only once. Supporting a new incoming event takes a constant in EventNames, a
 * class and an entry in this table.
 */
package com.calvofen.sdk.json;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.calvofen.sdk.events.sdk.QualityIndicators;
import com.calvofen.sdk.events.success.SubscribedConferenceUpdatedEvent;
import com.calvofen.sdk.events.v3.DvcsMetricEvent;
import com.calvofen.sdk.events.v3.VideoForwardedChangedEvent;
import com.calvofen.sdk.events.websocket.InternalActiveSpeakerChangeEvent;
import com.calvofen.sdk.events.websocket.InternalInvitationReceivedEvent;
import com.calvofen.sdk.events.websocket.RenegociationEndedEvent;
import com.calvofen.sdk.services.notification.internal.WebSocketConferenceActiveParticipants;
import com.calvofen.sdk.services.notification.internal.WebSocketConferenceCreated;
import com.calvofen.sdk.services.notification.internal.WebSocketConferenceEnded;
import com.calvofen.sdk.services.notification.internal.WebSocketParticipantJoined;
import com.calvofen.sdk.services.notification.internal.WebSocketParticipantLeft;
import com.calvofen.sdk.services.notification.internal.WebsocketConferenceStatusNotificationEvent;

/**
 * With NAME ids stored as a PROPERTY, an object such as {"type":"FileSharedEvent", ...} is read as
 * FileAddedEvent, because EventNames.FILE_ADDED holds that string. Matching is on the exact,
 * case-sensitive value, so changing a constant's value changes which JSON reaches its class.
 * Websocket notifications, v3 events and SDK events share this one table, so a given type string
 * can select only one class across all of them.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({@JsonSubTypes.Type(value = OfferCreated.class, name = EventNames.OFFER_CREATED)
        , @JsonSubTypes.Type(value = QualityUpdated.class, name = EventNames.QUALITY_UPDATED)
        , @JsonSubTypes.Type(value = QualityIndicators.class, name = EventNames.QUALITY_INDICATORS)
        , @JsonSubTypes.Type(value = ConferenceMessageReceived.class, name = EventNames.CONFERENCE_MESSAGE_RECEIVED)
        , @JsonSubTypes.Type(value = BroadcastEvent.class, name = EventNames.BROADCAST_EVENT)
        , @JsonSubTypes.Type(value = ConferenceDestroyedPush.class, name = EventNames.CONFERENCE_DESTROYED)
        , @JsonSubTypes.Type(value = ParticipantUpdated.class, name = EventNames.PARTICIPANT_UPDATED)
        , @JsonSubTypes.Type(value = OwnConferenceCreated.class, name = EventNames.OWN_CONFERENCE_CREATED)
        , @JsonSubTypes.Type(value = UserLogoutEvent.class, name = EventNames.USER_LOG_OUT)
        , @JsonSubTypes.Type(value = OwnExternalInvitationSentEvent.class, name = EventNames.OWN_EXTERNAL_INVITATION)
        , @JsonSubTypes.Type(value = ProfileUpdatedEvent.class, name = EventNames.CONTACT_PROFILE_UPDATED)
        , @JsonSubTypes.Type(value = OwnContactRemovedEvent.class, name = EventNames.OWN_CONTACT_REMOVED)
        , @JsonSubTypes.Type(value = FileDeletedEvent.class, name = EventNames.FILE_DELETED)
        , @JsonSubTypes.Type(value = FileAddedEvent.class, name = EventNames.FILE_ADDED)
        , @JsonSubTypes.Type(value = InternalInvitationReceivedEvent.class, name = EventNames.INVITATION_RECEIVED)
        , @JsonSubTypes.Type(value = TypingDetection.class, name = EventNames.TYPING_DETECTION)
        , @JsonSubTypes.Type(value = RecordingStatusUpdatedEvent.class, name = EventNames.RECORDING_STATUS_UPDATE)
        , @JsonSubTypes.Type(value = FilePresentationUpdated.class, name = EventNames.FILE_PRESENTATION_UPDATED)
        , @JsonSubTypes.Type(value = FilePresentationStarted.class, name = EventNames.FILE_PRESENTATION_STARTED)
        , @JsonSubTypes.Type(value = FilePresentationStopped.class, name = EventNames.FILE_PRESENTATION_STOPPED)
        , @JsonSubTypes.Type(value = OwnUserInvited.class, name = EventNames.OWN_USER_INVITED)
        , @JsonSubTypes.Type(value = UserInvited.class, name = EventNames.USER_INVITED)
        , @JsonSubTypes.Type(value = UpdateTokenEvent.class, name = EventNames.UPDATE_TOKEN)
        , @JsonSubTypes.Type(value = ConferenceEnded.class, name = EventNames.CONFERENCE_ENDED)
        , @JsonSubTypes.Type(value = ParticipantSwitched.class, name = EventNames.PARTICIPANT_SWITCH)
        , @JsonSubTypes.Type(value = ParticipantAdded.class, name = EventNames.PARTICIPANT_ADDED)
        , @JsonSubTypes.Type(value = ParticipantKicked.class, name = EventNames.PARTICIPANT_KICKED)
        , @JsonSubTypes.Type(value = OwnConferenceParticipantSwitch.class, name = EventNames.OWN_USER_SWITCH)
        , @JsonSubTypes.Type(value = FileConverted.class, name = EventNames.FILE_CONVERTED)
        , @JsonSubTypes.Type(value = PeerConnectionStatusUpdated.class, name = EventNames.PEER_CONNECTION_UPDATED)
        , @JsonSubTypes.Type(value = SdkConferenceCreated.class, name = EventNames.SDK_CONFERENCE_CREATED)
        , @JsonSubTypes.Type(value = SdkConferenceEnded.class, name = EventNames.SDK_CONFERENCE_ENDED)
        , @JsonSubTypes.Type(value = ConferenceStats.class, name = EventNames.CONFERENCE_STATS)
        , @JsonSubTypes.Type(value = WebsocketConferenceStatusNotificationEvent.class, name = EventNames.CONFERENCE_UPDATED_NOTIFICATION)
        , @JsonSubTypes.Type(value = SubscribedConferenceUpdatedEvent.class, name = EventNames.CONFERENCE_UPDATED)
        , @JsonSubTypes.Type(value = RenegociationEndedEvent.class, name = EventNames.RENEGOCIATION_ENDED)
        , @JsonSubTypes.Type(value = VideoPresentationStarted.class, name = EventNames.VIDEO_PRESENTATION_STARTED)
        , @JsonSubTypes.Type(value = VideoPresentationStopped.class, name = EventNames.VIDEO_PRESENTATION_STOPPED)
        , @JsonSubTypes.Type(value = VideoPresentationPlay.class, name = EventNames.VIDEO_PRESENTATION_PLAY)
        , @JsonSubTypes.Type(value = VideoPresentationPaused.class, name = EventNames.VIDEO_PRESENTATION_PAUSED)
        , @JsonSubTypes.Type(value = VideoPresentationSeek.class, name = EventNames.VIDEO_PRESENTATION_SEEK)
        , @JsonSubTypes.Type(value = WebSocketConferenceEnded.class, name = EventNames.CONFERENCE_ENDED_NOTIFICATION)
        , @JsonSubTypes.Type(value = WebSocketConferenceCreated.class, name = EventNames.CONFERENCE_CREATED_NOTIFICATION)
        , @JsonSubTypes.Type(value = WebSocketParticipantJoined.class, name = EventNames.PARTICIPANT_JOINED_NOTIFICATION)
        , @JsonSubTypes.Type(value = WebSocketParticipantLeft.class, name = EventNames.PARTICIPANT_LEFT_NOTIFICATION)
        , @JsonSubTypes.Type(value = WebSocketConferenceActiveParticipants.class, name = EventNames.ACTIVE_PARTICIPANTS_EVENT)
        , @JsonSubTypes.Type(value = InternalActiveSpeakerChangeEvent.class, name = EventNames.ACTIVE_SPEAKER_CHANGE_EVENT)
        , @JsonSubTypes.Type(value = DvcsMetricEvent.class, name = EventNames.DVCS_METRIC_EVENT)
        , @JsonSubTypes.Type(value = VideoForwardedChangedEvent.class, name = EventNames.VFS_CHANGED_EVENT)
        , @JsonSubTypes.Type(value = RtsStatusUpdated.class, name = EventNames.RTS_STATUS_UPDATED)
})
public abstract class Event implements InterfaceEvent {
    // Holds "Event"; a subclass sees this same value unless it declares its own TAG, since static
    // fields are hidden rather than overridden.
    @JsonIgnore
    public static final String TAG = Event.class.getSimpleName();

    // Each concrete subclass returns its own name. JsonIgnore keeps this getter from adding a
    // second "type" key next to the one Jackson already writes from the subtype table.
    @Override
    @JsonIgnore
    @NonNull
    public abstract String getType();
}
