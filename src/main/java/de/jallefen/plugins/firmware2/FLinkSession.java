package de.jallefen.plugins.firmware2;

import de.jallefen.FException;
import de.jallefen.com.FLink;
import de.jallefen.module.deviceserver.command.FCommandException;
import de.jallefen.module.deviceserver.command.ICommand;
import de.jallefen.module.deviceserver.session.FAbstractSession;

import java.io.IOException;

/**
 * Device session of the firmware upload over a workbench link: the commands of the upload are written to the
 * port the link is attached to, the device's answers come back through {@link FCommandReceiver}.
 */
public class FLinkSession extends FAbstractSession {

    private final FLink mLink;

    /**
     * Creates a session that writes to the given link.
     * @param pLink link of the firmware view
     */
    public FLinkSession(final FLink pLink) {
        mLink = pLink;
    }

    /**
     * Gets the session key: there is one session per link.
     * @return session key
     */
    @Override
    public Long getSessionKey() {
        return Long.valueOf(System.identityHashCode(mLink));
    }

    /**
     * Queues the command for its answer and writes it to the link.
     * @param pCmd command
     * @throws FException on error
     */
    @Override
    public void send(final ICommand pCmd) throws FException {
        super.send(pCmd);
        send(pCmd.getCommandData());
    }

    /**
     * Writes the bytes to the link.
     * @param pBytes byte sequence
     * @throws FCommandException if the link fails
     */
    @Override
    public void send(final byte[] pBytes) throws FCommandException {
        try {
            mLink.send(pBytes);
        } catch (IOException tExc) {
            throw new FCommandException("The link failed to send.", tExc);
        }
    }

    /**
     * Gets the caption of the link.
     * @return the link's caption
     */
    @Override
    public String toString() {
        return mLink.getCaption();
    }
}
