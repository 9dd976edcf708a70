/*
 * Holds a snapshot of one file's name, absolute path, modification time and size, either copied
 * from a File or filled in through the setters.
 */
package de.jallefen.module.deviceserver.resources.resourcepackage;

import java.io.File;

/**
 * This class represents a file (file name, path, last modified, size) to be
 * included in a resource package (zip archive).
 */
public class FResourcePackageFile {

	private String 	mFileName 		= null;	
	private String  mPath			= null;
	private long 	mLastModified	= 0;
	private long    mSize			= 0;
	
	public FResourcePackageFile() {
	}
	
	/**
	 * Values are read from disk once, here, and later changes to the file are not reflected. A
	 * null file leaves the name and path null and both numbers 0, as the no-argument constructor
	 * does. For a file that does not exist, File reports 0 for both the time and the size.
	 */
	public FResourcePackageFile(File pFile) {
		this();
		if (pFile != null) {
			mFileName 		= pFile.getName();
			mPath			= pFile.getAbsolutePath();
			mLastModified	= pFile.lastModified();
			mSize			= pFile.length();
		}					
	}
	
	public final String getFileName() {
		return mFileName;
	}
	
	public final void setFileName(String pFileName) {
		mFileName = pFileName;
	}
	
	public final String getPath() {
		return mPath;
	}
	
	public final void setPath(String pPath) {
		mPath = pPath;
	}
	
	public final long getLastModified() {
		return mLastModified;
	}
	
	public final void setLastModified(long pLastModified) {
		mLastModified = pLastModified;
	}
	
	public final long getSize() {
		return mSize;
	}
	
	public final void setSize(long pSize) {
		mSize = pSize;
	}
}
