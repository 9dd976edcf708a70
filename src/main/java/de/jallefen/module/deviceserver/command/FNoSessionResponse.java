package de.jallefen.module.deviceserver.command;

import de.jallefen.module.deviceserver.transmission.FCommandTransmission;

import java.util.ArrayList;
import java.util.List;

/**
 * This class implements a response object which represents the fact, that no
 * session to a device could be found to send a command.
 */
public class FNoSessionResponse implements IResponse {

	/**
	 * Holds one fixed message. setResponseData ignores its input, so this list is the only data
	 * callers ever see.
	 */
	private List<String>		mResponseData = new ArrayList<String>();
	
	public FNoSessionResponse () {
		mResponseData.add("no server session found for device");
	}
	
	/* (non-Javadoc)
	 * @see de.jallefen.module.deviceserver.command.IResponse#isTimeout()
	 */
	@Override
	public boolean isTimeout () {
		return false;
	}

	/* (non-Javadoc)
	 * @see de.jallefen.module.deviceserver.command.IResponse#isSuccess()
	 */
	@Override
	public boolean isSuccess () {
		return false;
	}

	/* (non-Javadoc)
	 * @see de.jallefen.module.deviceserver.command.IResponse#isSessionLost()
	 */
	@Override
	public boolean isSessionLost () {
		// A missing session is reported as a lost session, not as a timeout or error.
		return true;
	}

	/**
	 * @see de.jallefen.module.deviceserver.command.IResponse#getResponseData()
	 */
	@Override
	public List<String> getResponseData () {
		return this.mResponseData;
	}

	/**
	 * @see de.jallefen.module.deviceserver.command.IResponse#setResponseData(java.util.List)
	 */
	@Override
	public void setResponseData (List<String> pData) {
		// not implemented
	}

	/**
	 * @see de.jallefen.module.deviceserver.command.IResponse#getResponseTransmission()
	 */
	@Override
	public FCommandTransmission getResponseTransmission () {
		// No answer was received, so there is never a transmission to return.
		return null;
	}

	/**
	 * @see de.jallefen.module.deviceserver.command.IResponse#setResponseTransmission(de.jallefen.module.deviceserver.transmission.FCommandTransmission)
	 */
	@Override
	public void setResponseTransmission (FCommandTransmission pMsg) {
		// not implemented
	}

}
