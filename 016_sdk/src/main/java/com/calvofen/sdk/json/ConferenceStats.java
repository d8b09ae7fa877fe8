/*
 * Deserializes a conference statistics event with Jackson, ignoring unknown JSON fields, and
 * derives per-user quality scores from it. participantStats is a two-level map: the outer key is
 * the user whose point of view is reported, the inner key is the observed user, and each value is
 * an Infos holding a Stats array. getScore walks that map and averages the Stats scores. The
 * one-argument overload uses the local id from CalvofenPreferences as the point of view.
 */
package com.calvofen.sdk.json;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.calvofen.sdk.core.preferences.CalvofenPreferences;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName("ConferenceStats")
public class ConferenceStats extends Event {
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Stats {
        public String media;
        public long ssrc;
        public float score;
        public long lostPkt;
        public long recvOct;
        public double fracLostPkt;
        public long recvPkt;
        public double jitter;
        public String lastPkt;
        public String firstPkt;
        public long recvBitrate;
        public int audioLevel;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Infos {
        public long estBitrate;
        public long stunRtt;
        public boolean master;
        public Stats[] stats;
    }

    private String conference_id;
    private Map<String, Map<String, Infos>> participantStats;

    public String getConference_id() {
        return conference_id;
    }

    @Nullable
    public Map<String, Map<String, Infos>> getParticipantStats() {
        return participantStats;
    }

    /**
     * Scores userId as seen from the local user id stored in CalvofenPreferences.
     */
    public float getScore(@NonNull  String userId) {
        String ownUserId = CalvofenPreferences.id();
        return getScore(ownUserId, userId);
    }

    /**
     * Returns 0 when either map key is missing or the entry is null. Example: stats scores 3.0 and
     * 4.0 sum to 7.0, and 7.0 / 2 gives 3.5.
     */
    public float getScore(@NonNull String fromUserIdPoV, @NonNull String userId) {
        float score = 0f;

        if (null != participantStats && participantStats.containsKey(fromUserIdPoV)) {
            Map<String, Infos> infos = participantStats.get(fromUserIdPoV);
            if (null != infos && infos.containsKey(userId)) {
                Infos info = infos.get(userId);
                if (null != info) {
                    for (Stats stats : info.stats) {
                        score += stats.score;
                    }

                    // Math.max keeps the divisor at least 1, so an empty stats array yields 0
                    // instead of NaN from 0/0.
                    score = score / (float) Math.max(1, info.stats.length);
                }
            }
        }

        return score;
    }

    @Nullable
    public Infos getStats(@NonNull String userId) {
        // Uses userId as both the outer and the inner key, so it returns the entry a user reports
        // about itself, or null if either lookup misses.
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
        return "ConferenceStats";
    }
}
