/*
 * Drives a turn desk over a serial link and an instrument list to record four marker levels
 * against angle, and also polls a block error ratio. The public start, stop and desk methods only
 * set flags and notify the worker thread. run() acts on the first set flag in the order stop,
 * BLER, sweep, desk init, desk zero, then waits 300 ms. In a sweep, deskGoToGrad moves the desk,
 * and doMeasure waits, reads the markers into the series and pushes angle, call state and data to
 * the turn desk panel. mThread is the monitor for every wait and notify.
 */
package de.jallefen.plugins.measure;

import de.jallefen.com.FLink;
import de.jallefen.com.FParserSeparator;
import de.jallefen.plugins.measure.device.FMeasureDevice_TurnDesk;

import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class FMeasureCmdHandler implements Runnable{
	// Desk consts
	public static final int sDeskMaxStepp = 39500;
	public static final int sDeskNormSpeed = 500;
	
	public boolean mCallCheckState = false;
	public boolean mCallState = false;
	public int mMeasureStepp = 15; // Grad
	public int mMeasureTTM = 10; // Seconds
	// Serial sessions
	FLink mDownLink;
	// Thread
	Thread mThread;
	// Commands
	private boolean mInit = false;
	private boolean mInitZero = false;
	private boolean mMeasure = false;
	private boolean mMeasureBLER = false;
	private boolean mStop = false;
	/**
	 * True re-clears max hold before every angle; false lets it build up over the whole sweep
	 * after the single clear at its start.
	 */
	private boolean mMeasure_ClearMaxHold = true;
	// Desk command
	private int mDeskCurrGrad = 0;
	
	private XYSeries mSeries1;
	private XYSeries mSeries2;
	private XYSeries mSeries3;
	private XYSeries mSeries4;
	private XYSeriesCollection mMeasureData;
	
	private final FMeasureDevice_TurnDesk mTurnDesk;
	
	public FMeasureCmdHandler(FMeasureDevice_TurnDesk pTurnDesk) {
		mTurnDesk = pTurnDesk;
		init();
		// Now start the thread
		mThread = new Thread(this);
		mThread.start();
	    reset();
	}
	
	private void init() {
		// The parser ignores incoming text, so the link only sends.
		mDownLink = new FLink(new FParserSeparator() {
			@Override
			public void useString(String pString) {
				// NO input to be handeled
			}
		});
		mDownLink.setCaption("Measurement");
	}
	
	public void setMeasureStepp(int pStepp) {
		mMeasureStepp = pStepp;
	}
	
	public void setMeasureTTM(int pTTM) {
		mMeasureTTM = pTTM;
	}
	
	public void stop() {
		// The notify ends whichever wait run() is in, so a running measure or settle wait also
		// ends early.
		if (!mStop) {
			mStop = true;
			synchronized(mThread) {
				mThread.notify();
			}
		}
	}
	
	public void resume() {
		mStop = false;
		synchronized(mThread) {
			mThread.notify();
		}
	}
	
	public void reset() {
		mInit = false;
		mMeasure = false;
		mStop = false;
		mSeries1 = new XYSeries("Marker1");
		mSeries2 = new XYSeries("Marker2");
		mSeries3 = new XYSeries("Marker3");
		mSeries4 = new XYSeries("Marker4");
	}
	
	public void deskInit() {
		mInit = true;
		synchronized(mThread) {
			mThread.notify();
		}
		// run() checks the flags in an if-else chain, so the init sequence runs first and the zero
		// command follows on a later pass.
		deskInitZero();
	}
	
	public void deskInitZero() {
		mInitZero = true;
		synchronized(mThread) {
			mThread.notify();
		}
		mDeskCurrGrad = 0;
	}
	
	public void deskGoToGrad(int pPosGrad, int pSpeed) {
		// Angles above 355 are clamped; zero or below queues the zero command instead of a move.
		// Example: 90 degrees at speed 500 sends "@0m9875,500".
		if (pPosGrad > 355) {
			pPosGrad = 355;
		}
		if (pPosGrad <= 0) {
			deskInitZero();
		} else {
			send("@0m" + deskGradToPos(pPosGrad) + "," + pSpeed);
		}
		// The clamped angle is stored, so a sweep step at 360 records its point at 355.
		mDeskCurrGrad = pPosGrad;
		mTurnDesk.updateGuiData(mDeskCurrGrad, mCallState, mMeasureData);
	}
	
	public void send(String pCmd) {
		try {
			// Appends CR LF and encodes with the platform default charset; failures are printed
			// and dropped.
			mDownLink.send((pCmd + "\r\n").getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void startMeasureBLER() {
		reset();
		mMeasure_ClearMaxHold = false;
		mMeasure = false;
		mMeasureBLER = true;
		synchronized(mThread) {
			mThread.notify();
		}
	}
	
	public void startMeasureMaxHold() {
		reset();
		mMeasure_ClearMaxHold = false;
		mMeasure = true;
		synchronized(mThread) {
			mThread.notify();
		}
	}
	
	public void startMeasure() {
		reset();
		mMeasure_ClearMaxHold = true;
		mMeasure = true;
		synchronized(mThread) {
			mThread.notify();
		}
	}
	
	public void doMeasure() {
		try {
			// Up to six checks 5 s apart: a call already connected on entry skips waiting,
			// otherwise the step goes on after at most about 30 s, connected or not.
			if (mCallCheckState) {
				int tCountCheckState = 0;
				do {
					if (mCallState) {
						break;
					} else {
						updateCallState();
					}
					tCountCheckState++;
					synchronized(mThread) {
						mThread.wait(5000);
					}
				} while(tCountCheckState <= 5);
			}
			
			if (mTurnDesk.mMeasureView.mDeviceIeeeList != null) {
				// Switching to write mode and back to max hold discards the trace held so far.
				if (mMeasure_ClearMaxHold) {
					mTurnDesk.mMeasureView.mDeviceIeeeList.executeCommand(2, "DISP:WIND:TRAC:MODE WRIT", false);
					mTurnDesk.mMeasureView.mDeviceIeeeList.executeCommand(2, "DISP:WIND:TRAC:MODE MAXH", false);
				}
			}
			
			synchronized(mThread) {
				mThread.wait(mMeasureTTM * 1000L);
			}
			
			if(mTurnDesk.mMeasureView.mDeviceIeeeList != null) {
				// Unreadable answers are stored as 0 at the current angle.
				mSeries1.add(mDeskCurrGrad, getdata(mTurnDesk.mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK1:Y?", true)));
				mSeries2.add(mDeskCurrGrad, getdata(mTurnDesk.mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK2:Y?", true)));	
				mSeries3.add(mDeskCurrGrad, getdata(mTurnDesk.mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK3:Y?", true)));	
				mSeries4.add(mDeskCurrGrad, getdata(mTurnDesk.mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK4:Y?", true)));	
			}
			// A new collection wraps the same series, so the panel gets every point so far.
			mMeasureData = new XYSeriesCollection();	
			mMeasureData.addSeries(mSeries1);
			mMeasureData.addSeries(mSeries2);
			mMeasureData.addSeries(mSeries3);
			mMeasureData.addSeries(mSeries4);
			
			mTurnDesk.updateGuiData(mDeskCurrGrad, mCallState, mMeasureData);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private float getdata( String pReq ) {
		try {
			return Float.parseFloat(pReq);
		} catch (Exception tEx) {
			return 0.0f;
		}
	}
	
	public void doConn() {
		try {		
			if (mTurnDesk.mMeasureView.mDeviceIeeeList != null) {
				mTurnDesk.mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:ORIGinate", false );
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void updateCallCeckState(boolean pState) {
		mCallCheckState = pState;
	}
	
	public void updateCallState() {
		try {
			if (mTurnDesk.mMeasureView.mDeviceIeeeList != null) {
				String tRet = mTurnDesk.mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:STAT:VOICe?", true);
				boolean tOldState = mCallState;
				// Only an answer starting with CONN counts as connected; the panel is refreshed
				// only when the state changes.
				mCallState = (tRet.startsWith("CONN")) ? true : false;
				if (mCallState != tOldState) {
					mTurnDesk.updateGuiData(mDeskCurrGrad, mCallState, mMeasureData);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void run() {
		try {
			while (mThread != null) {
				if (mCallCheckState) {
					updateCallState();
					synchronized(mThread) {
						mThread.wait(2000);
					}
				}
				// Stop
				if (mStop) {
					while (mStop) {
						synchronized(mThread) {
							mThread.wait(700);
						}
					}
				// Measure BLER
				} else if (mMeasureBLER) {
					System.out.println("run() measureBLER");
					try {
	    				if(mTurnDesk.mMeasureView.mDeviceIeeeList!= null) {
						// Resets the measurement, then polls every 10 s until 20 blocks are
						// reported or stop is set.
						mTurnDesk.mMeasureView.mDeviceIeeeList.executeCommand(1, "SYST:MEAS:RES", false );
	
	    // read data until the number of received blocks reaches 20
	        		String tAnswer = ""; // BLER and the number of correct received data blocks combined in one string
	        		String tAnswerBLER = "";
	        		String tAnswerBock = "";
	        		int tBlocks = 0;
	        		
						while (tBlocks < 20 && !mStop) {
							tAnswer = mTurnDesk.mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:STAT:PDTC:BLER?", true);
							// BLER is the text before the first comma, and the count starts two
							// characters after it: "0.1, 12" gives "0.1" and 12. An answer with no
							// comma, or a bad count, throws and ends the polling.
							tAnswerBLER = tAnswer.substring(0, tAnswer.indexOf(',')); 		// BLER - part before ','
							tAnswerBock = tAnswer.substring(tAnswer.indexOf(',') + 2);	// # of received data blocks - substring ', '
							
							if(!tAnswerBLER.equals("9.91E37")) {
								Double.parseDouble(tAnswerBLER);
							}
							
							if(!tAnswerBock.equals("9.91E37")) {
								tBlocks = Integer.parseInt(tAnswerBock);
							}
							
							System.out.println("Block # : " + tBlocks);
							synchronized(mThread) {
		    					mThread.wait(10*1000); // 10 sec
		    				}
						}
	    				}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// After a stop the flag stays set, so resume() restarts the BLER run from the
					// measurement reset.
					if (!mStop) {
						mMeasureBLER = false;
					}
				// Start measure data now
				} else if (mMeasure) {
					System.out.println("run() measure");
					try {
	    				if (mTurnDesk.mMeasureView.mDeviceIeeeList != null) {
	    					// Fresh series carry each marker's frequency in their description; max
	    					// hold is cleared once below for the whole sweep.
	    					mSeries1 = new XYSeries("marker1");
							mSeries1.setDescription("Marker1@" + mTurnDesk.mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK1:x?", true) + "Hz");
							mSeries2 = new XYSeries("marker2");
							mSeries2.setDescription("Marker2@" + mTurnDesk.mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK2:x?", true) + "Hz");
							mSeries3 = new XYSeries("marker3");
							mSeries3.setDescription("Marker3@" + mTurnDesk.mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK3:x?", true) + "Hz");
							mSeries4 = new XYSeries("marker4");
							mSeries4.setDescription("Marker4@" + mTurnDesk.mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK4:x?", true) + "Hz");
							mTurnDesk.mMeasureView.mDeviceIeeeList.executeCommand(2, "DISP:WIND:TRAC:MODE WRIT", false);
							mTurnDesk.mMeasureView.mDeviceIeeeList.executeCommand(2, "DISP:WIND:TRAC:MODE MAXH", false);
	    				}
	    				// and now the measure loop over the full turn
	    				mDeskCurrGrad = 0;
	    				// With a step of 15 the angles are 0, 15, ... 345, then 360 clamped to
	    				// 355; clearing mMeasure ends the sweep after the current angle.
	    				while (mDeskCurrGrad <= 360 && mMeasure) {
	    					// Move desk to current gradient
	    					deskGoToGrad(mDeskCurrGrad, sDeskNormSpeed);
	    					// measure
	    					doMeasure();
	    					// wait while paused
	    					while (mStop) {
	    						synchronized(mThread) {
	    							mThread.wait(1000);
	        					}
	    					}
	    					// Increment
	    					mDeskCurrGrad += mMeasureStepp;
	    				}
	    				// The return to zero goes through the zero flag, which run() acts on
	    				// during a later pass once mMeasure is cleared.
	    				mDeskCurrGrad = 0;
	    				deskGoToGrad(mDeskCurrGrad, sDeskNormSpeed);
					} catch (Exception e) {
						e.printStackTrace();
					}
					mMeasure = false;
				// Init desk
				} else if (mInit) {
					// The four setup commands go out 2 s apart; a notify from another caller can
					// shorten a gap.
					synchronized(mThread) {
		    			send("@0k");
		    			mThread.wait(2000);
		    			send("@01");
		    			mThread.wait(2000);
		    			send("@0C1");
		    			mThread.wait(2000);
		    			send("@0d" + sDeskNormSpeed); 
		    			mThread.wait(2000);
					}
	    			mInit = false;
	    			
	    		// Init desk zero
				} else if (mInitZero) {
					synchronized(mThread) {
						send("@0r1");
						mThread.wait(2100);
					}
					mInitZero = false;
				}
				
				// wait
				synchronized(mThread) {
					mThread.wait(300);
				}
			}
		} catch (Exception e) {
    		e.printStackTrace();
    	}
    	if (mThread == null) {
    		mThread = new Thread(this);
    		mThread.start();
		}
	}
	
	public FLink getFlink() {
		return mDownLink;
	}
	
	protected int deskPosToGrad(int pPos) {
		// Integer math truncates before rounding: 9875 steps gives 360*9875/39500 = 90 degrees.
		return Math.round(((360 * pPos) / sDeskMaxStepp));
	}
	
	protected int deskGradToPos(int pGrad) {
		// 15 degrees gives 15*39500/360 = 1645, with the .83 lost to integer division.
		return Math.round((pGrad * (sDeskMaxStepp) / 360));
	}
	
	protected int deskGetPosGrad() {
		int tNewPosGrad = mDeskCurrGrad;
		
		return tNewPosGrad;
	}
}
