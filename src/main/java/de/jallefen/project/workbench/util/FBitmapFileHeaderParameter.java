/*
 * Holds the five values of a bitmap file header, given once to the constructor and read back
 * through getters, with no setters and no checks.
 */
package de.jallefen.project.workbench.util;

public class FBitmapFileHeaderParameter {

	// -----------------------------------------------------------------------
	// M e m b e r V a r i a b l e s                                         -
	// -----------------------------------------------------------------------
	private byte[] mBitmapFileType;
	private long mBitmapFileSize;
	private short mBitmapFileReserved1;
	private short mBitmapFileReserved2;
	private long mBitmapFileOffBits;

	// -----------------------------------------------------------------------
	// P u b l i c                                                           -
	// -----------------------------------------------------------------------


	
	public FBitmapFileHeaderParameter(final byte[] pBitmapFileType, final long pBitmapFileSize,
	        final short pBitmapFileReserved1, final short pBitmapFileReserved2, final long pBitmapFileOffBits) {
		// The array is stored by reference, so later changes to the caller's array show through
		// getBitmapFileType, and changes made by a getter's caller show here.
		mBitmapFileType = pBitmapFileType;
		mBitmapFileSize = pBitmapFileSize;
		mBitmapFileReserved1 = pBitmapFileReserved1;
		mBitmapFileReserved2 = pBitmapFileReserved2;
		mBitmapFileOffBits = pBitmapFileOffBits;

	}	
	
	public byte[] getBitmapFileType() {
		return mBitmapFileType;
	}

	public long getBitmapFileSize() {
		return mBitmapFileSize;
	}
	
	public short getBitmapFileReserved1() {
		return mBitmapFileReserved1;
	}	
	
	public short getBitmapFileReserved2() {
		return mBitmapFileReserved2;
	}		
	
	public long getBitmapFileOffBits() {
		return mBitmapFileOffBits;
	}
	
	
}
