/*
 * Holds one ICE server entry of a subscribe response; Jackson skips unknown JSON keys and absent
 * fields stay null.
 */
package com.calvofen.sdk.models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class RtsSubscribeResponseIceServer(
        var urls: List<String>? = null,
        var username: String? = null,
        var credential: String? = null
)
