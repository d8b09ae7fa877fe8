/*
 * Subscribe response envelope holding a status string and optional data, with extra JSON fields
 * ignored.
 */
package com.calvofen.sdk.models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class RtsSubscribeResponse(
    var status: String? = null,
    var data: RtsSubscribeResponseData? = null
)
