/*
 * Stores the video forwarding settings of a conference: strategy, maximum stream count and a list
 * of participant ids. Each setting can be null, and the getters then give a default in its place.
 * isVideoPossiblyEnabled tests whether a participant id is on the stored list.
 */
package com.calvofen.sdk.services.conference.information;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.VideoForwardingStrategy;
import com.calvofen.sdk.utils.Map;
import com.calvofen.sdk.utils.Opt;

import java.util.ArrayList;
import java.util.List;

public class VideoForwarding {

    public final static VideoForwardingStrategy DEFAULT_VIDEO_FORWARDING_STRATEGY = VideoForwardingStrategy.LAST_SPEAKER ;
    public final static int DEFAULT_VIDEO_FORWARDING_MAX_STREAMS = 4 ;

    @Nullable
    private VideoForwardingStrategy videoForwardingStrategy;
    @Nullable
    private Integer maxVideoForwarding;
    @Nullable
    private List<String> videoParticipants;

    //--------------------------------------------------
    // Video forwarding strategy
    //--------------------------------------------------
    public @NonNull VideoForwardingStrategy getVideoForwardingStrategy() {
        // An unset strategy reads as LAST_SPEAKER.
        return null != videoForwardingStrategy ? videoForwardingStrategy : DEFAULT_VIDEO_FORWARDING_STRATEGY;
    }

    public void setVideoForwardingStrategy(@Nullable VideoForwardingStrategy videoForwardingStrategy) {
        this.videoForwardingStrategy = videoForwardingStrategy;
    }

    //--------------------------------------------------
    // Video forwarding max stream
    //--------------------------------------------------
    public @NonNull int getMaxVideoForwarding() {
        // An unset value reads as 4; a stored Integer is unboxed to int.
        return null != maxVideoForwarding ? maxVideoForwarding : DEFAULT_VIDEO_FORWARDING_MAX_STREAMS;
    }

    public void setMaxVideoForwarding(@Nullable Integer maxVideoForwarding) {
        this.maxVideoForwarding = maxVideoForwarding;
    }

    //--------------------------------------------------
    // Video forwarding participants
    //--------------------------------------------------
    public @NonNull List<String> getVideoParticipants() {
        // When unset, each call gives a new empty list, so adding to it does not change the stored
        // settings.
        return null != videoParticipants ? videoParticipants : new ArrayList<>();
    }

    public void setVideoParticipants(@Nullable List<String> videoParticipants) {
        this.videoParticipants = videoParticipants;
    }

    public boolean isVideoPossiblyEnabled(@NonNull Participant participant) {
        // A participant with a null id is looked up as the empty string.
        return isVideoPossiblyEnabled(Opt.of(participant.getId()).or(""));
    }

    public boolean isVideoPossiblyEnabled(@NonNull String participantId) {
        // The stored field is searched directly rather than the getter's fallback list, and null
        // items never match.
        String match = Map.find(this.videoParticipants, item -> null != item && item.equals(participantId));
        return null != match;
    }
}
