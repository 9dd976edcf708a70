package de.jallefen.logging;

/**
 * The levels a {@link FLogger} message can have, from the finest to the most severe.
 */
public enum Level {
    /** finest detail */
    TRACE,
    /** debugging detail */
    DEBUG,
    /** normal operation */
    INFO,
    /** something unexpected that the program survives */
    WARN,
    /** an operation failed */
    ERROR,
    /** the program can't go on */
    FATAL
}
