// Stand-in for the maker library's editor annotation: the owner's methods that build and add list entries.
package com.lowdragmc.lowdraglib2.configurator.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigList {
    String configuratorMethod() default "";

    String addDefaultMethod() default "";
}
