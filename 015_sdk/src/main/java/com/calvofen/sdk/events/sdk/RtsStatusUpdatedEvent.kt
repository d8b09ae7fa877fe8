/*
 * Success event that reports an RTS status together with its conference, which may be null. The
 * chosen constructor decides whether an error travels along.
 */
package com.calvofen.sdk.events.sdk

import com.calvofen.sdk.events.SuccessEvent
import com.calvofen.sdk.models.Conference
import com.calvofen.sdk.models.v1.RtsStatus

class RtsStatusUpdatedEvent : SuccessEvent {
    val rtsStatus: RtsStatus
    val conference: Conference?

    val error: Throwable?

    constructor(rtsStatus: RtsStatus, conference: Conference?) : super() {
        this.rtsStatus = rtsStatus
        this.conference = conference
        // Null here marks a status update with no failure attached.
        this.error = null
    }

    /**
     * This form always carries a non-null error.
     */
    constructor(rtsStatus: RtsStatus, conference: Conference?, error: Throwable) : super() {
        this.rtsStatus = rtsStatus
        this.conference = conference
        this.error = error
    }
}
