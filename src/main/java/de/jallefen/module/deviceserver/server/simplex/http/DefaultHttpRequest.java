package de.jallefen.module.deviceserver.server.simplex.http;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * An HTTP request as {@link HttpRequestDecodingState} decodes it: its request line and its body.
 */
public class DefaultHttpRequest {

	private String mRequestLine;
	private IoBuffer mContent = IoBuffer.allocate(0);

	/**
	 * @return the request line (e.g. <code>POST /simplex HTTP/1.1</code>)
	 */
	public String getRequestLine() {
		return mRequestLine;
	}

	/**
	 * @param pRequestLine the request line
	 */
	public void setRequestLine(String pRequestLine) {
		mRequestLine = pRequestLine;
	}

	/**
	 * @return the body of the request (empty if it has none)
	 */
	public IoBuffer getContent() {
		return mContent;
	}

	/**
	 * @param pContent the body of the request
	 */
	public void setContent(IoBuffer pContent) {
		mContent = pContent;
	}
}
