/*
 * Exception type for RTS simulcast selection errors, carrying a nullable message to Exception.
 */
package com.calvofen.sdk.exceptions

class RtsSimulcastSelectException(error: String?) : Exception(error)
