/*
 * Timer task that fetches almanac data from each configured download URL. It uses the server's
 * Last-Modified header to skip data it has already seen. New data is copied into memory, wrapped
 * as an AGPS resource and handed to the resource manager. The URL entry then stores the timestamp,
 * which serves as the baseline for the next run.
 */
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

public class FAgpsDownloadTask extends TimerTask
{
	private FLogger mLogger = FLoggerFactory.getLogger(getClass());
	private FAgpsConfig mAgpsConfig = null;
	private FResourceManager mResourceManager;

	/**
	 * Constructor for the FAgpsDownloadTask class.
	 *
	 * @param pAgpsConfig The configuration settings for the AGPS module.
	 * @param pResourceManager The resource manager for the AGPS module.
	 */
	public FAgpsDownloadTask(FAgpsConfig pAgpsConfig, FResourceManager pResourceManager)
	{
		this.mAgpsConfig = pAgpsConfig;
		this.mResourceManager = pResourceManager;
	}

	/**
	 * The execution code for the download task.
	 */
	@Override
	public void run()
	{
		// should we stop, if not enabled or url list does not contain any element.
		if (!mAgpsConfig.isDownloaderEnabled()) {
			return;
		}

		// A missing URL list ends the run quietly.
		if (mAgpsConfig == null || mAgpsConfig.getDownloadUrls() == null) {
			return;
		}

		if (mAgpsConfig.getDownloadUrls().isEmpty()) {
			return;
		}

		for (FAgpsDownloadUrl tAgpsDownloadUrl : mAgpsConfig.getDownloadUrls())
		{
			InputStream tDownload = null;
			ByteArrayOutputStream tOutput = null;

			try {

				URL tTargetUrl = new URL(tAgpsDownloadUrl.getUrl());
				URLConnection tConnection = tTargetUrl.openConnection();

				// URLConnection returns 0 when no Last-Modified header is sent, so such a URL is
				// skipped whenever the stored timestamp is 0 or greater.
				long tModified = tConnection.getLastModified();

				// if we already have this version of almanach data, skip it ..
				if (tModified <=  tAgpsDownloadUrl.getLastModified()) {
					mLogger.debug("skip agps [{}], not modified since {}", tAgpsDownloadUrl.getName(), tAgpsDownloadUrl.getLastModified());
					continue;
				}

				// openStream opens a separate connection for the body; the first connection is
				// used only to read the header.
				tDownload = tTargetUrl.openStream();

				tOutput = new ByteArrayOutputStream();
				FStreamUtils.writeStream(tDownload, tOutput);

				tOutput.flush();

				FAgpsDownloadData tData = new FAgpsDownloadData();

				tData.setName(tAgpsDownloadUrl.getName());
				tData.setLastModified(tModified);
				tData.setValidity(tAgpsDownloadUrl.getValidity());
				tData.setData(tOutput.toByteArray());

				// The validity and sync interval are copied from the URL entry, not taken from the
				// download.
				tData.setSyncInterval(tAgpsDownloadUrl.getSyncInterval());

				mLogger.debug("apgs almanach downloader completed: {}, timestamp: {}",
								tAgpsDownloadUrl.getName(), tModified);

				FAbstractResource tResource = FAgpsResource.createResource(tData);

				try {
					// A failure to add the resource is only printed, and the timestamp below is
					// still stored. Example: data stamped 1000 that fails to add is not fetched
					// again until the server reports a stamp above 1000.
					mResourceManager.addResource(tResource);
				}
				catch (FResourceException tException)
				{
					tException.printStackTrace();
				}

				// This runs only after a full download, because any IOException thrown earlier
				// jumps past it.
				tAgpsDownloadUrl.setLastModified(tModified);
			}
			catch (MalformedURLException tException) {
				// Errors are handled per URL, so one bad entry does not stop the remaining
				// downloads.
				mLogger.error("url [" + tAgpsDownloadUrl.getUrl() + "] is not valid", tException);
			}
			catch (IOException tException) {
				mLogger.error("failed to open url [" + tAgpsDownloadUrl.getUrl() + "]", tException);
			}
			finally
			{
				// close all streams
				if (tDownload != null) {
					// Both streams are closed even after an exception, and each close failure is
					// logged separately.
					try {
						tDownload.close();
					}
					catch (IOException tException) {
						mLogger.error("failed to close downloader stream");
					}
				}

				if (tOutput != null) {
					try {
						tOutput.close();
					}
					catch (IOException tException) {
						mLogger.error("failed to close output stream");
					}
				}
			}
		}
	}
}
