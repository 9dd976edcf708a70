package de.jallefen.mapping.base;

/**
 * Which fields of a class marked {@link de.jallefen.mapping.base.annotations.AMappable} are mapped.
 */
public enum EFieldMode {
    /** only the fields marked {@link de.jallefen.mapping.base.annotations.AMappableField} */
    ANNOTATED,
    /** all fields */
    FULL
}
