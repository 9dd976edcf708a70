package de.jallefen.mapping.persistence.annotations;

import de.jallefen.mapping.persistence.relation.ERelationType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a field holding related stored objects.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface APersistableRelation {

    /** @return kind of relation */
    ERelationType RelationType();

    /** @return field of the related object, empty = its key */
    String RelatedTo() default "";

    /** @return <code>true</code> if the related object may be missing */
    boolean Optional() default false;
}
