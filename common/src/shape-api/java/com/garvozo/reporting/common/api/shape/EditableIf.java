package com.garvozo.reporting.common.api.shape;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Makes a property editable only while another property of the same object has a given value.
 * The value is ">n" or "<n" for a number compared with n, "eq:x" or a literal for an equal value.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EditableIf {
    /** The name of the driving property. */
    String property();

    /** The condition on the driving property's value. */
    String value();
}
