package de.jallefen.entity.persistence;

/**
 * Base of the objects stored through the persistence framework (classes marked
 * {@link de.jallefen.mapping.persistence.annotations.APersistable}).
 */
public abstract class FPersistableEntity implements IPersistableEntity {
}
