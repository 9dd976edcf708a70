package de.jallefen.mapping.persistence;

/**
 * How the value of a key field is made.
 */
public enum EKeyMode {
    /** by the database */
    AUTO,
    /** by the program */
    MANUALLY
}
