/*
 * Four states a command may be in: idle, busy, ready or timeout.
 */
package de.jallefen.module.deviceserver.command;

public enum ECommandState {
    IDLE,
    BUSY,
    READY,
    TIMEOUT
}
