package de.jallefen.mapping.persistence.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a class stored in a database table (read by <code>FPersistenceAnnotationReader</code>).
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface APersistable {

    /** @return the table */
    String Table();

    /** @return the table or view read by queries, empty = {@link #Table()} */
    String SelectTable() default "";

    /** @return name of a factory method making the objects, empty = none */
    String FactoryMethod() default "";
}
