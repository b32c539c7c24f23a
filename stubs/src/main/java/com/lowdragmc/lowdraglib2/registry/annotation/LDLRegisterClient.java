// Stand-in for the maker library's client registration annotation: puts a static field's value into a registry.
package com.lowdragmc.lowdraglib2.registry.annotation;

import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface LDLRegisterClient {
    /** The entry's name in the registry. */
    String name();

    /** The id of the {@link com.lowdragmc.lowdraglib2.registry.LDLRegistry} to register into. */
    String registry();

    String group() default "";

    RegistrationEnvironment environment() default RegistrationEnvironment.COMMON;
}
