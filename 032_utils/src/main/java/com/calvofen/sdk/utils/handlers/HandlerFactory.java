/*
 * Contract for obtaining Handlers, with MAIN_THREAD naming the main looper.
 */
package com.calvofen.sdk.utils.handlers;

import android.os.Handler;

public interface HandlerFactory {
    String MAIN_THREAD = "main";

    Handler getMain();
    Handler getForThread(String thread_name);
}
