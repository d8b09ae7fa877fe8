/*
 * Writes SDK log messages to Android's Log under the caller's tag. It drops any message that the
 * configured threshold excludes; the threshold starts at DEBUG and setLogLevel changes it.
 */
package com.calvofen.sdk.logger;

import android.util.Log;

public class AndroidLogger implements Logger {
    private LogLevel logLevel = LogLevel.DEBUG;

    @Override
    public void d(String tag, String msg) {
        if (!shouldLog(LogLevel.DEBUG)) {
            return;
        }

        Log.d(tag, msg);
    }

    @Override
    public void i(String tag, String msg) {
        if (!shouldLog(LogLevel.INFO)) {
            return;
        }
        Log.i(tag, msg);
    }

    @Override
    public void w(String tag, String msg) {
        if (!shouldLog(LogLevel.WARN)) {
            return;
        }
        Log.w(tag, msg);
    }


    @Override
    public void e(String tag, String msg) {
        // Passes a null Throwable, so the level check and the output exist only in the
        // three-argument overload.
        e(tag, msg, null);
    }
    @Override
    public void e(String tag, String msg, Throwable tr) {
        if (!shouldLog(LogLevel.ERROR)) {
            return;
        }
        Log.e(tag, msg, tr);
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    private boolean shouldLog(LogLevel forLevel) {
        // Compares enum declaration positions: a message passes when the configured level's
        // ordinal is at least the message level's ordinal.
        return logLevel.ordinal() >= forLevel.ordinal();
    }
}
