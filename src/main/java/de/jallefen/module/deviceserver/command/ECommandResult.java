/*
 * Three possible outcomes of a command: undefined, success or error.
 */
package de.jallefen.module.deviceserver.command;

public enum ECommandResult {
    UNDEFINED,
    SUCCESS,
    ERROR
}
