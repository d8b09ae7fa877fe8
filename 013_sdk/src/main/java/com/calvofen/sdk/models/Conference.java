/*
 * Holds the SDK-side state of one conference: its id and alias, a participant list, flags derived
 * from metadata and recording details, while state, type and permissions are read from the
 * ConferenceInformation given at construction. Participant updates arrive as ConferenceUser,
 * RestParticipant or Participant objects. Each one is matched against the list and either has its
 * status refreshed or is created through a ParticipantFactory and added. The per-participant
 * updates take a shared ReentrantLock, and the ConferenceUser batch holds it across the whole
 * batch. clean drops every participant's streams before emptying the list.
 */
package com.calvofen.sdk.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.sdk.json.ConferencePermission;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.media.video.VideoCodecs;
import com.calvofen.sdk.models.v1.ConferenceInfos;
import com.calvofen.sdk.models.v1.ConferenceParticipantStatus;
import com.calvofen.sdk.models.v1.ConferenceUser;
import com.calvofen.sdk.models.v1.RecordingStatus;
import com.calvofen.sdk.models.v1.RestParticipant;
import com.calvofen.sdk.models.v2.ParticipantType;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.information.ConferenceParticipantType;
import com.calvofen.sdk.services.conference.information.ConferenceProxy;
import com.calvofen.sdk.services.conference.information.ConferenceStatus;
import com.calvofen.sdk.services.conference.information.LocalConferenceType;
import com.calvofen.sdk.services.conference.spatialisation.SpatialAudioStyle;
import com.calvofen.sdk.utils.Filter;
import com.calvofen.sdk.utils.Map;
import com.calvofen.sdk.utils.Opt;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The representation of a conference being created in the SDK
 */
public class Conference extends ConferenceProxy {
    private final CalvofenLogger logger = new CalvofenLogger(this.getClass().getSimpleName());

    /**
     * Copy-on-write list, so the for-each loops here iterate a snapshot and do not fail when
     * another thread adds during iteration; it never contains the participant held in
     * fakeParticipant.
     */
    private final CopyOnWriteArrayList<Participant> participants;

    @NonNull
    private final ConferenceInformation conferenceInformation;

    @Nullable
    private ConferenceInfos conferenceInfos;

    @Nullable
    private RecordingInformation recordingInformation;

    private HashMap<String, Object> metadata;
    @Nullable
    private String alias;
    /**
     * Holds the single participant whose id is the all-zero constant; addParticipant routes it
     * here instead of into participants, so the finders, hasAny and getMixers never see it.
     */
    @Nullable
    private Participant fakeParticipant;
    /**
     * Empty until setConferenceId is called.
     */
    @NonNull
    private String id = "";
    /**
     * Reentrant, so the batch update can hold it while each per-user call locks again; each unlock
     * releases one hold.
     */
    private final ReentrantLock lock = new ReentrantLock();

    @NonNull
    private boolean isNew = false;

    private boolean isAudioOnly = false;

    private boolean isProtected = false;

    public Conference(@NonNull ConferenceInformation conferenceInformation) {
        participants = new CopyOnWriteArrayList<>();
        this.conferenceInformation = conferenceInformation;
    }

    @NonNull
    public String getId() {
        return id;
    }

    @Nullable
    public String getAlias() {
        return alias;
    }

    /**
     * Returns the live internal list, not a copy, so callers see later additions and clean's
     * clear; getMixers by contrast returns a new list.
     */
    @NonNull
    public List<Participant> getParticipants() {
        return participants;
    }

    /**
     * Keeps participants whose type reports isMixer, treating a null type as ParticipantType.NONE,
     * and copies the result into a new list.
     */
    @NonNull
    public List<Participant> getMixers() {
        List<Participant> mixers = Filter.filter(this.participants,
                t -> Opt.of(t).then(Participant::participantType)
                        .or(ParticipantType.NONE).isMixer);
        return new CopyOnWriteArrayList<>(mixers);
    }

