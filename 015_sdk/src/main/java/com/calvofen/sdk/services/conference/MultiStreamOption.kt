package com.calvofen.sdk.services.conference

/**
 * A container for different options when choosing how multi stream is used to receive.
 */
enum class MultiStreamOption(val mappedName: String) {

    /**
     * Does not use multistream
     */
    NONE("none"),

    /**
     * Send only and disable receiving streams from others
     */
    SEND_ONLY("sendonly"),

    /**
     * Receive only and disable sending multistreams
     */
    RECV_ONLY("recvonly"),

    /**
     * Send and receive data from other participant
     */
    SEND_RECV("sendrecv")
}
