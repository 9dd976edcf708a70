package de.jallefen.plugins.console;

/**
 * The state a {@link FSimpleConsolePane} hands to its line removal after text was added: the
 * current number of chars and lines of the console and the lines already removed.
 */
public class FRemoveLineParameter {

	/** The number of chars in the console. */
	public final int mChars;

	/** The number of lines in the console. */
	public final int mLines;

	/** The number of lines removed so far. */
	public final int mRemoved;

	/**
	 * @param pChars the number of chars in the console.
	 * @param pLines the number of lines in the console.
	 * @param pRemoved the number of lines removed so far.
	 */
	public FRemoveLineParameter(int pChars, int pLines, int pRemoved) {
		mChars = pChars;
		mLines = pLines;
		mRemoved = pRemoved;
	}
}
