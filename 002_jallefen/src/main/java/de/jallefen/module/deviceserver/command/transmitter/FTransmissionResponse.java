/*
 * Pairs a transmission result with optional response lines. The one-argument constructor leaves
 * the lines null, so callers must expect null, for example after TIMEOUT, ABORT or a failed send.
 */
package de.jallefen.module.deviceserver.command.transmitter;

import java.util.List;

public class FTransmissionResponse {

	// status
	
	private final ETransmissionResult mResult;
	private List<String> mResponse;
	
	
	// constructors
	
	public FTransmissionResponse(ETransmissionResult pResult) {
		super();
		mResult = pResult;
		mResponse = null;
	}
	
	public FTransmissionResponse(ETransmissionResult pResult, List<String> pResponse) {
		this(pResult);
		mResponse = pResponse;
	}
	
	
	// access
	
	public final synchronized ETransmissionResult getResult() {
		return mResult;
	}
	
	public final synchronized List<String> getResponse() {
		return mResponse;
	}
	
}
