/*
 * Sends one tagged message to each registered Logger, so each logger's own level check decides
 * what is actually written.
 */
package com.calvofen.sdk.logger;

/**
 * Sends each message, under the tag fixed at construction, to every Logger in CalvofenLoggers.
 */
public final class CalvofenLogger {

    private final String tag;

    public CalvofenLogger(String tag) {
        this.tag = tag;
    }

    public void d(String msg) {
        // The logger list is fetched again on every call, so loggers registered after this
        // instance was built still receive its messages.
        for (Logger l : CalvofenLoggers.getLoggers()) {
            l.d(tag, msg);
        }
    }

    public void i(String msg) {
        for (Logger l : CalvofenLoggers.getLoggers()) {
            l.i(tag, msg);
        }
    }

    public void w(String msg) {
        for (Logger l : CalvofenLoggers.getLoggers()) {
            l.w(tag, msg);
        }
    }

    public void e(String msg) {
        for (Logger l : CalvofenLoggers.getLoggers()) {
            l.e(tag, msg);
        }
    }

    public void e(String msg, Throwable tr) {
        for (Logger l : CalvofenLoggers.getLoggers()) {
            l.e(tag, msg, tr);
        }
    }
}
