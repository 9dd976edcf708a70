/*
 * Wraps a zip archive on disk that carries a content.xml description. createResourcePackage is the
 * only way to obtain an instance, and it returns one only after the file exists and opens as a
 * zip. getContentDescription and hasEntry each open their own ZipFile and close it before
 * returning or throwing, so no archive handle is kept between calls. openZip, by contrast, hands
 * an open ZipFile to its caller.
 */
package de.jallefen.module.deviceserver.resources.resourcepackage;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.xml.FXmlException;
import de.jallefen.xml.FXmlFactory;
import de.jallefen.xml.IXmlDocument;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class FResourcePackage {

	private static final String CONTENT_FILE = "content.xml";
	
	private static FLogger sLogger = FLoggerFactory.getLogger(FResourcePackage.class); 
			
	private File	mResourcePackage = null;
	private String 	mPackageName 	 = null;

	/**
	 * Creates a resource package.
	 * @param pResourcePackage zip archive
	 * @return the resource package, or null if pResourcePackage isn't an existing file or a valid zip file
	 * @throws FInvalidResourcePackageException thrown if pResourcePackage is null
	 */
	public static final FResourcePackage createResourcePackage(File pResourcePackage) throws FInvalidResourcePackageException {
		if (pResourcePackage == null) {
			throw new FInvalidResourcePackageException("null is not a valid resource package");
		}
		String tPackageName = pResourcePackage.getName();
		// A missing path or a directory yields null with a warning rather than an exception, so
		// callers must check the result for null.
		if ((! pResourcePackage.isFile()) || (! pResourcePackage.exists())) {
			sLogger.warn("skip file {}, not a valid file", tPackageName);
			return null;
		}
		
		FResourcePackage tResourcePackage = new FResourcePackage();
		tResourcePackage.setResourcePackage(pResourcePackage);
		tResourcePackage.setPackageName(tPackageName);

		// validateZip only tries to open and close the archive; its entries, including
		// content.xml, are not checked here.
		if (! tResourcePackage.validateZip()) {
			sLogger.warn("skip file {}, not a valid zip file", tPackageName);
			return null;
		}
		
		return tResourcePackage;
	}
	
	/**
	 * Private so that instances come only from createResourcePackage, which sets both fields.
	 */
	private FResourcePackage() {
	}
	
	public IXmlDocument getContentDescription() throws FInvalidResourcePackageException {
		// The zip opened here is closed on each exit path below, before the method returns or
		// throws.
		ZipFile 		tZipFile 	= openZip();
		ZipEntry 		tZipEntry 	= tZipFile.getEntry(CONTENT_FILE);
		if (tZipEntry == null) {
			closeZip(tZipFile);
			throw new FInvalidResourcePackageException(this, "no content file not found.");
		}
		BufferedInputStream	tIn			= null;
		IXmlDocument		tContent 	= null;
		try {
			tIn = new BufferedInputStream(tZipFile.getInputStream(tZipEntry));
			FXmlFactory tFactory = FXmlFactory.newInstance();
			tContent = tFactory.createDocument(tIn);
			// Closed here once parsing has finished, before the zip is closed below.
			closeStream(tIn);
		} catch (IOException tException) {
			closeStream(tIn);
			closeZip(tZipFile);
			throw new FInvalidResourcePackageException(this, "failed to read content.", tException);
		} catch (FXmlException tException) {
			closeStream(tIn);
			closeZip(tZipFile);
			throw new FInvalidResourcePackageException(this, "content file is an invalid XML file.", tException);
		}
		
		closeZip(tZipFile);
		return tContent;
	}
	
	public boolean hasEntry(String pEntry) throws FInvalidResourcePackageException {
		
		ZipFile tZipFile = openZip();
		Enumeration<? extends ZipEntry> tZipEntries = tZipFile.entries(); 
		while (tZipEntries.hasMoreElements()) {
			ZipEntry tZipEntry	= tZipEntries.nextElement();
			// Matches the full entry name exactly, including any folder prefix, and skips
			// directory entries. The loop stops at the first match.
			if (tZipEntry.getName().equals(pEntry) && ! tZipEntry.isDirectory()) {
				closeZip(tZipFile);
				return true;
			}
		}
		closeZip(tZipFile);
		return false;
	}
	
	private boolean validateZip() {
		ZipFile tZipFile = null; 
		boolean tValid   = true;
		try {
			tZipFile = openZip();
		} catch (FInvalidResourcePackageException tException) {
			tValid = false;
		} finally {
			// closeZip accepts null because a failed openZip leaves tZipFile unset.
			closeZip(tZipFile);
		}
		return tValid;
	}

	public ZipFile openZip() throws FInvalidResourcePackageException {
	
		try {
			// Opens a new handle on every call; the caller owns it and must close it.
			return new ZipFile(mResourcePackage);
		} catch (ZipException tException) {
			throw new FInvalidResourcePackageException(this, "skip file {}, not a valid zip", tException);
		} catch (IOException tException) {
			throw new FInvalidResourcePackageException(this, "skip file, file is invalid", tException);
		}
	}
	
	/**
	 * Close failures are logged rather than thrown, so cleanup in the error paths cannot replace
	 * the exception being reported.
	 */
	private void closeZip(ZipFile pZip) {
		if (pZip != null) {
			try {
				pZip.close();
			} catch (IOException tException) {
				sLogger.error("Error occured while closing a zip.", tException);
			}
		}
	}
	
	private void closeStream(InputStream pStream) {
		if (pStream != null) {
			try {
				pStream.close();
			} catch (IOException tException) {
				sLogger.error("Error occured while closing a stream.", tException);
			}
		}
	}

	public final String getPackageName() {
		return mPackageName;
	}

	private final void setPackageName(String pPackageName) {
		mPackageName = pPackageName;
	}

	public final File getResourcePackage() {
		return mResourcePackage;
	}
	
	private final void setResourcePackage(File pResourcePackage) {
		mResourcePackage = pResourcePackage;
	}
}
