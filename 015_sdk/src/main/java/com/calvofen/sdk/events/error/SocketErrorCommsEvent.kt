/*
 * Error event for the comms socket, passing an optional message to ErrorEvent.
 */
package com.calvofen.sdk.events.error

import com.calvofen.sdk.events.ErrorEvent

class SocketErrorCommsEvent(message: String?) : ErrorEvent(message)
