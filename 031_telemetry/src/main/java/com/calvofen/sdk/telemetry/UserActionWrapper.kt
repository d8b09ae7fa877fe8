/*
 * Wraps a timestamped UserAction and turns it into a JsonObject with a fixed type of "UserAction",
 * the action enum's name, its string fields and a Gson-serialized payload array.
 */
package com.calvofen.sdk.telemetry

import com.google.gson.Gson
import com.google.gson.JsonObject

internal class UserActionWrapper<T>(
        override val timestamp: Long,
        private val userAction: UserAction<T>
) : ITelemetryObject {

    override fun toJson(): JsonObject {
        val json = JsonObject()
        json.addProperty("type", "UserAction")
        json.addProperty("level", userAction.level)
        json.addProperty("action", userAction.action.name)
        // A null description leaves the key out instead of writing a JSON null.
        if (userAction.description != null) {
            json.addProperty("description", userAction.description)
        }
        json.addProperty("component", userAction.component)
        json.addProperty("api", userAction.api)
        val payload = Gson().toJsonTree(userAction.payload).asJsonArray
        json.add("payload", payload)

        return json
    }
}
