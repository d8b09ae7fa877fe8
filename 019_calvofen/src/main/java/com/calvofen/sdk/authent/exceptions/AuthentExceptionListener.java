/*
 * Callback for Throwables raised during authentication; providers pass one to their superclass.
 */
package com.calvofen.sdk.authent.exceptions;

import android.support.annotation.NonNull;

public interface AuthentExceptionListener {
    void onException(@NonNull Throwable throwable);
}
