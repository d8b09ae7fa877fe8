package com.calvofen.sdk.logger;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The logging backends every CalvofenLogger writes to. The SDK adds its AndroidLogger when it is
 * initialized.
 */
public final class CalvofenLoggers {

    @NonNull
    private static final List<Logger> loggers = new CopyOnWriteArrayList<>();

    private CalvofenLoggers() {
    }

    /**
     * A backend already added is not added twice.
     */
    public static void addLogger(@NonNull Logger logger) {
        if (!loggers.contains(logger)) loggers.add(logger);
    }

    @NonNull
    public static List<Logger> getLoggers() {
        return loggers;
    }
}
