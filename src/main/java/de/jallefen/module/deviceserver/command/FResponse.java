/*
 * Holds a command's response lines, its success and timeout flags and the raw response
 * transmission. setResponseData derives success: it is true only when the list is non-empty and
 * its last line contains "SUCCESS" in any letter case. isSessionLost always returns false for this
 * type.
 */
package de.jallefen.module.deviceserver.command;

import de.jallefen.module.deviceserver.transmission.FCommandTransmission;

import java.util.Collections;
import java.util.List;

/**
 * This class is the basic class for all response objects. It contains the 
 * response data and state of the response.
 */
public class FResponse implements IResponse {

	private boolean			mSuccess;
	private boolean			mTimeout;
	private List<String>	mResponseData;
	private FCommandTransmission mResponseMessage;

	@Override
	public boolean isTimeout () {
		return mTimeout;
	}

	@Override
	public boolean isSuccess () {
		return mSuccess;
	}

	@Override
	public boolean isSessionLost () {
		return false;
	}

	@Override
	public List<String> getResponseData () {
		return this.mResponseData;
	}

	@Override
	public void setResponseData (List<String> pData) {
		// The stored list is a synchronized view backed by the caller's list, so later changes to
		// pData show through. A null pData makes synchronizedList throw.
		this.mResponseData = Collections.synchronizedList(pData);
		// Only the last line counts: ["OK", "$success"] gives true, and ["$SUCCESS", "ERROR"]
		// gives false.
		setSuccess(	mResponseData != null 
						&& mResponseData.size() != 0
						&& mResponseData.get( mResponseData.size() - 1 ).toUpperCase().contains( "SUCCESS" ) );
	}

	@Override
	public synchronized FCommandTransmission getResponseTransmission () {
		return this.mResponseMessage;
	}

	@Override
	public synchronized void setResponseTransmission (FCommandTransmission pMsg) {
		this.mResponseMessage = pMsg;
	}

	public final synchronized void setSuccess (boolean pSuccess) {
		this.mSuccess = pSuccess;
	}

	public final synchronized void setTimeout (boolean pTimeout) {
		this.mTimeout = pTimeout;
	}

	@Override
	public String toString () {
		StringBuilder tString = new StringBuilder();
		tString.append("Response: ");
		// Success takes precedence over timeout, and ERROR is printed only when neither flag is
		// set.
		tString.append( mSuccess ? "SUCCESS" :  (mTimeout ? "TIMEOUT" : "ERROR") );
		tString.append("\n");
		if (mResponseData != null) {
			for (String tResponse : mResponseData) {
				tString.append( tResponse );
				tString.append("\n");
			}
		}
		return tString.toString();
	}
}
