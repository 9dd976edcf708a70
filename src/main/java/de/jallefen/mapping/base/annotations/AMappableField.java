package de.jallefen.mapping.base.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a mapped field. Empty values (and <code>Object.class</code>) mean: derived from the field.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface AMappableField {

    /** @return mapped type, <code>Object.class</code> = the field's type */
    Class<?> Type() default Object.class;

    /** @return mapped name, empty = from the field name */
    String Name() default "";

    /** @return getter name, empty = from the name */
    String Getter() default "";

    /** @return setter name, empty = from the name */
    String Setter() default "";

    /** @return name of a factory method making the value, empty = none */
    String FactoryMethod() default "";
}
