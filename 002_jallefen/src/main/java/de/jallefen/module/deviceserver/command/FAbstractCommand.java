/*
 * Holds the bookkeeping shared by the concrete device commands: an id drawn from the session's
 * next free command id, the session key as mImei for server sessions, a retry counter, send and
 * expiry times, the receiver to notify, the response and the timeout task. Subclasses only fill
 * mCommandData in their constructors. Expiry is kept equal to send time plus timeout duration.
 * Both setters recompute it, so they may be called in any order.
 */
package de.jallefen.module.deviceserver.command;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.session.FAbstractServerSession;
import de.jallefen.module.deviceserver.session.FAbstractSession;

public abstract class FAbstractCommand implements ICommand {
    /**
     * Created from the runtime class, so each subclass logs under its own name.
     */
    protected FLogger mLogger = FLoggerFactory.getLogger(this.getClass());

    /**
     * Default timeout in milliseconds given to every new command until setTimeout changes it.
     */
    private static final long TIME_LIMIT = 60000; // 1min

    // Verwaltungsvariablen
    private FTaskTimeout mTimeoutTask;
    private Long mId;
    /**
     * Stays 0 unless the session is an FAbstractServerSession, whose session key is copied here.
     */
    private long mImei;

    // Übermittlungsvariablen
    protected byte[] mCommandData;

    // Statusvariablen
    private long mRetries;
    private long mTimeSent;
    private long mTimeExpire;
    private long mTimeoutDuration;
    private boolean mIsInteruptable;
    private final ICommandReceiver mReceiver;
    private IResponse mResponse;

    public FAbstractCommand(final FAbstractSession pSession, final ICommandReceiver pReceiver) {
        this.mIsInteruptable = true;
        this.mImei = 0;
        // Goes through the overridable setId, so a subclass override already applies while this
        // base constructor runs; FBinaryCommand uses this to fold the id into one byte.
        this.setId(pSession.getNextFreeCommandId());
        if (pSession instanceof FAbstractServerSession) {
            final FAbstractServerSession tServerSession = (FAbstractServerSession) pSession;
            this.mImei = tServerSession.getSessionKey();
        }

        this.mRetries = 0;
        this.mTimeoutDuration = TIME_LIMIT;
        // Send time starts at construction, so a command created at 1000 ms expires at 61000 ms
        // until setTimeSent moves it.
        this.mTimeSent = System.currentTimeMillis();
        this.mTimeExpire = this.mTimeSent + this.mTimeoutDuration;

        this.mReceiver = pReceiver;
    }

    protected void setId(final Long pId) {
        this.mId = pId;
    }

    @Override
    public Long getId() {
        return this.mId;
    }

    public long getImei() {
        return this.mImei;
    }

    @Override
    public void incrementRetry() {
        this.mRetries += 1;
    }

    @Override
    public void setRetries(final long pRetries) {
        this.mRetries = pRetries;
    }

    @Override
    public long getRetries() {
        return this.mRetries;
    }

    @Override
    public void setTimeout(final long pMillis) {
        this.mTimeoutDuration = pMillis;
        this.mTimeExpire = this.mTimeSent + this.mTimeoutDuration;
    }

    @Override
    public long getTimeout() {
        return this.mTimeoutDuration;
    }

    @Override
    public void setTimeSent(final long pTimestamp) {
        this.mTimeSent = pTimestamp;
        this.mTimeExpire = this.mTimeSent + this.mTimeoutDuration;
    }

    @Override
    public long getTimeSent() {
        return this.mTimeSent;
    }

    @Override
    public long getTimeExpire() {
        return this.mTimeExpire;
    }

    @Override
    public ICommandReceiver getCommandReceiver() {
        return this.mReceiver;
    }

    @Override
    public byte[] getCommandData() {
        return this.mCommandData;
    }

    @Override
    public boolean isInteruptable() {
        return this.mIsInteruptable;
    }

    @Override
    public void setInteruptable(final boolean pIsInteruptable) {
        this.mIsInteruptable = pIsInteruptable;
    }

    @Override
    public final synchronized IResponse getResponse() {
        return this.mResponse;
    }

    @Override
    public final synchronized void setResponse(final IResponse pResponse) {
        this.mResponse = pResponse;
    }

    @Override
    public final synchronized FTaskTimeout getTimeoutTask() {
        return this.mTimeoutTask;
    }

    public final synchronized long getTimeoutDuration() {
        return this.mTimeoutDuration;
    }

    @Override
    public final void setTimeoutTask(final FTaskTimeout pTimeoutTask) {
        this.mTimeoutTask = pTimeoutTask;
    }

    /**
     * Fixed name each subclass returns; the shown subclasses put it at the start of toString.
     */
    public abstract String getClassName();

}
