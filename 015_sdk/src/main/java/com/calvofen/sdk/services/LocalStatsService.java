package com.calvofen.sdk.services;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.sdk.media.MediaSDK;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.utils.Opt;
import com.calvofen.stats.LocalStats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the media engine's statistics of the current conference, per participant, for the
 * application and for telemetry. Everything is empty (or null) while there is no engine.
 */
public class LocalStatsService extends AbstractCalvofenService {

    public LocalStatsService(@NonNull SdkEnvironmentHolder instance) {
        super(instance);
    }

    /**
     * Stats of one participant's peer connection, null without an engine or a peer for that id.
     */
    @Nullable
    public LocalStats getLocalStats(@Nullable String participantId) {
        MediaSDK media = getSDKService(MediaDeviceService.class).getMedia();
        if (null == media || null == participantId) return null;

        return media.getLocalStats(participantId);
    }

    /**
     * Stats of every participant of the current conference that has a peer connection.
     */
    @NonNull
    public List<LocalStats> getLocalStats() {
        List<LocalStats> list = new ArrayList<>();

        for (Participant participant : getSDKService(ConferenceService.class).getParticipants()) {
            LocalStats stats = getLocalStats(participant.getId());
            if (null != stats) list.add(stats);
        }
        return list;
    }

    /**
     * The stats reports keyed by participant id, as the telemetry samples them.
     */
    @NonNull
    public HashMap<String, JSONArray> getTelemetryMetrics() {
        HashMap<String, JSONArray> metrics = new HashMap<>();

        for (LocalStats stats : getLocalStats()) {
            metrics.put(stats.getUserId(), stats.toJson());
        }
        return metrics;
    }

    /**
     * The engine's Dolby Voice client stats, only in a Dolby Voice conference; null otherwise.
     */
    @Nullable
    public JSONObject getDvcTelemetryMetrics() {
        MediaSDK media = getSDKService(MediaDeviceService.class).getMedia();
        boolean isDolbyVoice = Opt.of(getSDKService(ConferenceService.class).getConference())
                .then(Conference::isDolbyVoice).or(false);

        if (null == media || !isDolbyVoice) return null;
        return media.getDvcStats();
    }
}
