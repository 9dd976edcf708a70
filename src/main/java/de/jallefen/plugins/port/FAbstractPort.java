/*
 * Base for ports that are connected and disconnected through four hooks that subclasses implement:
 * create, connect, disconnect and close. portConnect and portDisconnect keep a connected flag, so
 * repeated calls do nothing. They notify registered listeners only after a state change has
 * finished. The port is the data consumer of its own up link. State-change listeners go through a
 * check object that is created lazily. Settings and the port name use synchronized accessors.
 */
package de.jallefen.plugins.port;

import de.jallefen.com.FDataConsumer;
import de.jallefen.com.FLink;
import de.jallefen.plugins.port.serial.FSerialPortStateChangeCheck;
import de.jallefen.plugins.port.serial.ISerialPortStateChangeListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base class for a port.
 */
public abstract class FAbstractPort implements IPort, FDataConsumer {

  private final FLink mLink;
  private String mPortName;
  private boolean    mConnected;
  private FAbstractPortSettings mSettings;
  protected final List<IPortListener> mListeners;
  /**
   * Created on the first addStateChangeListener call, not in the constructor.
   */
  private FSerialPortStateChangeCheck mStateChangeCheck = null;


  public void addStateChangeListener(ISerialPortStateChangeListener pListener)
  {
    // The first listener creates the check object, and all later listeners join that same
    // instance.
    if (mStateChangeCheck == null) mStateChangeCheck = new FSerialPortStateChangeCheck();
    mStateChangeCheck.addStateChangeListener(pListener);
  }

  public void removeStateChangeListener(ISerialPortStateChangeListener pListener)
  {
    mStateChangeCheck.removeStateChangeListener(pListener);
  }

  /**
   * Sets the serial port state change check interval.
   */
  public void setStateChangeInterval(long pInterval)
  {
    // Like removal and getStateChangeInterval, this delegates to the check object. It therefore
    // needs addStateChangeListener to have run first.
    mStateChangeCheck.setStateChangeInterval(pInterval);
  }

  /**
   * returns serial port state change check interval.
   */
  public long getStateChangeInterval()
  {
    return mStateChangeCheck.getStateChangeInterval();
  }

  /**
   * Creates port
   */
  public FAbstractPort() {
    // The link is built with this port as its data consumer, so data arriving on the up link
    // reaches this object.
    mLink = new FLink(this);
    mListeners = new ArrayList<IPortListener>();
  }

  /**
   * Creates the com port.
   * 
   * @throws Exception
   */
  protected abstract void doCreatePort() throws Exception;

  /**
   * Closes the com port.
   * 
   * @throws Exception
   */
  protected abstract void doClosePort() throws Exception;

  /**
   * Connects the com port.
   * 
   * @throws Exception
   */
  protected abstract void doConnectPort() throws Exception;

  /**
   * Disconnects the com port.
   * 
   * @throws Exception
   */
  protected abstract void doDisconnectPort() throws Exception;

  // ---------------------------------------------------------------------------------------------------------------

  /**
   * Returns the up link of this port.
   * 
   * @return up link
   */
  public FLink getUpLink() {
    return mLink;
  }

  // ---------------------------------------------------------------------------------------------------------------

  /**
   * Returns the port settings
   * 
   * @return port settings
   */
  public final synchronized FAbstractPortSettings getSettings() {
    return mSettings;
  }
  
  /**
   * Sets port settings
   * 
   * @param pSettings
   *          port settings
   */
  public final synchronized void setSettings(FAbstractPortSettings pSettings) {
    mSettings = pSettings;
  }

  /**
   * Sets com port name.
   * 
   * @param pName
   *          com port name
   */
  public final synchronized void setPortName(String pName) {
    mPortName = pName;
  }
  
  /**
   * returns com port name.
   * 
   * @return com port name
   */
  public final synchronized String getPortName() {
    return mPortName;
  }

  protected void setConnected(boolean pConnected)
  {
    mConnected = pConnected;
  }
  
  @Override
  public boolean portIsConnected() {
    return mConnected;
  }

  /**
   * returns com port type.
   */
  public abstract EPortTypes getPortType();

  /**
   * Closes the port.
   */
  public abstract boolean closePort() throws Exception;

  /**
   * Opens the port.
   */
  public abstract boolean openPort() throws Exception;
  
  // ---------------------------------------------------------------------------------------------------------------

  @Override
  public void portCreate(final String pName) throws Exception {
    // Closing first tears down any live connection before the new name is stored. The name is only
    // stored; it is not connected.
    portClose();
    mPortName = pName;
  }

  @Override
  public void portClose() throws Exception {
    portDisconnect();
  }

  @Override
  public void portConnect() throws Exception {
    // The flag is set before the hooks run. If create or connect throws, the flag is reset to
    // false and the exception is rethrown. The caller sees the failure, and no connected
    // notification is sent.
    if (portIsConnected() == false) {
      setConnected(true);
      try {
        doCreatePort();
        doConnectPort();
      } catch (Exception e) {
        setConnected(false);
        throw e;
      }
      // Listeners hear of the connection only after both hooks have succeeded.
      notifyPortConnected(this);
    }
  }

  @Override
  public void portDisconnect() throws Exception {
    // The flag is cleared before the disconnect and close hooks run. If either hook throws, the
    // port stays marked disconnected and listeners get no disconnected notification.
    if (portIsConnected()) {
      setConnected(false);
      doDisconnectPort();
      doClosePort();
      notifyPortDisconnected(this);
    }
  }

  // ---------------------------------------------------------------------------------------------------------------

  public void addListener(final IPortListener pListener) {
    synchronized (mListeners) {
      mListeners.add(pListener);
    }
  }

  public void removeListener(final IPortListener pListener) {
    synchronized (mListeners) {
      mListeners.remove(pListener);
    }
  }

  protected void notifyPortConnected(final FAbstractPort pPort) {
    // Listeners are called while the list lock is held. Adds or removes from other threads wait
    // until every listener has been notified.
    synchronized (mListeners) {
      for (final IPortListener tListener : mListeners) {
        tListener.portConnected(pPort);
      }
    }
  }

  protected void notifyPortDisconnected(final FAbstractPort pPort) {
    synchronized (mListeners) {
      for (final IPortListener tListener : mListeners) {
        tListener.portDisconnected(pPort);
      }
    }
  }

  protected void notifyPortException(final FAbstractPort pPort, final Throwable pCause) {
    synchronized (mListeners) {
      for (final IPortListener tListener : mListeners) {
        tListener.portException(pPort, pCause);
      }
    }
  }

  @Override
  public String toString() {
    // Gives the port name and the port type on two lines, split by the platform line separator.
    final String tLF = System.getProperty("line.separator");
    final StringBuilder tS = new StringBuilder();
    tS.append(getPortName());
    tS.append(tLF);
    tS.append(getPortType());
    return tS.toString();
  }
}
