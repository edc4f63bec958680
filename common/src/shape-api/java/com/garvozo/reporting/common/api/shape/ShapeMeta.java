package com.garvozo.reporting.common.api.shape;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * How a shape class appears on the designer palette. The category key is localized as written; name and
 * description are bundle keys under the class's KeyBase; iconPath names an SVG icon (empty: none).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ShapeMeta {
    /** Bundle key of the palette category. */
    String category() default "reporting.Category.Components";

    /** Bundle sub-key of the shape's name. */
    String name() default "Name";

    /** Bundle sub-key of the shape's description. */
    String description() default "Description";

    /** Path of the palette icon, empty for none. */
    String iconPath() default "";
}
