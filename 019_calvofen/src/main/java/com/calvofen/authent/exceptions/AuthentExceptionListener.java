/*
 * Receives errors that the token providers report instead of throwing.
 */
package com.calvofen.authent.exceptions;

import android.support.annotation.NonNull;

public interface AuthentExceptionListener {
    void onException(@NonNull Throwable exception);
}
