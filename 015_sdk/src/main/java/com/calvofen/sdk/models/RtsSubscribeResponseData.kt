/*
 * Data of a subscribe response: socket URL, other URLs, token, ICE servers and account id. Each
 * field defaults to null, so partial JSON still binds.
 */
package com.calvofen.sdk.models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class RtsSubscribeResponseData(
        var wsUrl: String? = null,
        var urls: List<String>? = null,
        var jwt: String? = null,
        var iceServers: List<RtsSubscribeResponseIceServer>? = null,
        var streamAccountId: String? = null
)
