/*
 * Batches timestamped user actions for one conference and sends them to the REST telemetry
 * endpoint, one batch at a time. Pushes queue on the main-looper handler, and a delayed runnable
 * snapshots the queue and sends it as a TelemetryBatchPromise. When that batch succeeds or fails,
 * the runnable reschedules itself if new actions have arrived. stop discards the queue and turns
 * every later call into a no-op.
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

class TelemetryUserActionAggregator(
    private val restApiTelemetry: IRestApiTelemetry,
    val conferenceId: String,
    val localParticipantId: String,
    val logger: CalvofenLogger,
    private val delayBetweenBatches : Long
) {

    /**
     * Null after stop; each entry point checks it.
     */
    private var handler: Handler? = Handler(Looper.getMainLooper())

    private val actions: CopyOnWriteArrayList<ITelemetryObject> =
        CopyOnWriteArrayList<ITelemetryObject>()

    fun <T> pushEvent(userAction: UserAction<T>) {
        val handler = this.handler ?: return
        handler.post {
            // Checked again because stop may run between posting this block and running it.
            if (null == this.handler) return@post
            val size = actions.size
            actions.add(
                UserActionWrapper(
                    conferenceId,
                    System.currentTimeMillis(),
                    userAction
                )
            )
            // Only a push into an empty queue schedules a flush. For example, three pushes within
            // delayBetweenBatches share one batch. While a batch is being sent, its completion
            // callbacks reschedule instead.
            if (size == 0 && !inPromise) {
                repost()
            }
        }
    }

    fun stop() {
        if (null == handler) return
        actions.clear()
        handler!!.removeCallbacks(runnable)

        handler = null
    }

    private val runnable = Runnable {
        if (!inPromise) {
            if (actions.isEmpty()) return@Runnable

            inPromise = true
            // The copy is taken before clearing, so pushes during the send fill the next batch.
            val list = ArrayList<ITelemetryObject>()
            list.addAll(actions)
            actions.clear()
            val promise = TelemetryBatchPromise(list) {
                restApiTelemetry.event(conferenceId, localParticipantId, it)
            }.createPromise()
            promise
                .then(ThenVoid<TelemetryAnswer<Boolean>> {
                    inPromise = false
                    logger.d("flush done")
                    if (actions.size > 0) repost()
                })
                .error { error: Throwable ->
                    inPromise = false
                    logger.e("flush", error)
                    error.printStackTrace()
                    if (actions.size > 0) repost()
                }
        }
    }

    /**
     * True from the snapshot until the batch promise settles, which prevents overlapping sends.
     */
    private var inPromise = false

    private fun repost() {
        if (null == handler) return
        handler!!.postDelayed(runnable, delayBetweenBatches)
    }
}
