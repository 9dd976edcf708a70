package de.jallefen.plugins.resourcepacker;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Class that downloads an updated ALP file from the Ublox server and returns it.
 * 
 * 
 */
public class FAgpsUpdater {

	private static final String BASE_URL = "http://alp.u-blox.com/"; //$NON-NLS-N$

	/**
	 * Downloads the ALP file for the given number of days from the Ublox
	 * server into a temporary file.
	 * 
	 * @param pDays
	 *            the number of days to download
	 * @return the downloaded ALP-file
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @throws SecurityException
	 *             the security exception
	 */
	public static File download(final String pDays) throws IOException,
			SecurityException {
		// pDays goes into the URL verbatim; "7" gives BASE_URL + "current_7d.alp".
		final String tPrefix = "current_" + pDays; //$NON-NLS-N$
		final String tFileSuffix = "d.alp"; //$NON-NLS-N$
		final URL tTargetUrl = new URL(BASE_URL + tPrefix + tFileSuffix);

		InputStream tContent;
		tContent = tTargetUrl.openStream();
		final BufferedInputStream tBuffered = new BufferedInputStream(tContent);

		// createTempFile needs a prefix of at least three characters, which "current_" always
		// meets. The file is not deleted here; the caller owns it.
		final File tTempFile = File.createTempFile(tPrefix + "_", "_"
				+ tFileSuffix);
		final FileOutputStream tFos = new FileOutputStream(tTempFile);

		int tLetter;
		// read() returns -1 only at end of stream, so the whole body is copied.
		while ((tLetter = tBuffered.read()) != -1) {
			tFos.write(tLetter);
		}

		tFos.close();
		tBuffered.close();

		return tTempFile;
	}

}
