/*
 * Creates Handlers bound either to the main looper or to a named background HandlerThread. Each
 * named thread is started once and then reused from a static map that every factory instance
 * shares.
 */
package com.calvofen.sdk.utils.handlers;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class DefaultHandlerFactory implements HandlerFactory {

    private static Map<String, HandlerThread> threads = new HashMap<>();

    @Override
    public Handler getMain() {
        return getForThread(HandlerFactory.MAIN_THREAD);
    }

    @Override
    public Handler getForThread(String thread_name) {
        if (Objects.equals(thread_name, HandlerFactory.MAIN_THREAD)) {
            return new Handler(Looper.getMainLooper());
        }

        HandlerThread thread;
        // Locking on the class stops two concurrent callers from starting two threads with the
        // same name.
        synchronized (DefaultHandlerFactory.class) {
            thread = threads.get(thread_name);
            if (null == thread) {
                thread = new HandlerThread(thread_name);
                thread.start();
                threads.put(thread_name, thread);
            }
        }

        return new Handler(thread.getLooper());
    }
}