    /**
     * True when some participant has exactly this status and is not the excluded id; a null
     * exceptParticipantId excludes nobody. Example: with "a" and "b" both ON_AIR and "a" excluded,
     * "b" still makes it true; with only "a" ON_AIR it is false.
     */
    public boolean hasAny(@NonNull ConferenceParticipantStatus status,
                          @Nullable String exceptParticipantId) {
        return null != Map.find(participants, participant -> {
            if (status.equals(participant.getStatus())) {
                return null == exceptParticipantId || !exceptParticipantId.equals(participant.getId());
            }
            return false;
        });
    }

    /**
     * Check if there is a remote participant excepted the local one, with a published stream
     *
     * @return true if there is at least a stream from a remote source on the conference
     */
    public boolean hasLocalStreams(@Nullable String localId) {
        // Counts only participants that are ON_AIR or CONNECTING and have at least one stream,
        // skipping the one whose id equals localId; a null localId skips nobody.
        return null != Map.find(participants, participant -> {
            boolean properStatus = ConferenceParticipantStatus.ON_AIR.equals(participant.getStatus());
            properStatus |= ConferenceParticipantStatus.CONNECTING.equals(participant.getStatus());

            //remove the local participant from the list
            if (null != localId && localId.equals(participant.getId()))
                return false;

            return properStatus && !participant.streams().isEmpty();
        });
    }

    /**
     * Matches the ConferenceUser through Participant.equals; with no match a factory-made
     * participant is added, otherwise only the existing entry's status is replaced and its info is
     * left as it was.
     */
    @NonNull
    public Conference updateParticipants(ConferenceUser participant, @NonNull ParticipantFactory participantFactory) {
        lock();
        try {
            Participant internal = getInternalParticipantInConference(participant);
            if (null == internal) {
                addParticipant(participantFactory.createParticipant(participant));
            } else {
                internal.updateStatus(participant.getConferenceStatus());
            }
        } finally {
            unlock();
        }
        return this;
    }

    @NonNull
    public Conference updateParticipant(@NonNull RestParticipant participant, @NonNull ParticipantFactory participantFactory) {
        // The lookup runs before the lock is taken.
        Participant internal = getInternalParticipantInConference(participant);

        lock();
        try {
            if (null == internal) {
                // With no equals match, fall back to the external id, so a participant already
                // known under another id is refreshed instead of duplicated; a null external id
                // finds nothing and leads to creation.
                String externalId = participant.getExternalId();
                Participant existing = findParticipantByExternalId(externalId);

                if (null != existing) {
                    log("updateParticipant: existing participant, updating hi·er");
                    existing.updateIfNeeded(participant.getName(), participant.getAvatarUrl());
                } else {
                    log("updateParticipant: new participant, adding hi·er, ");
                    addParticipant(participantFactory.createParticipant(participant));
                }
            } else {
                // Status arrives as a string and is converted by
                // ConferenceParticipantStatus.fromString.
                internal.updateStatus(ConferenceParticipantStatus.fromString(participant.getStatus()));
            }
        } finally {
            unlock();
        }
        return this;
    }

    /**
     * Adds the given Participant object itself rather than a factory-made one; for the all-zero id
     * the lookup returns fakeParticipant, so that participant is stored once and afterwards only
     * has its status updated.
     */
    @NonNull
    public Conference updateParticipant(Participant participant) {
        lock();
        Participant internal = getInternalParticipantInConference(participant);
        if (null == internal) {
            log("updateParticipants: create RestParticipant from RestParticipant := " + participant);
            addParticipant(participant);
        } else {
            internal.updateStatus(participant.getStatus());
        }
        unlock();
        return this;
    }

