/*
 * Carries a stream's status, name, account id, subscribe token and a separately declared
 * timestamp.
 */
package com.calvofen.sdk.models.v1

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class RtsInfo(
        var status: RtsStatus? = null,
        var streamName: String? = null,
        var streamAccountId: String? = null,
        var subscribeToken: String? = null) {

    /**
     * Declared outside the primary constructor, so data-class equals, hashCode, copy and toString
     * ignore it.
     */
    var timestamp: Long = 0

    constructor(status: RtsStatus? = null, streamName: String? = null, streamAccountId: String? = null
                , subscribeToken: String? = null, timestamp: Long = 0) :
            this(status, streamName, streamAccountId, subscribeToken) {
        this.timestamp = timestamp
    }
}
