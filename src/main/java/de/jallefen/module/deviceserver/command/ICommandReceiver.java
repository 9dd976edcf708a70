package de.jallefen.module.deviceserver.command;

/**
 * Callback that is given the command when a response arrives or when it times out.
 */
public interface ICommandReceiver {
    /**
     * Handles response received
     *
     * @param pCmd
     */
    public void received(ICommand pCmd);

    /**
     * Handles timeout received
     *
     * @param pCmd
     */
    public void timeout(ICommand pCmd);
}
