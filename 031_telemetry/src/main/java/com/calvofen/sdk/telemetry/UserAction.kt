/*
 * Holds one user action: its level, type, source component, API and typed payload list.
 */
package com.calvofen.sdk.telemetry

data class UserAction<T>(

        val level: String,

        val action: UserActionType,

        val description: String? = null,

        val component: String,

        val api: String,

        val payload: List<T>

)
