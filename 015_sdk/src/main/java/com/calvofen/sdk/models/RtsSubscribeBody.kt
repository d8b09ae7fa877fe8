/*
 * Request body that names the stream and account for an RTS subscribe, with both fields required.
 */
package com.calvofen.sdk.models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class RtsSubscribeBody(
        var streamName: String,
        var streamAccountId: String
)
