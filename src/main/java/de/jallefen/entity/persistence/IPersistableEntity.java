package de.jallefen.entity.persistence;

/**
 * An object stored through the persistence framework.
 */
public interface IPersistableEntity {
}
