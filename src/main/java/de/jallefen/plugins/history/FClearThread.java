/*
 * Sends the history clear command over the link, retrying after failures, and reports the outcome
 * to the history view through its callbacks. The thread's parser is attached to the link in the
 * constructor and detached in run's finally block, so it stops receiving data however doRun ends.
 */
package de.jallefen.plugins.history;

import de.jallefen.com.FLink;
import de.jallefen.object.pfal.FCmdObject;
import de.jallefen.plugins.FCommandHandlerModule;
import de.jallefen.project.workbench.util.FWorkerThread;

public class FClearThread extends FWorkerThread
{
    private FHistoryControl mOwner;
    private FCommandHandlerModule   mCommandHandler;
    private FLink mLink;

    public FClearThread(final FHistoryControl pOwner, final FLink pLink, final FCommandHandlerModule pCommandHandler)
    {
        super();
        mOwner          = pOwner;
        mLink           = pLink;
        mCommandHandler = pCommandHandler;
        mLink           = pLink;

        mLink.addConsumer(getParser());
    }

    /**
     * Bytes are of no interest here; every byte gets false.
     */
    protected boolean handleByte(final byte pByte)
    {
        return false;
    }

    protected boolean handleString(final String pString)
    {
        // Text lines are passed unchanged to the command handler's parser.
        mCommandHandler.parseAsciiData(pString);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public void run()
    {
        try
        {
            doRun();
        }
        finally
        {
            mLink.removeConsumer(getParser());
        }
    }

    /**
     * Do the real work.
     */
    private void doRun()
    {
        // Up to four attempts, with tLoop running from 0 to 3: a success ends at once, and a
        // failure at tLoop 3 reports the error. Cancel is checked only after a failed attempt
        // before the last one.
        for (int tLoop = 0;;)
        {
            final FCmdObject tResponse = this.mCommandHandler.writeCommand(mLink, "$PFAL,gps.history.clear\r\n", true);

            if (tResponse.mSuccess == 1)
            {
                ((FHistoryView) this.mOwner.getView()).cbClearCompleted(tResponse
                        .getDataAsString());
                return;
            }
            else if (tLoop == 3)
            {
                ((FHistoryView) this.mOwner.getView()).cbClearError(tResponse
                        .getDataAsString());
                return;
            }

            if (isCancel())
            {
                ((FHistoryView) this.mOwner.getView()).cbClearCanceled();
                return;
            }

            tLoop++;
        } 
    } 
}
