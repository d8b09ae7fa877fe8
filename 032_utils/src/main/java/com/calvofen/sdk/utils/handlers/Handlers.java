/*
 * Static entry points that forward each handler request to one shared HandlerFactory. That factory
 * is created lazily as a DefaultHandlerFactory on first use.
 */
package com.calvofen.sdk.utils.handlers;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

/**
 * Centralizes the handler creation so that callers share the handlers
 * given by a single factory, which can be replaced once.
 */
public class Handlers {
    private Handlers(){}

    @Nullable
    private static HandlerFactory handlerFactory = null;

    public static Handler main() {
        return factory().getMain();
    }

    public static Handler forThread(String name) {
        return factory().getForThread(name);
    }

    @VisibleForTesting
    public static void setFactory(HandlerFactory factory) {
        // Only succeeds when no factory is set. Because main or forThread installs the default, a
        // test must call resetFactory before replacing it.
        if (handlerFactory != null) throw new IllegalStateException("Unble to change factory");
        handlerFactory = factory;
    }

    @VisibleForTesting
    public static void resetFactory() {
        handlerFactory = null;
    }

    private static @NonNull
    HandlerFactory factory() {
        if (null == handlerFactory) {
            handlerFactory = new DefaultHandlerFactory();
        }

        return handlerFactory;
    }
}
