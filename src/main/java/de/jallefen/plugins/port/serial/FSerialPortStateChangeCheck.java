package de.jallefen.plugins.port.serial;

import Serialio.SerialPortLocal;

import de.jallefen.app.EAppPlatform;
import de.jallefen.app.FApp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Polls a SerialPortLocal every mStateChangeInterval milliseconds on its own thread and reports
 * line and error states to the listeners. Rx and Tx are pulses: true when data moved since the
 * last check, then false on the next pass.
 */
public class FSerialPortStateChangeCheck implements Runnable {
	private static final long    DEFAULT_STATECHANGE_INTERVAL = 100; // in Milliseconds.
	
	List<ISerialPortStateChangeListener> mStateChangeListener;
	SerialPortLocal mPort;
	boolean         mRx;         // Rx active.
	boolean         mTx;         // Tx active.
	private long    mStateChangeInterval = DEFAULT_STATECHANGE_INTERVAL;
	// Thread
	private Thread mThread;
	
	
	public FSerialPortStateChangeCheck(){
		// Copy-on-write lets listeners be added or removed from other threads while the poll loop
		// iterates over them.
		mStateChangeListener = new CopyOnWriteArrayList<ISerialPortStateChangeListener>();
		mRx = false; // Rx line of the serial port is active.
		mTx = false; // Tx line of the serial port is active.
		// A Thread can be started only once, so this one is never started. setPort creates and
		// starts a fresh thread.
		mThread = new Thread(this, "FSerialPortStateChangeCheck");
	}
	
	/**
	 * The same port again does nothing. A non-null port starts a new polling thread. Null
	 * interrupts the current thread and clears the port.
	 */
	public void setPort(SerialPortLocal pPort){
		if (mPort == pPort){
			return;
		}		
		if (pPort != null){
			mPort = pPort;
			mThread = new Thread(this, "FSerialPortStateChangeCheck");		
			mThread.start();
		}
		if (pPort == null){
			mThread.interrupt();		
			mPort = null;
		}
	}
	
	public void addStateChangeListener(ISerialPortStateChangeListener pListener){
		if (pListener != null){
			mStateChangeListener.add(pListener);
		}
	}
	
	public void removeStateChangeListener(ISerialPortStateChangeListener pListener){
		if (pListener != null){
			mStateChangeListener.remove(pListener);
		}
	}

	/**
	 * This function returns the interval in which the status of the serial port is checked.
	 * The interval is determined in milliseconds.
	 */
	public long getStateChangeInterval() {return mStateChangeInterval;}
 
	/**
	 * With this function you can determine in which interval the status of the serial
	 *  port is checked. The interval is determined in milliseconds
	 * @param pInterval Interval in milliseconds
	 */
	public void setStateChangeInterval(final long pInterval){
		mStateChangeInterval = pInterval;
	}
	
	@Override
	public void run() {	
		// platform
		EAppPlatform tPlatform = FApp.getPlatform();
		
		// The loop ends when mThread is interrupted. An interrupt during the wait ends it through
		// the catch below.
		while ( (mThread.isAlive() && !(mThread.isInterrupted()))){
			
			
			if (mPort != null){
				try {
					// An Rx pulse from the previous pass is turned off first. Listeners thus see
					// sigRx(true), then sigRx(false) one interval later, and clearing the port
					// flag restarts the detection.
					if (mRx == true){
						// Send Rx sig event...
						mRx = false;
						for (ISerialPortStateChangeListener tListener : mStateChangeListener){
							tListener.sigRx(false);
						}		
						mPort.clearReadSinceRxBufCheck();
					}
					if (mTx == true){
						// Send Tx sig event...
						mTx = false;
						for (ISerialPortStateChangeListener tListener : mStateChangeListener){
							tListener.sigTx(false);
						}		
						mPort.clearSendSinceTxBufEmpty();
					}
					if (mPort.isOpen()){
						// Port is open, check all change states ...
						
						if (mPort.sigDSR()){
							// Send sigDSR event...
							for (ISerialPortStateChangeListener tListener : mStateChangeListener){
								tListener.sigDSR();
							}
						}
						
						if (mPort.sigCTS()){
							// Send sigCTS event...
							for (ISerialPortStateChangeListener tListener : mStateChangeListener){
								tListener.sigCTS();
							}
						}
						if (mPort.sigCD()){
							// Send sigCD event...
							for (ISerialPortStateChangeListener tListener : mStateChangeListener){
								tListener.sigCD();
							}
						}
						// Overflow, framing, overrun, parity and break are read only off OSX and
						// Linux. Ring is read only off OSX.
						if ((tPlatform != EAppPlatform.OSX) && (tPlatform != EAppPlatform.LINUX)) {
							if (mPort.rxOverflow()){
								// Send sigRxOverflow event...
								for (ISerialPortStateChangeListener tListener : mStateChangeListener){
									tListener.sigRxOverflow();
								}								
							}
							if (mPort.sigFrameErr()){
								// Send sigFrameErr event...
								for (ISerialPortStateChangeListener tListener : mStateChangeListener){
									tListener.sigFrameErr();
								}
							}
							if (mPort.sigOverrun()){
								// Send sigOverrun event...
								for (ISerialPortStateChangeListener tListener : mStateChangeListener){
									tListener.sigOverrun();
								}
							}
							if (mPort.sigParityErr()){
								// Send sigParityErr event...
								for (ISerialPortStateChangeListener tListener : mStateChangeListener){
									tListener.sigParityErr();
								}
							}
							if (mPort.sigBreak()){
								// Send sigBreak event...
								for (ISerialPortStateChangeListener tListener : mStateChangeListener){
									tListener.sigBreak();
								}
							}
						}
						if ((tPlatform != EAppPlatform.OSX) && (mPort.sigRing())){
							// Send sigRing event...
							for (ISerialPortStateChangeListener tListener : mStateChangeListener){
								tListener.sigRing();
							}
						}
						
						
						if (mPort.readSinceRxBufCheck()){
							// Send Rx sig event...
							for (ISerialPortStateChangeListener tListener : mStateChangeListener){
								// mRx is set inside the listener loop. With no listener it stays
								// false, and the port's read flag is then never cleared here. The
								// same holds for mTx below.
								mRx = true;
								tListener.sigRx(true);
							}
						}
						if (mPort.sendSinceTxBufEmpty()){
							// Send Tx sig event...
							for (ISerialPortStateChangeListener tListener : mStateChangeListener){
								mTx = true;
								tListener.sigTx(true);
							}
						}
					}
	
				} catch (IOException e) {
					// An I/O error is only printed, and polling continues with the next interval.
					e.printStackTrace();
				}
			}			
			synchronized (mThread){
				try {
					// The wait is on mThread's monitor, and an interrupt ends it at once with
					// InterruptedException.
					mThread.wait(mStateChangeInterval);
				} catch (InterruptedException e) {
					break; // while..
				}
			}
		}	
		// Reset all values ...
		mRx = false;
		// When polling stops, listeners get false for Rx and Tx, so no indicator stays on.
		mTx = false;
		// Send event ..
		for (ISerialPortStateChangeListener tListener : mStateChangeListener){
			tListener.sigRx(false);
		}
		for (ISerialPortStateChangeListener tListener : mStateChangeListener){
			tListener.sigTx(false);
		}
	}
}
