package de.jallefen.module.deviceserver.server.simplex.http;

/**
 * Status of an HTTP response (the ones the simplex server answers with).
 */
public enum HttpResponseStatus {

	/** 200: the request was handled */
	OK(200, "OK");

	private final int mCode;
	private final String mDescription;

	private HttpResponseStatus(int pCode, String pDescription) {
		mCode = pCode;
		mDescription = pDescription;
	}

	/**
	 * @return the status code (e.g. 200)
	 */
	public int getCode() {
		return mCode;
	}

	/**
	 * @return the reason phrase of the status (e.g. OK)
	 */
	public String getDescription() {
		return mDescription;
	}
}
