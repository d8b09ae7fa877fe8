package com.calvofen.sdk.telemetry.payloads

/**
 *  Payload of an output mute action
 *
 *  @param mute true if muted
 */
data class MuteOutputPayload(
    val mute: Boolean
)
