package de.jallefen.module.deviceserver.server.simplex.http;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * An HTTP response: status, reason phrase, content type and body.
 */
public class DefaultHttpResponse {

	private HttpResponseStatus mStatus = HttpResponseStatus.OK;
	private String mStatusReasonPhrase = HttpResponseStatus.OK.getDescription();
	private String mContentType;
	private IoBuffer mContent = IoBuffer.allocate(0);

	/**
	 * @return the status
	 */
	public HttpResponseStatus getStatus() {
		return mStatus;
	}

	/**
	 * @param pStatus the status
	 */
	public void setStatus(HttpResponseStatus pStatus) {
		mStatus = pStatus;
	}

	/**
	 * @return the reason phrase of the status line
	 */
	public String getStatusReasonPhrase() {
		return mStatusReasonPhrase;
	}

	/**
	 * @param pStatusReasonPhrase the reason phrase of the status line
	 */
	public void setStatusReasonPhrase(String pStatusReasonPhrase) {
		mStatusReasonPhrase = pStatusReasonPhrase;
	}

	/**
	 * @return the content type (<code>null</code>: none)
	 */
	public String getContentType() {
		return mContentType;
	}

	/**
	 * @param pContentType the content type of the body
	 */
	public void setContentType(String pContentType) {
		mContentType = pContentType;
	}

	/**
	 * @return the body
	 */
	public IoBuffer getContent() {
		return mContent;
	}

	/**
	 * @param pContent the body
	 */
	public void setContent(IoBuffer pContent) {
		mContent = pContent;
	}
}
