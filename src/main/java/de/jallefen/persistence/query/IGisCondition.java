package de.jallefen.persistence.query;

/**
 * Condition of a database with geographic functions.
 */
public interface IGisCondition extends ICondition {
}
