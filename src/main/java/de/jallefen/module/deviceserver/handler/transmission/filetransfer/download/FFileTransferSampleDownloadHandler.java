package de.jallefen.module.deviceserver.handler.transmission.filetransfer.download;

import de.jallefen.module.deviceserver.filetransfer.FileTransferMgr;
import de.jallefen.module.deviceserver.filetransfer.downloader.FileTransferDownloader;
import de.jallefen.module.deviceserver.handler.transmission.FDefaultTransmissionHandler;
import de.jallefen.module.deviceserver.transmission.filetransfer.download.FFileTransferSampleDownloadTransmission;
import de.jallefen.util.FStreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.mina.core.session.IoSession;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This handler should be normaly replaced in a real project.
 * An instance of this handler is attached to the sample transmission which
 * is a pseudo message for testing the file transfer download.
 * If this transmission is received, the server creates some sample data
 * and let the download begin.
 */
public class FFileTransferSampleDownloadHandler extends FDefaultTransmissionHandler<FFileTransferSampleDownloadTransmission> {

	/** 
	 * Reference for FileTransferMgr needed to get the downloader to download 
	 * for a specific device given by IMEI.
	 */
	@Autowired
	FileTransferMgr fileTransferMgr;
	
	/**
	 * Loads the sample resource that matches the transmission's mode and hands the whole byte
	 * array to the downloader for the device's IMEI.
	 */
	@Override
	public void handleMessage(IoSession pSession, FFileTransferSampleDownloadTransmission pTransmission) throws Exception {
		if (pTransmission == null) {
			return;
		}
		
		byte [] tData = null;
		
		// Lets get the sample transmission ESampleMode
		FFileTransferSampleDownloadTransmission.ESampleMode tSampleMode = pTransmission.getSampleMode();
		// A null sample mode makes this switch throw a NullPointerException.
		switch (tSampleMode) {
		case SIMPLE:
			// Get simple sample data
			tData = getData(this.getClass().getClassLoader().getResourceAsStream("sampledata/simpledownload"));
			break;
		case BIG:
			// Get big sample data
			tData = getData(this.getClass().getClassLoader().getResourceAsStream("sampledata/extendeddownload"));
			break;
		// Any other mode leaves tData null, so the handler returns below without touching the
		// downloader.
		default:
			break;
		}
		// Without data no downloader is fetched and no download starts; this is only logged.
		if (tData == null) {
			mLogger.info("[{}]: Failed to create sample downloader  data!", pTransmission.getImei());
			return;
		}
		
		// Get the downloader by IMEI
		FileTransferDownloader downloader = fileTransferMgr.getDownloader(pTransmission.getImei());
		// Download the data
		downloader.download(tData, null);
	}

	/**
	 * Read Data from given InputStream into a byte[].
	 * @param pIn	InputStream to read data from.
	 * @return		The data read from InputStream as byte[], or null if reading failed.
	 */
	private byte[] getData(InputStream pIn) {
		// The whole resource is buffered in memory. An IOException yields null, which
		// handleMessage treats as "no data".
		try {
			ByteArrayOutputStream tBuffer = new ByteArrayOutputStream();	
			FStreamUtils.writeStream(pIn, tBuffer);
			return tBuffer.toByteArray();
		} catch (IOException tException) {
			mLogger.error("Failed to get data.", tException);
			return null;
		}
	}

}
