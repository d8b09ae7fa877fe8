/*
 * Applies spatial-audio changes to a local placement engine straight away and coalesces the
 * resulting server updates, so at most one request is in flight with at most one more owed. Each
 * setter updates the engine, records a replay of itself if a request is running, and calls
 * sendUpdate. executeUpdate runs on the main looper and calls SpatialAudioUpdate.update; it then
 * replays postponed changes and, if more updates were requested, schedules another run 300 ms
 * later. release clears the handler, which stops further scheduling.
 */
package com.calvofen.sdk.services.conference.spatialisation.common;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.android.media.errors.SpatialArgumentException;
import com.calvofen.android.media.errors.SpatialAudioException;
import com.calvofen.android.media.spatialisation.PolarPosition;
import com.calvofen.android.media.spatialisation.SpatialDirection;
import com.calvofen.android.media.spatialisation.SpatialPlacement;
import com.calvofen.android.media.spatialisation.SpatialPosition;
import com.calvofen.android.media.spatialisation.SpatialScale;
import com.calvofen.promise.solve.ThenVoid;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.network.endpoints.IRestApiSpatialisation;
import com.calvofen.sdk.services.SessionService;
import com.calvofen.sdk.utils.Opt;

import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public final class SpatialAudioWrapper<SPATIAL_PLACEMENT extends SpatialPlacement, SPATIAL_BODY extends IRestApiSpatialisation.AbstractSpatialisationBody> implements SpatialAudioInterface {
    public static final String ILLEGAL_ARGUMENT_EXCEPTION = "Impossible to set spatialisation: invalid arguments received";
    @NonNull
    private final SPATIAL_PLACEMENT instance;
    @NonNull
    private final SpatialAudioUpdate<SPATIAL_BODY> updater;
    @NonNull
    private final SessionService sessionService;
    /**
     * Counts pending update runs: 0 is idle, 1 means one run is scheduled or in flight, and 2
     * means one more run is owed after it; sendUpdate never raises it past 2.
     */
    @NonNull
    private final AtomicInteger executing;
    private boolean inNetworkCall;
    /**
     * Replays of changes made during a request; they run again after the request finishes, which
     * is after the callback's onSuccess, and then trigger one more update.
     */
    private ConcurrentLinkedQueue<RunnableCatch> postponedUpdates;

    @Nullable
    private android.os.Handler handler;

    private interface RunnableCatch {
        void run() throws Throwable;
    }

    public SpatialAudioWrapper(@NonNull SPATIAL_PLACEMENT instance, @NonNull SpatialAudioUpdate<SPATIAL_BODY> updater, @NonNull SessionService sessionService) {
        handler = new Handler(Looper.getMainLooper());
        executing = new AtomicInteger(0);
        inNetworkCall = false;
        postponedUpdates = new ConcurrentLinkedQueue<>();


        this.instance = instance;
        this.updater = updater;
        this.sessionService = sessionService;
    }

    @Override
    public final void setSpatialEnvironment(@NonNull SpatialScale scale, @NonNull SpatialPosition forward, @NonNull SpatialPosition up, @NonNull SpatialPosition right) throws SpatialArgumentException {
        try {
            instance.setSpatialEnvironment(scale, forward, up, right);
            if (inNetworkCall) {
                postForLater(() -> instance.setSpatialEnvironment(scale, forward, up, right));
            }
            sendUpdate();
        } catch (Throwable exception) {
            throw new SpatialArgumentException(ILLEGAL_ARGUMENT_EXCEPTION);
        }
    }


    @Override
    public final void setSpatialPosition(@NonNull SpatialPosition localPosition) throws SpatialAudioException {
        instance.setSpatialPosition(localPosition);
        if (inNetworkCall) postForLater(() -> instance.setSpatialPosition(localPosition));
        sendUpdate();
    }


    @Override
    public final void setSpatialPosition(@NonNull Participant participant, @NonNull SpatialPosition localPosition) throws SpatialAudioException {
        String participantId = Opt.of(participant).then(Participant::getId).orNull();
        if (null == participantId)
            throw new SpatialAudioException("Invalid participant id");

        // Positions for the local participant go through the local-position overload, so they are
        // replayed and sent the same way.
        if (participantId.equals(sessionService.getParticipantId())) {
            this.setSpatialPosition(localPosition);
            return;
        }

        instance.setSpatialPosition(participantId, localPosition);
        if (inNetworkCall)
            postForLater(() -> instance.setSpatialPosition(participantId, localPosition));
        sendUpdate();
    }

    @Override
    public void setSpatialDirection(@NonNull SpatialDirection localDirection) throws SpatialAudioException {
        instance.setSpatialDirection(localDirection);
        if (inNetworkCall)
            postForLater(() -> instance.setSpatialDirection(localDirection));
        sendUpdate();
    }

    @Override
    public @Nullable HashMap<String, PolarPosition> getSpatialPositions() {
        try {
            return instance.getSpatialPositions();
        } catch (Throwable exception) {
            return null;
        }
    }


    @Override
    public void release() {
        instance.release();
        handler = null;
    }

    //
    // private
    //

    private void sendUpdate() {
        // After release no run is posted and the counter is reset.
        if (null == handler) {
            executing.set(0);
            return;
        }

        // Example: a first call posts a run and sets 1; a second call while it runs sets 2; a
        // third leaves 2, so a burst collapses into one follow-up run.
        if (executing.get() == 0) {
            executing.incrementAndGet();
            handler.post(this::executeUpdate);
        } else if (executing.get() == 1) {
            executing.incrementAndGet();
        }
    }

    private void executeUpdate() {
        // A released engine ends the chain; inNetworkCall and the counter are left as they are.
        if (instance.isReleased()) return;

        inNetworkCall = true;
        Runnable runAfterExec = () -> {
            for (RunnableCatch runner : postponedUpdates)
                try {
                    runner.run();
                } catch (Throwable e) {
                }

            // If any change was replayed, sendUpdate bumps the counter, so the decrement below
            // still leaves a follow-up run. Example: the counter is 1, one replay raises it to 2,
            // the decrement brings it back to 1, and another run follows in 300 ms.
            if (!postponedUpdates.isEmpty()) {
                postponedUpdates.clear();
                sendUpdate();
            }

            inNetworkCall = false;
            if (executing.get() > 0) executing.decrementAndGet();

            if (null != handler && executing.get() > 0)
                handler.postDelayed(this::executeUpdate, 300L);
        };

        // Success and failure both run the same tail, so a failed request never stalls the queue.
        updater.update()
                .then((ThenVoid<Boolean>) result -> runAfterExec.run())
                .error(error -> runAfterExec.run());
    }

    private void postForLater(@NonNull RunnableCatch runnable) {
        postponedUpdates.add(runnable);
    }

}
