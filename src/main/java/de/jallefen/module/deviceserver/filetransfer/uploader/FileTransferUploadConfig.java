package de.jallefen.module.deviceserver.filetransfer.uploader;

/**
 * How {@link FileTransferUploadTransmitter} sends the file transfer commands (<code>File.GetSize</code>,
 * <code>File.GetPacket</code>, <code>File.StopUpload</code>) to the device: the timeout of one try and how often
 * a command is tried.
 */
public class FileTransferUploadConfig {

	private int retries = 3;

	private int timeoutMillis = 10000;

	private boolean useDynamicTimeout;

	/**
	 * @return how often a command is tried at most.
	 */
	public int getRetries() {
		return retries;
	}

	/**
	 * @param pRetries how often a command is tried at most.
	 */
	public void setRetries(int pRetries) {
		retries = pRetries;
	}

	/**
	 * @return the timeout of a try in milliseconds (of the first try, if the timeout is dynamic).
	 */
	public int getTimeoutMillis() {
		return timeoutMillis;
	}

	/**
	 * @param pTimeoutMillis the timeout of a try in milliseconds.
	 */
	public void setTimeoutMillis(int pTimeoutMillis) {
		timeoutMillis = pTimeoutMillis;
	}

	/**
	 * @return true if the timeout doubles with each further try.
	 */
	public boolean isUseDynamicTimeout() {
		return useDynamicTimeout;
	}

	/**
	 * @param pUseDynamicTimeout true if the timeout doubles with each further try.
	 */
	public void setUseDynamicTimeout(boolean pUseDynamicTimeout) {
		useDynamicTimeout = pUseDynamicTimeout;
	}
}
