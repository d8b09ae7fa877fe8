package com.calvofen.sdk.logger;

/**
 * Declared from the most to the least severe: a level lets through its own messages and those of
 * the levels declared before it.
 */
public enum LogLevel {
    ERROR,
    WARN,
    INFO,
    DEBUG
}
