package com.calvofen.sdk.services.conference.information;

import android.support.annotation.NonNull;
import android.util.Log;

import com.calvofen.sdk.media.audio.UserPosition;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.User;
import com.calvofen.sdk.models.v1.ConferenceUser;
import com.calvofen.sdk.models.v1.Participant;
import com.calvofen.sdk.services.media.VideoState;
import com.calvofen.sdk.utils.Annotate;
import com.calvofen.sdk.utils.NoDocumentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-conference state of the local user: the conference model, its lifecycle state, video and
 * screen share flags, user type and spatial positions. Fields are plain and have no
 * synchronization.
 */
@Annotate
public class ConferenceInformation {
    private static final String TAG = ConferenceInformation.class.getSimpleName();
    /**
     * consolidated conference detail to be used
     */
    private @NonNull Conference mConference;

    /**
     * current status of the conference
     */
    private ConferenceState state = ConferenceState.DEFAULT;

    /**
     * Maps each participant external ID to itself. participantsToConferenceUsers fills it.
     */
    private @NonNull Map<String, String> mUserIdsCached;

    /**
     * Local conference type
     */
    private LocalConferenceType mConferenceType;

    /**
     * Position per user id. A user with no entry reads as (0.0, 0.0).
     */
    private HashMap<String, UserPosition> mPositions;

    /**
     * Last received set of invitation received
     */
    private @NonNull List<User> mLastInvitationReceived;

    /**
     * True if the screen share was started by this user
     */
    private boolean mOwnScreenShareStarted;

    /**
     * the video state of the local user
     */
    private @NonNull VideoState videoState = VideoState.STOPPED;

    /**
     * this attribute will indicate if the own video has been started or is starting.
     */
    private boolean mOwnVideoStarted = false;

    /**
     * defines if the user is in telecom mode or voip mode
     */
    private boolean telecomMode = false;

    private ConferenceUserType mUserType = ConferenceUserType.NORMAL;

    /**
     * Private so every instance gets a local user and a conference id through the public
     * constructor. The Conference is built with a reference back to this object.
     */
    private ConferenceInformation() {
        mUserIdsCached = new HashMap<>();
        mLastInvitationReceived = new ArrayList<>();
        mConference = new Conference(this);
        mConferenceType = LocalConferenceType.NONE;
        mOwnScreenShareStarted = false;
        mPositions = new HashMap<>();
    }

    /**
     * this() runs first so the maps, the list and the Conference exist before the user and the id
     * are applied.
     */
    public ConferenceInformation(@NonNull User localUser, @NonNull String conferenceId) {
        this();
        mConference.updateUser(localUser);
        mConference.setConferenceId(conferenceId);
    }

    @NonNull
    public UserPosition getPosition(@NonNull ConferenceUser user){
        return getPosition(user.getUserId());
    }

    /**
     * Never returns null. A missing entry yields a new (0.0, 0.0) that is not stored, so changes
     * to it are lost unless passed to setPosition.
     */
    @NonNull
    public UserPosition getPosition(@NonNull String userId) {
        UserPosition p = mPositions.get(userId);
        if (null == p) {
            p = new UserPosition(0.0, 0.0);
        }
        return p;
    }

    public void setPosition(@NonNull ConferenceUser user, @NonNull UserPosition point) {
        setPosition(user.getUserId(), point);
    }

    public void setPosition(@NonNull String userId, @NonNull UserPosition point) {
        mPositions.put(userId, point);
    }

    @NonNull
    public Conference getConference() {
        return mConference;
    }

    @NoDocumentation
    public void setConference(@NonNull Conference conference){
        mConference = conference;
    }

    /**
     * Updates the conference type
     *
     * @param type the type
     */
    @NoDocumentation
    public void setConferenceType(@NonNull LocalConferenceType type) {
        mConferenceType = type;
    }

    /**
     * @return the saved conference type
     */
    @NonNull
    public LocalConferenceType getConferenceType() {
        return mConferenceType;
    }

