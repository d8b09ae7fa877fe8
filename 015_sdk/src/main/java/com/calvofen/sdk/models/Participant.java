package com.calvofen.sdk.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.android.media.MediaStream;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.models.v1.ConferenceParticipantStatus;
import com.calvofen.sdk.models.v1.ConferenceUser;
import com.calvofen.sdk.models.v1.RestParticipant;
import com.calvofen.sdk.models.v2.ParticipantMediaStreamHandler;
import com.calvofen.sdk.models.v2.ParticipantType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A participant of a conference as the SDK sees it: identity, status, type and the media streams
 * received from it. Built by ParticipantFactory; two participants are equal when their ids are.
 */
public class Participant {
    @Nullable
    private final String id;

    @Nullable
    private ParticipantInfo participantInfo;

    @NonNull
    private ConferenceParticipantStatus status;

    @NonNull
    private ParticipantType participantType = ParticipantType.NONE;

    @Nullable
    private String quality;

    private final List<MediaStream> streams = new CopyOnWriteArrayList<>();

    @NonNull
    private final ParticipantMediaStreamHandler streamsHandler;

    @NonNull
    private final ParticipantFactory.InteractorImpl interactor;

    public Participant(@Nullable String id, @Nullable ParticipantInfo participantInfo,
                       @Nullable ConferenceParticipantStatus status,
                       @NonNull ParticipantFactory.InteractorImpl interactor) {
        this.id = id;
        this.participantInfo = participantInfo;
        this.status = null != status ? status : ConferenceParticipantStatus.UNKNOWN;
        this.interactor = interactor;
        this.streamsHandler = new ParticipantMediaStreamHandler(this);
    }

    public Participant(@Nullable String id, @Nullable ParticipantInfo participantInfo,
                       @NonNull ParticipantFactory.InteractorImpl interactor) {
        this(id, participantInfo, ConferenceParticipantStatus.UNKNOWN, interactor);
    }

    @Nullable
    public String getId() {
        return id;
    }

    @Nullable
    public ParticipantInfo getInfo() {
        return participantInfo;
    }

    public void setParticipantInfo(@Nullable ParticipantInfo participantInfo) {
        this.participantInfo = participantInfo;
    }

    /**
     * Replaces the name and the avatar when given, keeping the external id.
     */
    public void updateIfNeeded(@Nullable String name, @Nullable String avatarUrl) {
        String externalId = null != participantInfo ? participantInfo.getExternalId() : null;
        String newName = null != name ? name : (null != participantInfo ? participantInfo.getName() : null);
        String newAvatar = null != avatarUrl ? avatarUrl : (null != participantInfo ? participantInfo.getAvatarUrl() : null);
        participantInfo = new ParticipantInfo(newName, externalId, newAvatar);
    }

    @NonNull
    public ConferenceParticipantStatus getStatus() {
        return status;
    }

    /**
     * A null status leaves the current one.
     */
    public void updateStatus(@Nullable ConferenceParticipantStatus status) {
        if (null != status) this.status = status;
    }

    @NonNull
    public ParticipantType participantType() {
        return participantType;
    }

    public void setParticipantType(@Nullable ParticipantType participantType) {
        this.participantType = null != participantType ? participantType : ParticipantType.NONE;
    }

    @Nullable
    public String getQuality() {
        return quality;
    }

    public void setQuality(@Nullable String quality) {
        this.quality = quality;
    }

    /**
     * True for the participant of this session.
     */
    public boolean isLocal() {
        return interactor.isLocal(this);
    }

    /**
     * True while the participant takes part in the conference as seen here (connecting or on air).
     */
    public boolean isLocallyActive() {
        return ConferenceParticipantStatus.ON_AIR.equals(status)
                || ConferenceParticipantStatus.CONNECTING.equals(status);
    }

    public boolean audioTransmitting() {
        return interactor.isTransmittingAudio(this);
    }

    public boolean audioReceivingFrom() {
        return interactor.isReceivingAudio(this);
    }

    /**
     * The live list of streams received from this participant; change it through streamsHandler.
     */
    @NonNull
    public List<MediaStream> streams() {
        return streams;
    }

    @NonNull
    public ParticipantMediaStreamHandler streamsHandler() {
        return streamsHandler;
    }

    /**
     * Id and info under the keys that InvitationBundle reads (UserId, ExternalId, DisplayName,
     * AvatarUrl); null values are left out.
     */
    @NonNull
    public Map<String, String> asMap() {
        Map<String, String> output = new HashMap<>();
        if (null != id) output.put("UserId", id);
        if (null != participantInfo) {
            if (null != participantInfo.getExternalId()) output.put("ExternalId", participantInfo.getExternalId());
            if (null != participantInfo.getName()) output.put("DisplayName", participantInfo.getName());
            if (null != participantInfo.getAvatarUrl()) output.put("AvatarUrl", participantInfo.getAvatarUrl());
        }
        return output;
    }

    /**
     * Equal to another Participant, a ConferenceUser or a RestParticipant carrying the same
     * non-null id.
     */
    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (null == id || null == o) return false;
        if (o instanceof Participant) return id.equals(((Participant) o).id);
        if (o instanceof ConferenceUser) return id.equals(((ConferenceUser) o).getUserId());
        if (o instanceof RestParticipant) return id.equals(((RestParticipant) o).getParticipantId());
        return false;
    }

    @Override
    public int hashCode() {
        return null != id ? id.hashCode() : 0;
    }

    @NonNull
    @Override
    public String toString() {
        return "Participant{id='" + id + "', info=" + participantInfo + ", status=" + status
                + ", type=" + participantType + ", streams=" + streams.size() + "}";
    }
}
