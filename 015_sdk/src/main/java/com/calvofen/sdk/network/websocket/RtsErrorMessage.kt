/*
 * An RtsMessage subtype for errors, carrying a transaction id that defaults to 0.
 */
package com.calvofen.sdk.network.websocket

data class RtsErrorMessage(
        var transId: Int = 0): RtsMessage()
