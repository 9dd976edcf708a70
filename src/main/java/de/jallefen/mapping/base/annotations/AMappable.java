package de.jallefen.mapping.base.annotations;

import de.jallefen.mapping.base.EFieldMode;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a class whose fields are mapped (read by <code>FAnnotationReader</code>).
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface AMappable {

    /** @return which fields are mapped */
    EFieldMode FieldMode();
}
