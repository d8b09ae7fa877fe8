/*
 * Exception type for RTS subscribe errors, carrying a nullable message to Exception.
 */
package com.calvofen.sdk.exceptions

class RtsSubscribeException(error: String?) : Exception(error)
