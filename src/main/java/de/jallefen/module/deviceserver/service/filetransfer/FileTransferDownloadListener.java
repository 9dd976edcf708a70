/*
 * Callbacks for the outcome of a download to one device, each given its IMEI.
 */
package de.jallefen.module.deviceserver.service.filetransfer;

public interface FileTransferDownloadListener {

	void success(long pImei);

	void blocked(long pImei);

	void notConnected(long pImei);

	void timeoutReceived(long pImei);

	void errorReceived(long pImei);
}
