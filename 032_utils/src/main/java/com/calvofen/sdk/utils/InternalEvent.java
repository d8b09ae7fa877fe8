package com.calvofen.sdk.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a message the SDK parses and handles itself; it is not meant for the application.
 */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE})
public @interface InternalEvent {
}