    @NonNull
    public Conference updateParticipants(@NonNull List<ConferenceUser> participants, @NonNull ParticipantFactory participantFactory) {
        // Holds the lock for the whole batch, so no other locked update interleaves. An exception
        // is printed and ends the loop, which leaves earlier items applied and skips the later
        // ones.
        lock();
        try {
            for (ConferenceUser conferenceUser : participants) {
                updateParticipants(conferenceUser, participantFactory);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        unlock();
        return this;
    }

    @NonNull
    public Conference updateRestParticipants(
            @NonNull List<RestParticipant> participants,
            @NonNull ParticipantFactory participantFactory
    ) {
        // Takes no lock of its own; each item locks separately, so other updates may interleave
        // between items, and an exception stops the loop at that item.
        try {
            for (RestParticipant restParticipant : participants) {
                updateParticipant(restParticipant, participantFactory);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    public Conference updateLocalParticipantType(ConferenceParticipantType conferenceParticipantType) {
        lock();
        ParticipantType participantType = null;
        // Only LISTENER and NORMAL map to a type; any other value leaves every participant
        // unchanged.
        if (ConferenceParticipantType.LISTENER.equals(conferenceParticipantType)) {
            participantType = ParticipantType.LISTENER;
        } else if (ConferenceParticipantType.NORMAL.equals(conferenceParticipantType)) {
            participantType = ParticipantType.USER;
        }

        if (participantType != null)
            for (Participant participant : participants) {
                // Only the first local participant found is retyped; the loop breaks after it.
                if (!participant.isLocal()) continue;

                participant.setParticipantType(participantType);
                break;
            }
        unlock();
        return this;
    }

    /**
     * The three overloads differ only in the argument type handed to Participant.equals; an
     * exception during the scan is printed and reported as no match.
     */
    @Nullable
    private Participant getInternalParticipantInConference(ConferenceUser participant) {
        try {
            for (Participant u : participants) {
                if (u.equals(participant)) return u;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Nullable
    private Participant getInternalParticipantInConference(@Nullable Participant participant) {
        try {
            // The all-zero id is answered from fakeParticipant, which the list scan would never
            // find.
            if (null != participant && "00000000-0000-0000-0000-000000000000".equals(participant.getId())) {
                return fakeParticipant;
            }

            for (Participant u : participants) {
                if (u.equals(participant)) return u;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Nullable
    private Participant getInternalParticipantInConference(RestParticipant participant) {
        try {
            for (Participant u : participants) {
                if (u.equals(participant)) return u;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public Conference setConferenceId(@NonNull String id) {
        this.id = id;
        return this;
    }

    public Conference setConferenceAlias(String alias) {
        this.alias = alias;
        return this;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public boolean isAudioOnly() {
        return isAudioOnly;
    }

    public void setAudioOnly(boolean audioOnly) {
        isAudioOnly = audioOnly;
    }

    public boolean isProtected() {
        return isProtected;
    }

    public void setProtected(boolean aProtected) {
        isProtected = aProtected;
    }

    @NonNull
    public LocalConferenceType getConferenceType() {
        return conferenceInformation.getConferenceType();
    }

    /**
     * Builds the full mixer copy just to test whether it is empty.
     */
    public boolean hasMixer() {
        return !getMixers().isEmpty();
    }

    /**
     * Search for the aimed participant
     *
     * @param participantId the id of the participant to find
     * @return a Participant if found, null otherwise
     */
    @Nullable
    public Participant findParticipantById(@Nullable String participantId) {
        if (null == participantId) return null;

        return Map.find(participants, participant -> participantId.equals(participant.getId()));
    }

    /**
     * Search for the aimed participant
     *
     * @param externalId the external id of the participant to find
     * @return a Participant if found, null otherwise
     */
    @Nullable
    public Participant findParticipantByExternalId(@Nullable String externalId) {
        if (null == externalId) return null;

        // A participant with no info or no external id never matches, since externalId is then
        // compared against null.
        return Map.find(participants, participant -> externalId
                .equals(
                        Opt.of(participant.getInfo()).then(
                                ParticipantInfo::getExternalId)
                                .orNull()));
    }

    @Nullable
    public ConferenceInfos getConferenceInfos() {
        return conferenceInfos;
    }

    public void setConferenceInfos(@NonNull ConferenceInfos conferenceInfos) {
        this.conferenceInfos = conferenceInfos;
    }

    @Nullable
    public Conference.RecordingInformation getRecordingInformation() {
        return recordingInformation;
    }

    public void setRecordingInformation(@Nullable Conference.RecordingInformation recordingInformation) {
        this.recordingInformation = recordingInformation;
    }

    /**
     * Routes by id: the all-zero id replaces any earlier fakeParticipant, and every other id is
     * appended without a duplicate check, so callers look the participant up before adding it.
     */
    private void addParticipant(@NonNull Participant participant) {
        if ("00000000-0000-0000-0000-000000000000".equals(participant.getId())) {
            fakeParticipant = participant;
        } else {
            participants.add(participant);
        }
    }

    @NonNull
    public ConferenceStatus getState() {
        return conferenceInformation.getConferenceState();
    }

    @NonNull
    public Set<ConferencePermission> getPermissions() {
        return conferenceInformation.getConferencePermissions();
    }

    @Nullable
    public java.util.Map<String, Object> getMetadata() {
        return metadata;
    }

    /**
     * Stores the map as given and derives flags only from keys that are present; a missing key
     * keeps the previous isAudioOnly or isProtected value, and null metadata changes neither.
     */
    public void setMetadata(@Nullable HashMap<String, Object> meta) {
        this.metadata = meta;
        if (meta == null) return;

        if (meta.containsKey("videoCodec")) {
            // Audio-only when the codec string equals VideoCodecs.NONE.codec, ignoring case.
            isAudioOnly = VideoCodecs.NONE.codec.equalsIgnoreCase(meta.get("videoCodec").toString());
        }
        if (meta.containsKey("protectedConference")) {
            // Boolean.parseBoolean gives true only for "true" in any case; "yes" or "1" give
            // false.
            isProtected = Boolean.parseBoolean(meta.get("protectedConference").toString());
        }
    }

    public boolean isDolbyVoice() {
        if (null != metadata && metadata.containsKey("dolbyVoice")) {
            Object dolbyVoiceObject = metadata.get("dolbyVoice");
            // Accepts a Boolean TRUE or the exact lowercase string "true"; the string "TRUE"
            // yields false.
            return Boolean.TRUE.equals(dolbyVoiceObject) || "true".equals(dolbyVoiceObject);
        }
        return false;
    }

    @Nullable
    public SpatialAudioStyle getSpatialAudioStyle() {
        if (null != metadata && metadata.containsKey("spatialAudioStyle")) {
            try {
                // Any failure here is logged and returns null: a non-String value, a null value,
                // or a name matching no constant. Example: "abc" is looked up as the constant ABC.
                String spatialAudioStyleString = (String) metadata.get("spatialAudioStyle");

                return SpatialAudioStyle.valueOf(spatialAudioStyleString.toUpperCase(Locale.ROOT));
            } catch (Throwable throwable) {
                logger.e(throwable.getMessage(), throwable);
                return null;
            }
        }
        return null;
    }

    /**
     * Clears streams on every listed participant and on fakeParticipant before dropping them, so
     * no participant the conference releases keeps its streams.
     */
    @Override
    protected void clean() {
        for (Participant participant : participants) {
            participant.streamsHandler().removeAllStreams();
        }
        if (null != fakeParticipant) {
            fakeParticipant.streamsHandler().removeAllStreams();
            fakeParticipant = null;
        }
        participants.clear();
    }

    private void log(@NonNull String string) {
        logger.d("log: " + string);
    }

    /**
     * Exceptions while acquiring the lock are ignored.
     */
    private void lock() {
        try {
            lock.lock();
        } catch (Exception e) {
        }
    }

    /**
     * Releases one hold when isLocked reports the lock as held; exceptions are ignored.
     */
    private void unlock() {
        try {
            if (lock.isLocked()) lock.unlock();
        } catch (Exception e) {

        }
    }

    /**
     * Plain mutable holder of the recording start time, status and recording participant, all null
     * until set.
     */
    public static class RecordingInformation {
        private Date startRecordTimestamp;
        private RecordingStatus recordingStatus;
        private String recordingParticipant;

        public Date getStartRecordTimestamp() {
            return startRecordTimestamp;
        }

        public void setStartRecordTimestamp(Date startRecordTimestamp) {
            this.startRecordTimestamp = startRecordTimestamp;
        }

        public RecordingStatus getRecordingStatus() {
            return recordingStatus;
        }

        public void setRecordingStatus(RecordingStatus recordingStatus) {
            this.recordingStatus = recordingStatus;
        }

        public String getRecordingParticipant() {
            return recordingParticipant;
        }

        public void setRecordingParticipant(String recordingParticipant) {
            this.recordingParticipant = recordingParticipant;
        }
    }
}
