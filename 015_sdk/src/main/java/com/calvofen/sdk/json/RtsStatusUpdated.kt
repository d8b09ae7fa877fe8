/*
 * Jackson model for RtsStatusUpdated messages, bound through its type name. Unknown fields are
 * skipped, and every property stays null when its field is absent.
 */
package com.calvofen.sdk.json

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonTypeName
import com.calvofen.sdk.models.v1.RtsStatus
import com.calvofen.sdk.utils.InternalEvent

@JsonTypeName("RtsStatusUpdated")
@JsonIgnoreProperties(ignoreUnknown = true)
@InternalEvent
class RtsStatusUpdated : Event() {

    /**
     * Matches the JsonTypeName value, so the reported type and the parsed type agree.
     */
    override fun getType() = "RtsStatusUpdated"

    var conferenceId: String? = null
    var status: RtsStatus? = null
    var streamName: String? = null
    var streamAccountId: String? = null
    var subscribeToken: String? = null
}
