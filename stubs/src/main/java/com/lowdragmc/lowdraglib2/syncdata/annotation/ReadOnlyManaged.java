// Stand-in for the maker library's custom-persistence annotation: the owner's named methods convert the field.
package com.lowdragmc.lowdraglib2.syncdata.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ReadOnlyManaged {
    /** A method of the declaring class taking the field value and returning the Tag to store. */
    String serializeMethod();

    /** A method of the declaring class taking the stored Tag and returning the new field value. */
    String deserializeMethod();
}
