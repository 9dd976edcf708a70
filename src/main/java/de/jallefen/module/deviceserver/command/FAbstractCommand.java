/*
 * Keeps the shared state of a command sent to a device: an id drawn from the session, the device
 * IMEI when the session is a server session, a retry count, timing data and the response. The
 * expiry time is kept equal to sent time plus timeout duration, because the constructor,
 * setTimeout and setTimeSent each recompute it. Subclasses fill mCommandData with the bytes to
 * transmit.
 */
package de.jallefen.module.deviceserver.command;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.session.FAbstractServerSession;
import de.jallefen.module.deviceserver.session.FAbstractSession;

public abstract class FAbstractCommand implements ICommand {

	protected FLogger						mLogger			= FLoggerFactory.getLogger( getClass() );

	/**
	 * Default timeout: 1 * 60 * 1000 = 60000 ms, one minute.
	 */
	private static final long				TIME_LIMIT = 1 * 60 * 1000L;

	private FTaskTimeout					mTimeoutTask;
	private Long							mId;
	/**
	 * Stays 0 when the command is built on a session that is not a server session.
	 */
	private long							mImei = 0;
	protected byte[]						mCommandData;
	private long							mRetries;
	private long							mTimeSent;
	private long							mTimeExpire;
	private long							mTimeoutDuration;
	private boolean							mIsInteruptable = true;

	private final ICommandReceiver			mReceiver;

	private IResponse						mResponse;

	/**
	 * The command counts as sent at construction time, so one built at t = 1000 ms expires at
	 * 61000 ms until the timing is changed.
	 */
	public FAbstractCommand (FAbstractSession pSession, ICommandReceiver pReceiver) {
		setId(pSession.getNextFreeCommandId());
		if (pSession instanceof FAbstractServerSession) {
			FAbstractServerSession tServerSession = (FAbstractServerSession)pSession;
			this.mImei = tServerSession.getSessionKey();
		}
		this.mRetries = 0;
		this.mTimeoutDuration = TIME_LIMIT;
		this.mTimeSent = System.currentTimeMillis();
		this.mTimeExpire = this.mTimeSent + this.mTimeoutDuration;
		this.mReceiver = pReceiver;
	}

	protected void setId (Long pId) {
		this.mId = pId;
	}

	@Override
	public Long getId() {
		return this.mId;
	}

	public long getImei () {
		return this.mImei;
	}

	@Override
	public void incrementRetry () {
		this.mRetries++;
	}

	@Override
	public void setRetries (long pRetries) {
		this.mRetries = pRetries;
	}

	@Override
	public long getRetries () {
		return this.mRetries;
	}

	@Override
	public void setTimeout (long pMillis) {
		this.mTimeoutDuration = pMillis;
		// Expiry is rebuilt from the existing sent time: sent at 1000 with setTimeout(5000) gives
		// an expiry of 6000.
		this.mTimeExpire = this.mTimeSent + this.mTimeoutDuration;
	}

	@Override
	public long getTimeout () {
		return this.mTimeoutDuration;
	}

	@Override
	public void setTimeSent (long pTimestamp) {
		this.mTimeSent = pTimestamp;
		// Resending moves the expiry with it: the 5000 ms timeout and a new sent time of 9000 give
		// an expiry of 14000.
		this.mTimeExpire = this.mTimeSent + this.mTimeoutDuration;
	}

	@Override
	public long getTimeSent () {
		return this.mTimeSent;
	}

	@Override
	public long getTimeExpire () {
		return this.mTimeExpire;
	}

	@Override
	public ICommandReceiver getCommandReceiver () {
		return this.mReceiver;
	}

	@Override
	public byte[] getCommandData () {
		return this.mCommandData;
	}

	@Override
	public boolean isInteruptable () {
		return this.mIsInteruptable;
	}
	
	@Override
	public void setInteruptable (boolean pIsInteruptable) {
		this.mIsInteruptable = pIsInteruptable;
	}

	@Override
	public final synchronized IResponse getResponse () {
		return this.mResponse;
	}

	@Override
	public final synchronized void setResponse (IResponse pResponse) {
		this.mResponse = pResponse;
	}

	/**
	 * @return the timeoutTask
	 */
	@Override
	public final synchronized FTaskTimeout getTimeoutTask () {
		return this.mTimeoutTask;
	}

	/**
	 * @return the timeoutDuration
	 */
	public final synchronized long getTimeoutDuration () {
		return this.mTimeoutDuration;
	}

	/**
	 * @param pTimeoutTask the timeoutTask to set
	 */
	@Override
	public final void setTimeoutTask (FTaskTimeout pTimeoutTask) {
		this.mTimeoutTask = pTimeoutTask;
	}

	/**
	 * Get the command's class name.
	 * 
	 * @return The class name without packages.
	 */
	public abstract String getClassName ();
}
