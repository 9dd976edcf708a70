package de.jallefen.persistence.query;

/**
 * Kind of an {@link FQuery}.
 */
public enum EQueryType {
    /** SELECT columns FROM source [condition] */
    SELECT,
    /** INSERT INTO table (columns) VALUES (values) */
    INSERT,
    /** INSERT INTO table (columns) VALUES (?, ...) for a prepared statement */
    INSERTBATCH,
    /** UPDATE table SET column = value, ... [condition] */
    UPDATE,
    /** DELETE FROM table [condition] */
    DELETE,
    /** REPLACE INTO table (columns) VALUES (values) */
    REPLACE
}
