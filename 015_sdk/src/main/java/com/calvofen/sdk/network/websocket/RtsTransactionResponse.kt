package com.calvofen.sdk.network.websocket

/**
 * Message carrying only a transaction ID, which is 0 unless set.
 */
data class RtsTransactionResponse (
    /**
     * The transaction ID.
     */
    var transId : Int = 0 ) : RtsMessage()
