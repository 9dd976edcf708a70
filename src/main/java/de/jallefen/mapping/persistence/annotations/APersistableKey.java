package de.jallefen.mapping.persistence.annotations;

import de.jallefen.mapping.persistence.EKeyMode;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks the key field (it also needs {@link APersistableField}).
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface APersistableKey {

    /** @return how the key value is made */
    EKeyMode KeyMode();
}
