package com.calvofen.sdk.telemetry.payloads

/**
 *  Payload of a mute action
 *
 *  @param mute true if muted
 *  @param participantId the participant ID, or null
 */
data class MutePayload(
    val mute: Boolean,
    val participantId: String? = null
)
