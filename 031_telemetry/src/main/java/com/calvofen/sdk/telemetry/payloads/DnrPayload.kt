/*
 * Turns a DNR status string into a payload of two flags: whether the feature is configured and
 * whether it is enabled.
 */
package com.calvofen.sdk.telemetry.payloads

data class DnrPayload(
    val enabled: Boolean,
    val configured: Boolean
) {
    companion object {
        fun mapToPayload(dnrStatus: String): DnrPayload {
            // Matching is exact and case-sensitive, and any unlisted status maps like "Disabled":
            // configured but not enabled.
            return when (dnrStatus) {
                "Not configured" -> DnrPayload(false, false)
                "Enabled" -> DnrPayload(true, true)
                "Disabled" -> DnrPayload(false, true)
                else -> DnrPayload(false, true)
            }
        }
    }
}
