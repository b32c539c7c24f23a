// Stand-in for the maker library's editor annotation: the field gets an editor row (and is persisted).
package com.lowdragmc.lowdraglib2.configurator.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Configurable {
    /** The row name; empty means the field name. */
    String name() default "";

    String tips() default "";

    /** The value is itself configurable and gets a nested group. */
    boolean subConfigurable() default false;

    boolean showName() default true;
}
