package de.jallefen.mapping.persistence.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a field stored in a column.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface APersistableField {

    /** @return the column, empty = the field name */
    String Column() default "";

    /** @return <code>true</code> if the column is only read, never written */
    boolean SelectOnly() default false;
}
