/*
 * Cuts the collected text at a separator and passes each piece, separator included, to useString,
 * keeping any unterminated rest for later input.
 */
package de.jallefen.com;

public abstract class
FParserSeparator extends FParser {

	private String mSeparator;
	private int mSeparatorLength;
	
	public FParserSeparator() {
		setSeparator("\r\n");
	}

	public FParserSeparator(String pSeparator) {
		setSeparator(pSeparator);
	}
	
	public void setSeparator(String pSeparator) {
		mSeparator = pSeparator;
		mSeparatorLength = mSeparator == null ? 0 : mSeparator.length();
	}
	
	public String getSeparator() {
		return mSeparator;
	}
	
	@Override
	protected void parse(StringBuffer pBuffer) {

		// A null separator leaves the text buffered until the parent's length flush, while an
		// empty one passes everything at once.
		if (mSeparator == null) {
			return;
		}
		
		if (mSeparatorLength == 0) {
			super.parse(pBuffer);
			return;
		}
		synchronized(pBuffer) {
			// For a\r\nbc\r\nd this passes a\r\n and then bc\r\n, ends with tStart at 7 and keeps
			// only d in the buffer.
			int tPos = pBuffer.indexOf(mSeparator);
			int tStart = 0;
			while(tPos >= 0) {
				String tLine = pBuffer.substring(tStart, tPos + mSeparatorLength);
				useString(tLine);
				/* useString may have removed the separator */
				if (mSeparator == null) {
					break;
				}
				tStart = tPos + mSeparatorLength;
				tPos = pBuffer.indexOf(mSeparator, tStart);
			}
			pBuffer.delete(0, tStart);
		}
	}
	
}
