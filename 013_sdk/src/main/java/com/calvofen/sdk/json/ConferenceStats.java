/*
 * Decodes a conference statistics event whose stream figures sit two maps deep, and derives
 * quality scores from them. getScore walks from a point-of-view participant to a target
 * participant and averages each stream's score, while getStats returns the entry a participant
 * holds under its own id.
 */
package com.calvofen.sdk.json;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.calvofen.sdk.preferences.CalvofenPreferences;

import java.util.Map;

@JsonTypeName(EventNames.CONFERENCE_STATS)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConferenceStats extends Event {
    private String conference_id;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Infos {
        public Stats[] stats;
        public long stunRtt;
        public long estBitrate;
        public boolean master;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Stats {
        public String firstPkt;
        public String lastPkt;
        public long recvPkt;
        public long recvOct;
        public long recvBitrate;
        public long lostPkt;
        public double fracLostPkt;
        public double jitter;
        public String media;
        public long ssrc;
        public float score;
        public int audioLevel;
    }

    /**
     * The outer key is the point-of-view participant and the inner key is the participant
     * described, as getScore reads it; the field stays null when the payload omits it.
     */
    private Map<String, Map<String, Infos>> participantStats;

    public String getConference_id() {
        return conference_id;
    }

    @Nullable
    public Map<String, Map<String, Infos>> getParticipantStats() {
        return participantStats;
    }

    /**
     * Scores are taken from the point of view of the local participant id held in
     * CalvofenPreferences.
     */
    public float getScore(@NonNull String userId) {
        // Delegates with CalvofenPreferences.id() as the outer key.
        return getScore(CalvofenPreferences.id(), userId);
    }

    /**
     * Returns 0 when participantStats, the outer entry or the inner entry is missing or null;
     * otherwise stream scores 4.0 and 3.0 sum to 7.0 and give 3.5.
     */
    public float getScore(@NonNull String fromUserIdPoV, @NonNull String userId) {
        float score = 0f;

        if (null != participantStats && participantStats.containsKey(fromUserIdPoV)) {
            Map<String, Infos> infos = participantStats.get(fromUserIdPoV);
            if (null != infos && infos.containsKey(userId)) {
                Infos userInfos = infos.get(userId);
                if (null != userInfos) {
                    float sum = 0f;
                    // Math.max in the division below keeps an empty stats array from dividing by
                    // zero, so the result is 0 over 1, which is 0.
                    for (Stats stat : userInfos.stats) {
                        sum += stat.score;
                    }

                    // average score over every stream of the participant
                    score = sum / Math.max(1, userInfos.stats.length);
                }
            }
        }

        return score;
    }

    @Nullable
    public Infos getStats(@NonNull String userId) {
        // Both lookups use userId, so this returns the stats a participant holds about itself; any
        // other pairing needs getParticipantStats.
        if (null != participantStats && participantStats.containsKey(userId)) {
            Map<String, Infos> infos = participantStats.get(userId);
            if (null != infos && infos.containsKey(userId)) {
                return infos.get(userId);
            }
        }

        return null;
    }

    @Override
    public String getType() {
        return EventNames.CONFERENCE_STATS;
    }
}
