package de.jallefen.module.deviceserver.session;

import de.jallefen.FException;
import de.jallefen.module.deviceserver.command.FCommandException;
import de.jallefen.module.deviceserver.command.ICommand;
import de.jallefen.module.deviceserver.device.IDevice;
import de.jallefen.module.deviceserver.device.manager.FDeviceManager;
import de.jallefen.net.mina.common.SessionConfig;

import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.IoSession;

/**
 * implementation of a server session for TCP devices.
 * <br>These devices have a long lasting connection to the server.
 * <br>The sending of a command will be done via this session.
 * <br>When this session is replaced, the old I/O session is closed
 * and the I/O session of the new one is used.
 */
public class FTcpServerSession extends FAbstractServerSession {

  /** session of this device server session */
  private IoSession mSession;

  /** write listener for one command*/
  private SendListener mSendListener;


  //--- inner class SendListener -----------------------------------

  protected class SendListener implements IoFutureListener<WriteFuture> {

    @Override
    public void operationComplete(WriteFuture pFuture) {
      mLogger.debug("[{}] Command written ...", getSessionKey());
    }
  }


  //--- CONSTRUCTOR -----------------------------------------------

  public FTcpServerSession(IoSession pSession) {
    mSession = pSession;
    mSendListener = new SendListener();
  }


  //--- GETTER & SETTER -------------------------------------------

  private final IoSession getIoSession() {
    return mSession;
  }

  /**
   * gets the session id for this session
   * @return the id for the session
   */
  @Override
  public Long getSessionKey() {
    // The key is the session id in the "CONFIG" attribute. It is null once that attribute was
    // removed, e.g. after this session was replaced.
    if (mSession == null) {
      return null;
    }
    SessionConfig tConfig = (SessionConfig) mSession.getAttribute("CONFIG");
    if(tConfig == null){
      return null;
    }
    return tConfig.getSessionId();
  }

  /**
   * gets device of this session
   * @return device
   */
  @Override
  public IDevice getDevice() {
    Long tSessionKey = this.getSessionKey();
    if(tSessionKey == null) {
      return null;
    }
    return FDeviceManager.getInstance().getDevice(tSessionKey);
  }


  //--- send MESSAGE ----------------------------------------------

  /**
   * sends the given command
   * @param pCmd command to send
   * @throws FException on error
   */
  @Override
  public void send(ICommand pCmd) throws FException {
    // Both checks run before super.send, so nothing is written to a disconnected or closing
    // session. The write is asynchronous, so returning does not mean the command has reached the
    // device.
    if (!mSession.isConnected()) {
      throw new FCommandException("The session is not connected.");
    } else if (mSession.isClosing()) {
      throw new FCommandException("The session is closing.");
    }
    super.send(pCmd);
    mSession.write(pCmd).addListener(mSendListener);
  }

  @Override
  public void send(byte[] pBytes) throws FCommandException {
    if (!mSession.isConnected()) {
      throw new FCommandException("The session is not connected.");
    } else if (mSession.isClosing()) {
      throw new FCommandException("The session is closing.");
    }
    // Raw bytes skip super.send, unlike commands.
    mSession.write(pBytes).addListener(mSendListener);
  }

  //--- replaceDeviceSession --------------------------------------

  /**
   * replaces this session with the new one
   * @param pNewServerSession new server session
   */
  @Override
  public void replaceWithSession(FAbstractServerSession pNewServerSession) throws FServerSessionException {
    // Only a TCP session can take over a TCP session.
    if(pNewServerSession instanceof FTcpServerSession == false){
      throw new FServerSessionException("session is not compatible");
    }
    FTcpServerSession pNewTcpServerSession = (FTcpServerSession)pNewServerSession;
    // Removing CONFIG first keeps the session handler from removing this server session when the
    // old I/O session closes. This object lives on with the new I/O session.
    mSession.removeAttribute("CONFIG");
    closeIoSession();
    // From here on, this object serves the new I/O session.
    mSession = pNewTcpServerSession.getIoSession();
  }

  @Override
  public void close() {
    // keeps the CONFIG attribute: the session handler then removes this session from the manager on close
    mSession.close(true);
  }

  //--- closeSession ----------------------------------------------

  private void closeIoSession(){
    // A session that is already closing is skipped, so this closes it at most once. Reads and
    // writes are suspended before the immediate close.
    if (mSession != null && !mSession.isClosing()) {
      mSession.removeAttribute("CONFIG");
      mSession.suspendRead();
      mSession.suspendWrite();
      mSession.close(true);
    }
  }


  //--- toString --------------------------------------------------

  @Override
  public String toString() {
    return String.valueOf(getSessionKey());
  }


}
