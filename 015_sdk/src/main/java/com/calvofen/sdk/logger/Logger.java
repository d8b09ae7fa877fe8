package com.calvofen.sdk.logger;

/**
 * A logging backend that CalvofenLogger writes to, one call per message.
 */
public interface Logger {

    void d(String tag, String msg);

    void i(String tag, String msg);

    void w(String tag, String msg);

    void e(String tag, String msg);

    void e(String tag, String msg, Throwable tr);
}
