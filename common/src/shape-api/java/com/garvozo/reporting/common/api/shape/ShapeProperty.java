package com.garvozo.reporting.common.api.shape;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a bean property of a shape (getter or setter) as shown in the property inspector. The value is the
 * bundle sub-key: the name, category and description are looked up under {@code <KeyBase>.<value>.Name},
 * {@code .Category} and {@code .Description}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ShapeProperty {
    String value();
}
