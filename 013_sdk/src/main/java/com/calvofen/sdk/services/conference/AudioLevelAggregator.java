/*
 * Serves audio levels and active-speaker lists for conferences, fed by two event subscribers in
 * Events. Active-speaker events overwrite a per-conference list of ids. A JOINED status starts a
 * polling loop on the main handler that refreshes the level map from the media engine every 100 ms
 * while the conference stays live. register must be called on an EventBus before any of this state
 * gets filled.
 */
package com.calvofen.sdk.services.conference;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.CalvofenSDK;
import com.calvofen.android.media.MediaEngine;
import com.calvofen.promise.solve.ThenPromise;
import com.calvofen.promise.solve.ThenVoid;
import com.calvofen.sdk.events.sdk.ConferenceStatusUpdatedEvent;
import com.calvofen.sdk.events.v3.ActiveSpeakerChangeEvent;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.services.conference.information.ConferenceStatus;
import com.calvofen.sdk.utils.Opt;
import com.calvofen.sdk.utils.handlers.Handlers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AudioLevelAggregator {
    private final CalvofenLogger logger = new CalvofenLogger(this.getClass().getSimpleName());

    private Events events = new Events();

    /**
     * Keyed by conference id; written only by the active-speaker subscriber, on the main thread.
     */
    private HashMap<String, List<String>> activeSpeakers = new HashMap<>();
    /**
     * Filled by the media engine and by the polling loop, read by audioLevel; keys can be bare
     * participant ids or composed ids.
     */
    private ConcurrentHashMap<String, Float> levelSpeakers = new ConcurrentHashMap<>();
    /**
     * Id of the last joined conference; audioLevel answers 0 for any other conference.
     */
    private String currentConference = null;
    private Handler handler = Handlers.main();
    /**
     * The current polling task; each task checks it against itself so that a replaced task stops
     * rescheduling.
     */
    private Runnable runnable;

    public void register(@NonNull EventBus eventBus) {
        if (!eventBus.isRegistered(events)) eventBus.register(events);
    }

    public void unregister(@NonNull EventBus eventBus) {
        if (eventBus.isRegistered(events)) eventBus.unregister(events);
    }

    /**
     * Lookup order is the composed key "participantId@conferenceId", then the bare participant id,
     * then any key containing the composed key. For participant "p1" in conference "c9" it tries
     * "p1@c9", then "p1", then keys such as "x-p1@c9". The absolute value is returned.
     */
    public double audioLevel(@Nullable Conference conference, @Nullable String participantId) {
        try {
            // A null conference becomes "", which never matches a joined conference id, so the
            // result is 0.
            String referer = Opt.of(conference).then(Conference::getId).or("");
            if (null == participantId || !referer.equals(currentConference))
                return 0f;

            String participant = participantId + "@" + referer;

            if (levelSpeakers.containsKey(participant)) {
                return Math.abs(levelSpeakers.get(participant));
            } else if (levelSpeakers.containsKey(participantId)) {
                return Math.abs(levelSpeakers.get(participantId));
            }

            Iterator<Map.Entry<String, Float>> it = levelSpeakers.entrySet().iterator();
            Map.Entry<String, Float> item;
            String key;

            while (it.hasNext()) {
                item = it.next();
                key = item.getKey();
                if (null != key) {
                    if (key.contains(participant)) {
                        return Math.abs(item.getValue());
                    }
                }
            }
        } catch (Throwable t) {
            // Any failure is printed and falls through to a level of 0.
            t.printStackTrace();
        }

        return 0f;
    }

    public List<String> activeSpeakers(@NonNull Conference conference) {
        String reference = Opt.of(conference).then(Conference::getId).orNull();
        if (null == reference || !activeSpeakers.containsKey(reference))
            return new ArrayList<>();

        // The stored list itself is returned, so callers see later replacements only when they
        // call again.
        List<String> value = activeSpeakers.get(reference);
        return null == value ? new ArrayList<>() : value;
    }

    public boolean isActiveSpeaker(@NonNull Conference conference, @Nullable final String participantId) {
        String reference = Opt.of(conference).then(Conference::getId).orNull();
        if (null == participantId || null == reference || !activeSpeakers.containsKey(reference))
            return false;
        List<String> list = activeSpeakers.get(reference);
        if (null == list || list.size() == 0) return false;

        return list.contains(participantId);
    }

    public boolean isActiveSpeaker(@NonNull Conference conference, @NonNull Participant participant) {
        return isActiveSpeaker(conference, participant.getId());
    }

    public class Events {

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(@NonNull ActiveSpeakerChangeEvent event) {
            // A missing conference id is stored under "", and a missing list becomes empty, so
            // lookups never meet a null list for a known key.
            activeSpeakers.put(Opt.of(event.conferenceId).or(""), Opt.of(event.activeSpeakers).or(new ArrayList<>()));
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(@NonNull ConferenceStatusUpdatedEvent event) {
            try {
                if (ConferenceStatus.JOINED.equals(event.state)) {
                    String referer = Opt.of(event.conference).then(Conference::getId).orNull();
                    // Levels are cleared only when switching conferences; a repeated JOINED for
                    // the same conference keeps them.
                    if (null != referer && !referer.equals(currentConference)) {
                        //conference success - ensuring previous conference is removed
                        levelSpeakers.clear();
                    }
                    currentConference = referer;

                    // Each JOINED replaces the task; the earlier one sees runnable != this and
                    // stops, so only one loop polls.
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            // Also ends the loop once the conference is no longer live; a later
                            // JOINED is needed to restart it.
                            if (runnable != this || !CalvofenSDK.conference().isLive()) {
                                return;
                            }
                            MediaEngine mediaEngine = CalvofenSDK.mediaDevice().getMedia();
                            if (null == mediaEngine) return;
                            // Cleared before each fetch so participants who stopped reporting do
                            // not keep an old level.
                            levelSpeakers.clear();

                            // Reschedules 100 ms later only if this task is still the current one.
                            Runnable onFinished = () -> {
                                if (runnable == this)
                                    handler.postDelayed(this, 100L);
                            };

                            mediaEngine.fetchTalkingLevels(levelSpeakers)
                                    .then((ThenPromise<Boolean, Double>) aBoolean -> {
                                        return mediaEngine.fetchTalkingLevel();
                                    })
                                    .then((ThenVoid<Double>) localLevel -> {
                                        // The local level is stored under the session's
                                        // participant id and only when non-zero, so silence leaves
                                        // no entry.
                                        if (null != localLevel && localLevel != 0)
                                            levelSpeakers.put(CalvofenSDK.session().getParticipantId(), (float) (localLevel * 1));

                                        /**
                                         * We use a global scheduler from ConferenceStatusUpdatedEvent
                                         */
                                        onFinished.run();
                                    })
                                    .error(error -> {
                                        // Errors also reschedule, so one failed fetch does not end
                                        // the loop.
                                        logger.e("caught exception", error);
                                        onFinished.run();
                                    });

                        }
                    };
                    // First poll runs 100 ms after the join.
                    handler.postDelayed(runnable, 100);
                }
            } catch (Exception e) {

            }
        }
    }
}
