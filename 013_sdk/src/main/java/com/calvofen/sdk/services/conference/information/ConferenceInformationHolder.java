/*
 * Keeps one ConferenceInformation per conference id in a concurrent map and forwards state
 * changes, cleanup and REST service lookups to it. moveConference re-keys an entry when a
 * conference gets a new id, so later lookups by the new id find the same state.
 */
package com.calvofen.sdk.services.conference.information;

import androidx.annotation.NonNull;

import com.calvofen.sdk.services.CalvofenHttp;
import com.calvofen.sdk.services.media.MediaState;

import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;

public class ConferenceInformationHolder {

    private final ConcurrentHashMap<String, ConferenceInformation> conferenceInformations = new ConcurrentHashMap<>();

    @NonNull
    public ConferenceInformation getInformation(@NonNull String conferenceId) {
        // computeIfAbsent builds a new ConferenceInformation with the given id when none exists,
        // so this call never returns null and a first lookup of an id registers it.
        return conferenceInformations.computeIfAbsent(conferenceId, ConferenceInformation::new);
    }

    public void setVideoState(@NonNull ConferenceInformation information, @NonNull MediaState ratioState, @NonNull EventBus bus) {
        information.setVideoState(ratioState, bus);
    }

    public void setAudioState(@NonNull ConferenceInformation information, @NonNull MediaState ratioState, @NonNull EventBus bus) {
        information.setAudioState(ratioState, bus);
    }

    public void cleanConference(@NonNull ConferenceInformation information, @NonNull EventBus bus) {
        information.cleanConference(bus);
    }

    public void moveConference(@NonNull String conferenceAlias, @NonNull ConferenceInformation information) {
        // The old id must be read before the Conference is renamed, or the old key could not be
        // removed.
        String previousConferenceId = information.getConference().getId();

        information.getConference().setConferenceId(conferenceAlias);

        // The old key is removed before the new one is put; a later getInformation with the old id
        // then creates a fresh instance.
        conferenceInformations.remove(previousConferenceId);
        conferenceInformations.put(conferenceAlias, information);
    }

    public <T> T getService(@NonNull CalvofenHttp http, @NonNull ConferenceInformation information, @NonNull Class<T> serviceClass) {
        return information.getService(http, serviceClass);
    }
}
