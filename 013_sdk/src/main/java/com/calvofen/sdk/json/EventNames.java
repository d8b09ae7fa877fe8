/*
 * String constants that name each event on the wire. Event's subtype list uses them as JSON type
 * ids, and subclasses return one from getType, so a value here must exactly match the incoming
 * "type" string. Only the value takes part in matching; the constant name is just a Java handle.
 */
package com.calvofen.sdk.json;

public class EventNames {
    public static final String OFFER_CREATED = "OfferCreated";
    public static final String PARTICIPANT_ADDED = "ParticipantAdded";
    public static final String PARTICIPANT_UPDATED = "ParticipantUpdated";
    public static final String PARTICIPANT_SWITCH = "ParticipantSwitched";
    public static final String PARTICIPANT_KICKED = "ParticipantKicked";
    /**
     * Values can differ from constant names; this one adds an Event suffix, so compare against the
     * value, not the name.
     */
    public static final String OWN_CONFERENCE_CREATED = "OwnConferenceCreatedEvent";
    /**
     * CONFERENCE_UPDATED_NOTIFICATION and CONFERENCE_UPDATED are distinct ids, and Event maps them
     * to two different classes.
     */
    public static final String CONFERENCE_UPDATED_NOTIFICATION = "ConferenceStatusNotification";
    public static final String CONFERENCE_UPDATED = "ConferenceStatusUpdated";
    public static final String CONFERENCE_DESTROYED = "ConferenceDestroyedPush";
    public static final String CONFERENCE_MESSAGE_RECEIVED = "ConferenceMessageReceived";
    public static final String OWN_USER_SWITCH = "OwnParticipantSwitched";
    public static final String OWN_USER_INVITED = "OwnUserInvitedEvent";
    public static final String INVITATION_RECEIVED = "InvitationReceivedEvent";
    /**
     * The constant is named FILE_ADDED but carries "FileSharedEvent"; Event registers
     * FileAddedEvent under this value.
     */
    public static final String FILE_ADDED = "FileSharedEvent";
    public static final String FILE_CONVERTED = "FileConvertedEvent";
    public static final String FILE_PRESENTATION_STARTED = "FilePresentationStarted";
    public static final String FILE_PRESENTATION_STOPPED = "FilePresentationStopped";
    public static final String FILE_PRESENTATION_UPDATED = "FilePresentationUpdated";
    public static final String VIDEO_PRESENTATION_STARTED = "VideoPresentationStarted";
    public static final String VIDEO_PRESENTATION_STOPPED = "VideoPresentationStopped";
    public static final String VIDEO_PRESENTATION_PLAY = "VideoPresentationPlay";
    public static final String VIDEO_PRESENTATION_SEEK = "VideoPresentationSeek";
    /**
     * The value is "VideoPresentationPause", without the trailing d that the constant name has.
     */
    public static final String VIDEO_PRESENTATION_PAUSED = "VideoPresentationPause";
    public static final String QUALITY_UPDATED = "QualityUpdated";
    public static final String QUALITY_INDICATORS = "QualityIndicators";
    public static final String BROADCAST_EVENT = "BroadcastEvent";
    /**
     * LOGIN and UPDATE_PRESENCE, like CONTACT_ADDED, ERROR_EVENT and the whisper names, do not
     * appear in Event's subtype list, so a JSON type with one of these values does not resolve to
     * an Event subclass through it.
     */
    public static final String LOGIN = "Login";
    public static final String UPDATE_PRESENCE = "UpdatePresence";
    // contact events
    public static final String USER_LOG_OUT = "UserLogoutEvent";
    /**
     * The value uses the plural "Invitations" although the constant name does not.
     */
    public static final String OWN_EXTERNAL_INVITATION = "OwnExternalInvitationsSentEvent";
    public static final String CONTACT_PROFILE_UPDATED = "ProfileUpdatedEvent";
    public static final String OWN_CONTACT_REMOVED = "OwnContactRemovedEvent";
    public static final String CONTACT_ADDED = "ContactsAddedEvent";
    public static final String TYPING_DETECTION = "TypingDetection";
    public static final String ERROR_EVENT = "ErrorEvent";
    public static final String FILE_DELETED = "FileDeletedEvent";
    public static final String RECORDING_STATUS_UPDATE = "RecordingStatusUpdated";
    // whispering mode
    public static final String WHISPER_INVITATION_RECEIVED =
            "WhisperInvitationReceivedEvent";
    public static final String WHISPER_INVITATION_DECLINED =
            "WhisperDeclinedEvent";
    public static final String WHISPER_INVITATION_ACCEPTED =
            "WhisperAcceptedEvent";
    public static final String WHISPER_LEFT = "WhisperLeftEvent";
    public static final String CONFERENCE_ENDED = "ConferenceEndedEvent";
    public static final String PEER_CONNECTION_UPDATED = "PeerConnectionStatusUpdatedEvent";
    public static final String RENEGOCIATION_ENDED = "RenegociationEnded";
    public static final String USER_INVITED = "UserInvited";

    public static final String UPDATE_TOKEN = "UpdateToken";

    public static final String SDK_CONFERENCE_CREATED = "SdkConferenceCreated";
    public static final String SDK_CONFERENCE_ENDED = "SdkConferenceEnded";

    public static final String CONFERENCE_STATS = "ConferenceStats";

    public static final String CONFERENCE_CREATED_NOTIFICATION = "ConferenceCreatedNotification";
    public static final String CONFERENCE_ENDED_NOTIFICATION = "ConferenceEndedNotification";
    public static final String PARTICIPANT_JOINED_NOTIFICATION = "ParticipantJoinedNotification";
    public static final String PARTICIPANT_LEFT_NOTIFICATION = "ParticipantLeftNotification";
    public static final String ACTIVE_PARTICIPANTS_EVENT = "ActiveParticipantsEvent";
    public static final String ACTIVE_SPEAKER_CHANGE_EVENT = "ActiveSpeakerChangeEvent";
    public static final String DVCS_METRIC_EVENT = "DvcsMetricEvent";
    /**
     * The constant VFS_CHANGED_EVENT carries "VideoForwardedChanged", which Event maps to
     * VideoForwardedChangedEvent.
     */
    public static final String VFS_CHANGED_EVENT = "VideoForwardedChanged";
}
