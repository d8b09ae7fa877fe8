/*
 * Maps conference ids to their ConferenceInformation in a ConcurrentHashMap, creating an entry on
 * first lookup, and remembers which id is current. The state-setting, cleanup and service methods
 * forward to package-private methods of ConferenceInformation, giving code outside this package a
 * way to reach them. moveConference re-keys an entry when its conference receives a new id.
 */
package com.calvofen.sdk.services.conference.information;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.sdk.services.CalvofenHttp;
import com.calvofen.sdk.services.media.MediaState;
import com.calvofen.sdk.services.media.MicrophoneState;

import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;

public class ConferenceInformationHolder {

    private final ConcurrentHashMap<String, ConferenceInformation> conferenceInformations = new ConcurrentHashMap<>();
    @Nullable
    private String currentConferenceId = null;

    @NonNull
    public ConferenceInformation getInformation(@NonNull String id) {
        // computeIfAbsent creates and stores new ConferenceInformation(id) on the first lookup, so
        // every lookup of an unknown id leaves a new entry in the map.
        return conferenceInformations.computeIfAbsent(id, ConferenceInformation::new);
    }

    @Nullable
    public ConferenceInformation getCurrentConferenceInformation() {
        // Goes through getInformation, so a current id with no entry gets one created here.
        if (null == currentConferenceId) return null;
        else {
            return getInformation(currentConferenceId);
        }
    }

    @Nullable
    public String getCurrentConferenceId() {
        return currentConferenceId;
    }

    /**
     * The id is not checked against the map.
     */
    public void setCurrentConferenceId(@Nullable String currentConferenceId) {
        this.currentConferenceId = currentConferenceId;
    }

    public void setVideoState(@NonNull ConferenceInformation information, @NonNull MediaState videoState, @NonNull EventBus eventBus) {
        information.setVideoState(videoState, eventBus);
    }

    public void setAudioState(@NonNull ConferenceInformation information, @NonNull MediaState audioState, @NonNull EventBus eventBus) {
        information.setAudioState(audioState, eventBus);
    }

    public void setMuteState(@NonNull ConferenceInformation information, @NonNull MicrophoneState muteState, @NonNull EventBus eventBus) {
        information.setMuteState(muteState, eventBus);
    }

    public void cleanConference(@NonNull ConferenceInformation information, @NonNull EventBus eventBus) {
        information.cleanConference(eventBus);
    }

    /**
     * The Conference's id is changed first, then the entry moves from the old key to the new one,
     * replacing any entry already stored under newConferenceId. currentConferenceId is not changed
     * here.
     */
    public void moveConference(@NonNull String newConferenceId, @NonNull ConferenceInformation information) {
        final String oldConferenceId = information.getConference().getId();
        information.getConference().setConferenceId(newConferenceId);
        conferenceInformations.remove(oldConferenceId);
        conferenceInformations.put(newConferenceId, information);
    }

    public <T> T getService(@NonNull CalvofenHttp calvofenHttp, @NonNull ConferenceInformation information, @NonNull Class<T> service) {
        return information.getService(calvofenHttp, service);
    }
}