    /**
     * Internal use, not for public
     *
     * @return the cache of user ids
     */
    @NoDocumentation
    @Deprecated
    @NonNull
    public Map<String, String> getUserIdsCached() {
        return mUserIdsCached;
    }

    /**
     * Internal use, not for public
     *
     * @return the last received invitations
     */
    @NoDocumentation
    @Deprecated
    @NonNull
    public List<User> getLastInvitationReceived() {
        return mLastInvitationReceived;
    }

    /**
     * Updates the state of the conference
     *
     * @param state the current state
     */
    @NoDocumentation
    public void setConferenceState(@NonNull ConferenceState state) {
        this.state = state;
    }

    /**
     * Retrieves the current state of the conference
     *
     * @return the state
     */
    @NonNull
    public ConferenceState getConferenceState() {
        return state;
    }


    /**
     * Internal use, not for public
     */
    @NoDocumentation
    public void setRequestedOwnVideo(boolean ownVideoStarted) {
        // Tracks the video request, not the running video. getVideoState holds the actual
        // STOPPED/STARTING/STARTED/STOPPING state.
        Log.d(TAG, "setRequestedOwnVideo: " + ownVideoStarted);
        mOwnVideoStarted = ownVideoStarted;
    }


    /**
     * @return a boolean indicating if the user requested a video recently (even though it may not be effectively running)
     */
    public boolean isOwnVideoStarted() {
        Log.d(TAG, "isOwnVideoStarted: " + mOwnVideoStarted);
        return mOwnVideoStarted;
    }


    /**
     * Defines the type of the local user
     *
     * @param userType the type of user
     */
    @NoDocumentation
    public void setConferenceUserType(@NonNull ConferenceUserType userType) {
        this.mUserType = userType;
    }

    /**
     * @return the type of user to know if conference user is BROADCASTER
     */
    public ConferenceUserType getConferenceUserType() {
        return mUserType;
    }

    /**
     * BROADCASTER and LISTENER exclude each other. NORMAL returns false here and in isListener.
     */
    public boolean isBroadcaster() {
        return ConferenceUserType.BROADCASTER.equals(mUserType);
    }

    public boolean isListener() {
        return ConferenceUserType.LISTENER.equals(mUserType);
    }

    @NoDocumentation
    public void setScreenShareOn(boolean enable) {
        this.mOwnScreenShareStarted = enable;
    }

    public boolean isScreenShareOn() {
        return mOwnScreenShareStarted;
    }

    /**
     * A null list is ignored. Repeated external IDs overwrite one entry. Existing cache entries
     * are never removed here, so IDs of departed participants stay.
     */
    @NoDocumentation
    public void participantsToConferenceUsers(List<Participant> participants) {
        if (null != participants) {
            //we will hold the current participants here.
            Map<String, String> cache = getUserIdsCached();
            for (Participant participant : participants) {
                cache.put(participant.getExternalId(), participant.getExternalId());
            }
            Conference conference = getConference();

            conference.updateParticipants(participants);
        }
    }

    /**
     * defines if the telecom mode is set for the current user
     *
     * @param activated true to enable the telecom mode
     */
    @NoDocumentation
    public void setTelecomMode(boolean activated) {
        this.telecomMode = activated;
    }

    /**
     * defines if the current conference is in telecom mode
     *
     * @return true if the telecom mode is set
     */
    public boolean isTelecomMode() {
        return telecomMode;
    }

    /**
     * Retrieves the current video state local to the user
     *
     * @return the requested state
     */
    public @NonNull VideoState getVideoState() {
        return videoState;
    }

    /**
     * Clears only positions and the conference's user list. State, video state, flags, cached IDs
     * and invitations are kept.
     */
    @NoDocumentation
    void clean() {
        mPositions.clear();
        mConference.getUsers().clear();
    }

    @Override
    public String toString() {
        return "ConferenceInformation{" +
                "Conference='" + mConference + '\'' +
                '}';
    }

    /**
     * Package-private. The promises change it through ConferenceInformationHolder, which is in
     * this package.
     */
    void setVideoState(@NonNull VideoState videoState) {
        this.videoState = videoState;
    }

}
