/*
 * Splits a string into tokens for syntax colouring. setRange loads the text and resets the
 * position, and each nextToken call then returns one token's type code. getStartOffset and
 * getLength give that token's span in the text. Single-character lookahead works through read and
 * unread, and identifiers are matched against the keyword table.
 */
package de.jallefen.plugins.script;

import java.util.Hashtable;

/**
 * Simple Lua tokenizer. Token types: 0 identifier, 1 whitespace, 2 keyword,
 * 3 comment, 5 string, 6 operator, 7 number, -1 end of text.
 */
public class FScanner {

	/**
	 * Filled by initialize so that every listed keyword maps to type 2; lookups are
	 * case-sensitive.
	 */
	protected Hashtable<String, Integer> mKeys = null;

	/**
	 * Reused for each identifier's text; it is cleared before each identifier is collected.
	 */
	protected StringBuffer mBuffer = new StringBuffer();

	protected String mDoc;

	/**
	 * mPos is the next index to read, mEnd the last valid index (length minus one), and
	 * mStartToken where the current token began.
	 */
	protected int mPos, mEnd, mStartToken;

	protected boolean mEofSeen = false;

	private String[] mKeywords = { "and", "break", "do", "else", "elseif",
			"end", "for", "function", "if", "local", "nil", "not", "or",
			"repeat", "return", "then", "until", "while" };

	public FScanner() {
		initialize();
	}

	/**
	 * Span of the last token: for "end" starting at index 4, mPos stops at 7, giving length 3.
	 */
	public final int getLength() {
		return mPos - mStartToken;
	}

	void initialize() {
		mKeys = new Hashtable<String, Integer>();
		Integer k = new Integer(2); // keyword
		for (int i = 0; i < mKeywords.length; i++) {
			mKeys.put(mKeywords[i], k);
		}
	}

	public final int getStartOffset() {
		return mStartToken;
	}

	/**
	 * Records the start offset, then branches on the first character. "--" runs to just before the
	 * newline or end of text. A lone '-' is an operator. A quote runs to the matching quote,
	 * skipping the character after a backslash, or to the end if there is none. Numbers are digit
	 * runs only, so "3.14" gives number, operator, number. Identifiers use Java identifier rules,
	 * so '_' and '$' are allowed.
	 */
	public int nextToken() {
		mStartToken = mPos;
		int c;
		switch (c = read()) {
		case -1:
			return -1;

		case '-':
			c = read();
			if (c == '-') {
				do {
					c = read();
				} while ((c != -1) && (c != '\n'));
				unread(c);
				return 3; // comment
			} else {
				unread(c);
				return 6; // operator
			}

		case '\"':
			forstring: for (;;) {
				c = read();
				switch (c) {
				case -1:
					unread(c);
					break forstring;
				case '\"':
					break forstring;
				case '\\':
					c = read();
					break;
				}
			}
			return 5; // string

		case '\'':
			forchar: for (;;) {
				c = read();
				switch (c) {
				case -1:
					unread(c);
					break forchar;
				case '\'':
					break forchar;
				case '\\':
					c = read();
					break;
				}
			}
			return 5; // string

		case '0':
		case '1':
		case '2':
		case '3':
		case '4':
		case '5':
		case '6':
		case '7':
		case '8':
		case '9':
			do {
				c = read();
			} while (Character.isDigit((char) c));
			unread(c);
			return 7; // number

		default:
			if (Character.isWhitespace((char) c)) {
				do {
					c = read();
				} while (Character.isWhitespace((char) c));
				unread(c);
				return 1; // whitespace
			}

			if (Character.isJavaIdentifierStart((char) c)) {
				mBuffer.setLength(0);
				do {
					mBuffer.append((char) c);
					c = read();
				} while (Character.isJavaIdentifierPart((char) c));
				unread(c);
				Integer i = (Integer) mKeys.get(mBuffer.toString());
				if (i != null) {
					return i.intValue();
				}
				return 0; // identifier
			}

			return 6; // operator
		}
	}

	/**
	 * Returns -1 once past mEnd instead of throwing, which is how every loop above detects the end
	 * of text.
	 */
	protected int read() {
		if (mPos <= mEnd) {
			return mDoc.charAt(mPos++);
		}
		return -1;
	}

	public void setRange(String text) {
		mDoc = text;
		mPos = 0;
		mEnd = mDoc.length() - 1;
	}

	/**
	 * Does not step back for -1, so unreading at end of text keeps mPos at the end and the next
	 * call returns -1.
	 */
	protected void unread(int c) {
		if (c != -1)
			mPos--;
	}

}
