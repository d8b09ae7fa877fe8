/*
 * Single-method callback that receives a non-null throwable to report.
 */
package com.calvofen.sdk.authent.exceptions;

import androidx.annotation.NonNull;

public interface AuthentExceptionListener {
    void onException(@NonNull Throwable throwable);
}
