/*
 * Buffers telemetry user actions and sends them in batches to the telemetry REST endpoint, doing
 * all queue and flush work on the main looper. pushEvent posts each action to the main thread,
 * where it is wrapped with a timestamp, and the first action added to an empty queue schedules a
 * delayed flush. The runnable takes a snapshot of the queue, clears it and sends the snapshot
 * through TelemetryBatchPromise, then reschedules itself if more actions arrived in the meantime.
 * start supplies the endpoint, ids and delay and schedules the first flush; stop drops pending
 * actions and cancels the scheduled flush.
 */
package com.calvofen.sdk.services.telemetry

import android.os.Handler
import android.os.Looper
import com.calvofen.promise.solve.ThenVoid
import com.calvofen.sdk.logger.CalvofenLogger
import com.calvofen.sdk.network.endpoints.IRestApiTelemetry
import com.calvofen.sdk.services.telemetry.promises.TelemetryBatchPromise
import com.calvofen.sdk.telemetry.ITelemetryObject
import com.calvofen.sdk.telemetry.UserAction
import com.calvofen.sdk.telemetry.UserActionWrapper
import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArrayList

class TelemetryUserActionAggregator(val logger: CalvofenLogger) {
    private var handler: Handler? = Handler(Looper.getMainLooper())
    private val actions = CopyOnWriteArrayList<ITelemetryObject>()
    /**
     * While true, only one batch request is in flight; the runnable returns early without
     * rescheduling.
     */
    private var inPromise = false
    private var started = false
    private var restApiTelemetry: IRestApiTelemetry? = null
    private var conferenceId: String = ""
    private var localParticipantId: String = ""
    private var delayBetweenBatches: Long = 0

    private val runnable = Runnable {
        if (inPromise || actions.isEmpty()) {
            return@Runnable
        }
        inPromise = true
        // Copy then clear, so actions pushed during the request go into the next batch instead of
        // being sent twice.
        val requestActions = ArrayList(actions)
        actions.clear()
        TelemetryBatchPromise(requestActions) { body ->
            restApiTelemetry?.event(conferenceId, localParticipantId, body)
        }
                .createPromise()
                .then(ThenVoid<TelemetryAnswer<Boolean>> {
                    inPromise = false
                    logger.d("flush done")

                    // pushEvent does not schedule while a request runs, so actions queued
                    // meanwhile need this repost to be flushed.
                    if (actions.size > 0) {
                        repost()
                    }
                })
                .error {
                    inPromise = false
                    logger.e("flush", it)
                    it.printStackTrace()

                    // Events that arrived during the failed request still need a scheduled flush.
                    if (actions.size > 0) {
                        repost()
                    }
                }
    }

    fun <T> pushEvent(userAction: UserAction<T>) {
        val handler = this.handler ?: return
        handler.post {
            this.handler ?: return@post
            val size = actions.size
            actions.add(UserActionWrapper(System.currentTimeMillis(), userAction))

            // Only the change from an empty queue to a non-empty one schedules a flush. For
            // example, with a delay of 5000 and three quick pushes, one flush sends all three
            // about five seconds after the first push.
            if (size == 0 && !inPromise && started) {
                repost()
            }
        }
    }

    fun start(restApiTelemetry: IRestApiTelemetry,
              conferenceId: String,
              localParticipantId: String,
              delayBetweenBatches: Long) {

        this.restApiTelemetry = restApiTelemetry
        this.conferenceId = conferenceId
        this.localParticipantId = localParticipantId
        this.delayBetweenBatches = delayBetweenBatches
        this.started = true

        // Actions pushed before start were queued but not scheduled; this delayed flush sends
        // them.
        this.repost()
    }

    fun stop() {
        this.actions.clear()
        this.handler!!.removeCallbacks(runnable)
        this.started = false
    }

    private fun repost() {
        val handler = this.handler ?: return
        handler.postDelayed(runnable, delayBetweenBatches)
    }
}
