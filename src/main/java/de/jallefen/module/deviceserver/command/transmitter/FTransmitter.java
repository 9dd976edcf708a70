/*
 * Sends commands over a session and tracks them until the device answers or they time out. A
 * command awaiting its answer sits in the send queue. The received() and timeout() callbacks move
 * it into the answer list and wake every thread waiting on the shared lock. sendAndWait blocks on
 * one command, while sendOverQueue only limits how many commands are outstanding. awaitResponses
 * later collects the answered commands belonging to a given set.
 */
package de.jallefen.module.deviceserver.command.transmitter;

import de.jallefen.FException;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.command.FCommandException;
import de.jallefen.module.deviceserver.command.ICommand;
import de.jallefen.module.deviceserver.command.ICommandReceiver;
import de.jallefen.module.deviceserver.session.FAbstractSession;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FTransmitter implements ICommandReceiver
{
    private FLogger mLogger = FLoggerFactory.getLogger(getClass());
    /**
     * Holds commands that were sent and still await an answer or a timeout. Its size is the slot
     * count that sendOverQueue checks.
     */
    private final Queue<ICommand> mSendQueue;
    /**
     * Holds commands whose answer or timeout has arrived but that no caller has collected yet.
     */
    private final Collection<ICommand> mAnswerList;
    /**
     * Every wait and notifyAll in the class uses this monitor. The collections change outside it,
     * so each waiter checks its condition again inside the lock.
     */
    private final Object mLock = new Object();
    
    public FTransmitter()
    {
        mSendQueue = new ConcurrentLinkedQueue<>();
        mAnswerList = new ConcurrentLinkedQueue<>();
    }
    
    public void reset()
    {
        mSendQueue.clear();
        mAnswerList.clear();
    }
    
    /**
     * The command is never queued, so received() and timeout() find nothing to move for it. A send
     * failure is logged and reported as false.
     */
    public boolean send(FAbstractSession pSession, ICommand pCommand)
    {
        try
        {
            pSession.send(pCommand);
            
            return true;
        }
        catch (FException tException)
        {
            mLogger.info("[]: failed to send raw command", tException);
            
            return false;
        }
    }
    
    public FTransmissionResponse sendAndWait(FAbstractSession pSession, ICommand pCmd, int pTimeout)
    {
        try
        {
            mLogger.debug("[{}] Sending command {}", pSession.toString(), pCmd.toString());
            
            // The command is queued before sending, so an answer that arrives at once is still
            // found in the send queue by received().
            mSendQueue.add(pCmd);
            
            pSession.send(pCmd, pTimeout);
        }
        catch (FCommandException tException)
        {
            // A command error maps to BROKEN and any other FException to ERROR. Both paths remove
            // the command from both collections, so no stale entry keeps a slot.
            mLogger.error("Command exception occured: ", tException);
            
            mSendQueue.remove(pCmd);
            mAnswerList.remove(pCmd);
            
            return new FTransmissionResponse(ETransmissionResult.BROKEN);
        }
        catch (FException tException)
        {
            mLogger.error("Upload exception occured: ", tException);
            
            mSendQueue.remove(pCmd);
            mAnswerList.remove(pCmd);
            
            return new FTransmissionResponse(ETransmissionResult.ERROR);
        }
        
        // wait until received() or timeout() moves the command into the answer list
        while (!mAnswerList.contains(pCmd))
        {
            try
            {
                synchronized (mLock)
                {
                    // checked again under the lock: an answer notified before this wait would be lost
                    if (!mAnswerList.contains(pCmd)) mLock.wait();
                }
            }
            catch (InterruptedException tException)
            {
                // An interrupt aborts only an interruptible command. Any other command goes back
                // to waiting.
                if (pCmd.isInteruptable())
                {
                    mSendQueue.remove(pCmd);
                    mAnswerList.remove(pCmd);
                    
                    return new FTransmissionResponse(ETransmissionResult.ABORT);
                }
            }
        }
        
        // Removing it here keeps a later awaitResponses from returning the same command again.
        mAnswerList.remove(pCmd);
        mSendQueue.remove(pCmd);
        
        // Timeout is checked first. A response that is neither timed out nor successful becomes
        // ERROR and keeps whatever response data it holds.
        if (pCmd.getResponse().isTimeout())
        {
            return new FTransmissionResponse(ETransmissionResult.TIMEOUT);
        }
        else if (pCmd.getResponse().isSuccess())
        {
            FTransmissionResponse tResponse = new FTransmissionResponse(ETransmissionResult.SUCCESS, pCmd.getResponse().getResponseData());
            tResponse.setResponseTransmission(pCmd.getResponse().getResponseTransmission());
            tResponse.setRawResponse(pCmd.getResponse().getResponseTransmission().getRawContentData());
            
            return tResponse;
        }
        else
        {
            return new FTransmissionResponse(ETransmissionResult.ERROR, pCmd.getResponse().getResponseData());
        }
    }
    
    /**
     * Does not wait for the answer. SUCCESS only means the send went through, and the command
     * stays queued until a callback moves it on for awaitResponses. For example, with pMaxSlots 3
     * and three commands still unanswered, the caller blocks until one of them is answered or
     * times out.
     */
    public FTransmissionResponse sendOverQueue(FAbstractSession pSession, ICommand pCmd, int pMaxSlots, int pTimeout)
    {
        // wait for a free slot in the send queue
        while (mSendQueue.size() >= pMaxSlots)
        {
            try
            {
                synchronized (mLock)
                {
                    if (mSendQueue.size() >= pMaxSlots) mLock.wait();
                }
            }
            catch (InterruptedException tException)
            {
                // Nothing has been queued yet at this point, so an abort needs no cleanup.
                if (pCmd.isInteruptable())
                {
                    return new FTransmissionResponse(ETransmissionResult.ABORT);
                }
            }
        }
        
        try
        {
            mLogger.debug("[{}] Sending command {}", pSession.toString(), pCmd.toString());
            
            mSendQueue.add(pCmd);
            
            pSession.send(pCmd, pTimeout);
        }
        catch (FException tException)
        {
            // Here every send failure maps to ERROR, including an FCommandException.
            mLogger.error("Upload exception occured: ", tException);
            
            mSendQueue.remove(pCmd);
            mAnswerList.remove(pCmd);
            
            return new FTransmissionResponse(ETransmissionResult.ERROR);
        }
        
        return new FTransmissionResponse(ETransmissionResult.SUCCESS);
    }
    
    /**
     * Moves each answered command that also appears in pCmds into a new list and leaves answers
     * for other commands in place. It never blocks, and it returns an empty list when nothing
     * matches.
     */
    public List<ICommand> processResponses(Queue<ICommand> pCmds)
    {
        List<ICommand> tResponses = new LinkedList<>();
        
        Iterator<ICommand> tAnswerIterator = mAnswerList.iterator();
        
        while (tAnswerIterator.hasNext())
        {
            ICommand tAnswer = tAnswerIterator.next();
            
            if (pCmds.contains(tAnswer))
            {
                tResponses.add(tAnswer);
                tAnswerIterator.remove();
                mLogger.debug("processResponses 1");
            }
        }
        
        mLogger.debug("processResponses 2");
        
        return tResponses;
    }
    
    /**
     * Blocks until at least one command from pCmds has been answered or has timed out, then
     * returns all such commands. It returns an empty list at once when nothing is outstanding and
     * no answer is waiting, and it returns null when interrupted.
     */
    public List<ICommand> awaitResponses(Queue<ICommand> pCmds)
    {
        List<ICommand> tResponses = new LinkedList<>();
        
        if (mSendQueue.isEmpty() && mAnswerList.isEmpty())
        {
            return tResponses;
        }
        
        if (!mAnswerList.isEmpty())
        {
            tResponses = processResponses(pCmds);
        }
        
        while (tResponses.isEmpty())
        {
            try
            {
                synchronized (mLock)
                {
                    mLogger.debug("awaitResponses lock");
                    // The check is made under the lock so a notify that comes just before the wait
                    // is not missed. A wakeup caused by another command's answer leads back here
                    // through the loop.
                    if (!hasAnswer(pCmds)) mLock.wait();
                    mLogger.debug("awaitResponses lock leaved");
                }
            }
            catch (InterruptedException tException)
            {
                return null;
            }
            
            mLogger.debug("awaitResponses loop1");
            tResponses = processResponses(pCmds);
        }
        
        return tResponses;
    }

    /**
     * Uses the same match as processResponses but removes nothing.
     */
    private boolean hasAnswer(Queue<ICommand> pCmds)
    {
        for (ICommand tAnswer : mAnswerList)
        {
            if (pCmds.contains(tAnswer)) return true;
        }
        
        return false;
    }

    @Override
    public void received(ICommand pCmd)
    {
        // Only a command still in the send queue moves on, so a repeated callback, or one for a
        // command sent with send(), adds nothing.
        if (mSendQueue.remove(pCmd))
        {
            mAnswerList.add(pCmd);
        }
        
        // notifyAll wakes every waiter because sendAndWait, sendOverQueue and awaitResponses all
        // wait on this one lock for different conditions. Removing a command from the send queue
        // also frees a slot.
        synchronized (mLock)
        {
            mLock.notifyAll();
        }
    }

    @Override
    public void timeout(ICommand pCmd)
    {
        if (mSendQueue.remove(pCmd))
        {
            mAnswerList.add(pCmd);
        }
        
        synchronized (mLock)
        {
            mLock.notifyAll();
        }
    }
}
