package com.calvofen.sdk.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a type built from an answer of the REST API.
 */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE})
public @interface FromRestAPI {
}
