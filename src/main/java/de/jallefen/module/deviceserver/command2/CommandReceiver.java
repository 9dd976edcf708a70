/*
 * Callback with one hook for a received command and one for a command that timed out.
 */
package de.jallefen.module.deviceserver.command2;

public interface CommandReceiver {

    void received(Command pCmd);

    void timeout(Command pCmd);

}
