package de.jallefen.module.deviceserver.agps.download;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.agps.FAgpsResource;
import de.jallefen.module.deviceserver.agps.config.FAgpsConfig;
import de.jallefen.module.deviceserver.resources.manager.FResourceManager;
import de.jallefen.module.deviceserver.resources.resource.FAbstractResource;
import de.jallefen.module.deviceserver.resources.resource.FResourceException;
import de.jallefen.util.FStreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.TimerTask;

/**
 * Timer task that polls every configured almanac URL. It downloads a URL only when the server
 * reports a newer modification time than the one stored on that URL entry. It wraps the data in an
 * FAgpsResource and adds it to the resource manager.
 */
public class FAgpsDownloadTask extends TimerTask {
	/** Reference to the logger. */
	private FLogger mLogger = FLoggerFactory.getLogger(getClass());

	/** Reference to the AGPS config. */
	private FAgpsConfig mAgpsConfig = null;

	/** Reference to the resource manager. */
	private FResourceManager mResourceManager;

	/**
	 * C'tor
	 * 
	 * @param pAgpsConfig
	 * @param pResourceManager
	 */
	public FAgpsDownloadTask(FAgpsConfig pAgpsConfig,
			FResourceManager pResourceManager) {
		mAgpsConfig = pAgpsConfig;
		mResourceManager = pResourceManager;
	}

	/*
	 * Checks, if download of AGPS is enabled and possible, if so starts
	 * download.
	 * 
	 * @see TimerTask#run()
	 */
	@Override
	public void run() {

		// check if downloader is enabled
		if (!mAgpsConfig.isDownloaderEnabled()) {
			return;
		}

		// check for valid URLs
		if ((mAgpsConfig == null) || (mAgpsConfig.getDownloadUrls() == null)) {
			return;
		}

		// download data for every URL in list
		if (mAgpsConfig.getDownloadUrls().isEmpty()) {
			return;
		}

		// Each URL is handled on its own. An error on one is logged, and the loop goes on with the
		// next URL.
		for (FAgpsDownloadUrl tAgpsDownloadUrl : mAgpsConfig.getDownloadUrls()) {

			/** Stream for downloading data. */
			InputStream tDownload = null;

			/** Stream for buffering downloaded data. */
			ByteArrayOutputStream tOutput = null;

			try {
				// create an URL object
				URL tTargetUrl = new URL(tAgpsDownloadUrl.getUrl());

				// check last modification time, only interested in new data
				URLConnection tConnection = tTargetUrl.openConnection();
				// URLConnection reports 0 when the server sends no Last-Modified header. That is
				// never newer than an unset stored value of 0, so such a URL is skipped.
				long tModified = tConnection.getLastModified();
				
				// An equal time counts as unchanged. For example, stored 1000 and server 1000
				// means the URL is skipped.
				if (tModified <= tAgpsDownloadUrl.getLastModified()) {
					
					// data unchanged
					mLogger.debug("skip agps [{}], not modified since {}",
							tAgpsDownloadUrl.getName(),
							tAgpsDownloadUrl.getLastModified());
					
					// continue with next URL in list
					continue;
				}

				// open stream for downloading
				tDownload = tTargetUrl.openStream();

				// download data
				tOutput = new ByteArrayOutputStream();
				// The whole body is buffered in memory before the resource is built.
				FStreamUtils.writeStream(tDownload, tOutput);
				tOutput.flush();

				// set values
				FAgpsDownloadData tData = new FAgpsDownloadData();
				tData.setName(tAgpsDownloadUrl.getName());
				// The server's modification time is stored, not the time of download.
				tData.setLastModified(tModified);
				tData.setValidity(tAgpsDownloadUrl.getValidity());
				tData.setData(tOutput.toByteArray());
				tData.setSyncInterval(tAgpsDownloadUrl.getSyncInterval());

				// store data in resource
				mLogger.debug(
						"apgs almanach download completed: {}, timestamp: {}",
						tAgpsDownloadUrl.getName(), tModified);
				FAbstractResource tResource = FAgpsResource
						.createResource(tData);
				try {
					// A rejected resource only prints a stack trace. The stored modification time
					// is still advanced below, so the same data is not fetched again until the
					// server changes it.
					mResourceManager.addResource(tResource);
				} catch (FResourceException tException) {
					tException.printStackTrace();
				}

				// set last modification time to avoid downloading unchanged
				// data
				tAgpsDownloadUrl.setLastModified(tModified);

			} catch (MalformedURLException tException) {
				mLogger.error("url [" + tAgpsDownloadUrl.getUrl()
						+ "] is not valid", tException);
			} catch (IOException tException) {
				mLogger.error("failed to open url ["
						+ tAgpsDownloadUrl.getUrl() + "]", tException);
			} finally {
				// This also runs on the skip path, where both streams are still null.
				if (tDownload != null) {
					try {
						tDownload.close();
					} catch (IOException tException) {
						mLogger.error("failed to close download stream");
					}
				}

				if (tOutput != null) {
					try {
						tOutput.close();
					} catch (IOException tException) {
						mLogger.error("failed to close output stream");
					}
				}
			}

		}
	}
}
