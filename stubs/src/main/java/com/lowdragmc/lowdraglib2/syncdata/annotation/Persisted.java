// Stand-in for the maker library's persistence annotation: the field is saved to and loaded from NBT.
package com.lowdragmc.lowdraglib2.syncdata.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Persisted {
    /** The tag key; empty means the field name. */
    String key() default "";

    /** Save a plain object value as a nested compound of its own persisted fields. */
    boolean subPersisted() default false;
}
