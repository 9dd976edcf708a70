/*
 * Splits buffered text at a separator string, newline by default, and passes each piece to
 * useString with its separator still attached. Text after the last separator stays buffered for
 * later input. A null separator makes parse do nothing, and an empty one falls back to the
 * whole-buffer behaviour.
 */
package de.jallefen.com;

public abstract class FParserSeparator extends FParser {
	private String mSeparator;
	private int mSeparatorLength;

	public FParserSeparator() {
		setSeparator("\n");
	}

	public FParserSeparator(String pSeparator) {
		setSeparator(pSeparator);
	}

	public String getSeparator() {
		return mSeparator;
	}

	public void setSeparator(String pSeparator) {
		mSeparator = pSeparator;
		mSeparatorLength = mSeparator.length();
	}

	@Override
	protected void parse(StringBuffer pBuffer) {
		int tPos, tStart;
		String tLine;
		if (mSeparator == null)
			return;
		if (mSeparatorLength == 0) {
			super.parse(pBuffer);
			return;
		}
		synchronized (pBuffer) {
			tPos = pBuffer.indexOf(mSeparator);
			tStart = 0;
			while (tPos >= 0) {
				// Example: buffer "a\nb\nc" with separator "\n" yields "a\n" and "b\n"; tStart
				// ends at 4, so the delete leaves "c".
				tLine = pBuffer.substring(tStart, tPos + mSeparatorLength);
				useString(tLine);
				if (mSeparator == null)
					break;
				tStart = tPos + mSeparatorLength;
				tPos = pBuffer.indexOf(mSeparator, tStart);
			}
			pBuffer.delete(0, tStart);
		}
	}

}
