package com.garvozo.reporting.common.api.shape;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The choices of an int property: bundle keys (under the property's KeyBase) and their values, in pairs.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Options {
    /** Bundle sub-keys of the choices' labels. */
    String[] keys();

    /** The int values, one per key. */
    int[] values();
}
