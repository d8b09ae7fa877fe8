/*
 * Exception type for RTS transaction errors, carrying a nullable message to Exception.
 */
package com.calvofen.sdk.exceptions

class RtsTransactionException(error: String?) : Exception(error)
