package com.calvofen.sdk.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an event that the SDK raises on its own, not one relayed from the backend.
 */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE})
public @interface FromSDK {
}
