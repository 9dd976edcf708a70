/*
 * Tracks commands sent over a session and routes their answers back to waiting threads. A command
 * enters mSendQueue when it is sent. The callbacks received and timeout move it to mAnswerList and
 * wake every thread waiting on mLock. sendAndWait blocks until its own command appears among the
 * answers. sendOverQueue only limits how many commands are in flight, and processResponses or
 * awaitResponses later drain all collected answers at once.
 */
package de.jallefen.module.deviceserver.command.transmitter;

import de.jallefen.FException;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.command.FCommandException;
import de.jallefen.module.deviceserver.command.ICommand;
import de.jallefen.module.deviceserver.command.ICommandReceiver;
import de.jallefen.module.deviceserver.session.FAbstractSession;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FTransmitter implements ICommandReceiver {

	// log
	
	/**
	 * logger reference.
	 */
	private FLogger mLogger = FLoggerFactory.getLogger(getClass());
	
	
	// status
	
	private final Queue<ICommand> mSendQueue;
	/**
	 * Holds commands that were answered or timed out but not yet collected; the callbacks only
	 * move a command here if they can remove it from mSendQueue.
	 */
	private final Queue<ICommand> mAnswerList;
	private final Object mLock;
	
	
	// constructors
	
	public FTransmitter() {
		mLock = new Object();
		mSendQueue = new ConcurrentLinkedQueue<>();
		mAnswerList = new ConcurrentLinkedQueue<>();
	}
	
	
	// methods
	
	public void reset() {
		mSendQueue.clear();
		mAnswerList.clear();
	}
	
	/**
	 * Sends without queue tracking, so no answer for this command is ever routed to a waiter; a
	 * failed send is logged and reported as false.
	 */
	public boolean send(final FAbstractSession pSession, final ICommand pCommand) {
		try {
			pSession.send(pCommand);
			return true;
		} catch (FException tException) {
			mLogger.info("[]: failed to send raw command", tException);
			return false;
		}
	}
	
	public FTransmissionResponse sendAndWait(final FAbstractSession pSession, final ICommand pCmd, int pTimeout) {
		// send
		try {
			mLogger.debug("[{}] Sending command {}", pSession.toString(), pCmd.toString());
			// The command is queued before the session send, so a reply that arrives during the
			// send still finds it in mSendQueue and is moved to the answers.
			mSendQueue.add(pCmd);
			pSession.send(pCmd, pTimeout);
		} catch (FCommandException tException) {
			mLogger.error("Command exception occured: ", tException);
			mSendQueue.remove(pCmd);
			mAnswerList.remove(pCmd);
			return new FTransmissionResponse(ETransmissionResult.BROKEN);
		} catch (FException tException) {
			mLogger.error("Upload exception occured: ", tException);
			mSendQueue.remove(pCmd);
			mAnswerList.remove(pCmd);
			return new FTransmissionResponse(ETransmissionResult.ERROR);
		}
		// wait
		synchronized (mLock) {
			// The check runs under mLock, and the callbacks notify under the same lock after
			// offering. An answer arriving between the check and the wait therefore still wakes
			// this thread, and the loop skips wakeups meant for other commands.
			while (!mAnswerList.contains(pCmd)) {
				try {
					mLock.wait();
				} catch (InterruptedException tException) {
					// An interruptable command gives up with ABORT; any other command keeps
					// waiting.
					if (pCmd.isInteruptable()) {
						// abort
						mSendQueue.remove(pCmd);
						mAnswerList.remove(pCmd);
						return new FTransmissionResponse(ETransmissionResult.ABORT);
					}
				}
			}
		}
		mAnswerList.remove(pCmd);
		mSendQueue.remove(pCmd);
		// evaluate
		if (pCmd.getResponse().isTimeout()) {
			return new FTransmissionResponse(ETransmissionResult.TIMEOUT);
		} else if (pCmd.getResponse().isSuccess()) {
			return new FTransmissionResponse(ETransmissionResult.SUCCESS, pCmd.getResponse().getResponseData());
		} else {
			return new FTransmissionResponse(ETransmissionResult.ERROR, pCmd.getResponse().getResponseData());
		}
	}
	
	/**
	 * SUCCESS here only means the command went out; its answer must be collected later through
	 * processResponses or awaitResponses.
	 */
	public FTransmissionResponse sendOverQueue(final FAbstractSession pSession, final ICommand pCmd, int pMaxSlots, int pTimeout) {
		// enqueue
		synchronized (mLock) {
			// Blocks while unanswered commands fill pMaxSlots. For example, with 8 slots and 8
			// pending it waits until a callback removes one. pMaxSlots must be at least 1 for this
			// loop to end without an interrupt.
			while (mSendQueue.size() >= pMaxSlots) {
				try {
					mLock.wait();
				} catch (InterruptedException tException) {
					if (pCmd.isInteruptable()) {
						// abort
						return new FTransmissionResponse(ETransmissionResult.ABORT);
					}
				}
			}
		}
		// send
		try {
			mLogger.debug("[{}] Sending command {}", pSession.toString(), pCmd.toString());
			mSendQueue.add(pCmd);
			pSession.send(pCmd, pTimeout);
		} catch (FException tException) {
			mLogger.error("Upload exception occured: ", tException);
			mSendQueue.remove(pCmd);
			mAnswerList.remove(pCmd);
			return new FTransmissionResponse(ETransmissionResult.ERROR);
		}
		// ok
		return new FTransmissionResponse(ETransmissionResult.SUCCESS);
	}
	
	public List<ICommand> processResponses(Queue<ICommand> pCmds) {
		List<ICommand> tResponses = new LinkedList<>();
		ICommand tAnswer;
		// Drains every collected answer without blocking; if nothing is collected, the result is
		// an empty list.
		while ((tAnswer = mAnswerList.poll()) != null) {
			if (!pCmds.contains(tAnswer)) {
			}
			tResponses.add(tAnswer);
			mLogger.debug("processResponses 1");
		}
		mLogger.debug("processResponses 2");
		return tResponses;
	}
	
	public List<ICommand> awaitResponses(Queue<ICommand> pCmds) {
		// With nothing in flight and nothing answered, no callback can arrive, so it returns an
		// empty list instead of waiting.
		if (mSendQueue.isEmpty() && mAnswerList.isEmpty()) {
			return new LinkedList<>();
		}
		// wait for response
		synchronized (mLock) {
			while (mAnswerList.isEmpty()) {
				try {
					mLogger.debug("awaitResponses lock");
					mLock.wait();
					mLogger.debug("awaitResponses lock leaved");
				} catch (InterruptedException tException) {
					// An interrupt returns null, which differs from the empty list returned when
					// nothing is pending.
					return null; 
				}
				mLogger.debug("awaitResponses loop1");
			}
		}
		// build response list
		List<ICommand> tResponses = new LinkedList<>();
		ICommand tAnswer;
		while ((tAnswer = mAnswerList.poll()) != null) {
			if (!pCmds.contains(tAnswer)) {
			}
			mLogger.debug("awaitResponses loop2");
			tResponses.add(tAnswer);
		}
		mLogger.debug("awaitResponses loop3");
		return tResponses;
	}
	
	@Override
	public void received(ICommand pCmd) {
		// A command missing from mSendQueue, such as a repeated callback or one sent through send,
		// is not moved, but waiters are still woken.
		if (mSendQueue.remove(pCmd)) {
			mAnswerList.offer(pCmd);
		}
		synchronized (mLock) {
			mLock.notifyAll();
		}
	}
	
	@Override
	public void timeout(ICommand pCmd) {
		// A timed-out command reaches its waiter the same way as an answered one.
		if (mSendQueue.remove(pCmd)) {
			mAnswerList.offer(pCmd);
		}
		synchronized (mLock) {
			mLock.notifyAll();
		}
	}
	
}
