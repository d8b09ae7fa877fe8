/*
 * Error event for the RTS socket, keeping a numeric code beside the optional message.
 */
package com.calvofen.sdk.events.error

import com.calvofen.sdk.events.ErrorEvent

class SocketErrorRtsEvent(val code: Int, val message: String?) : ErrorEvent(message)
