// Stand-in for the maker library's editor annotation: the range and mouse-wheel step of a number row.
package com.lowdragmc.lowdraglib2.configurator.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigNumber {
    /** {min, max}. */
    double[] range();

    double wheel() default 1;
}
