package de.jallefen.plugins.logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

public class FFileReader {

	FileInputStream instream;
	InputStreamReader inreader;
	LineNumberReader mLineNumberReader;

	/**
	 * create a file reader to use later
	 *
	 * @param f
	 *            file to read
	 */
	public FFileReader(File f) {
		// If opening fails, the message is printed and the fields stay null; readln then reports
		// an error and returns null.
		try {
			instream = new FileInputStream(f);
			inreader = new InputStreamReader(instream);
			mLineNumberReader = new LineNumberReader(inreader);
		} catch (Exception e) {
			System.out.println("Error: " + e.getMessage());
		}
	}

	/**
	 * create a file reader to use later
	 *
	 * @param name
	 *            name of file to read
	 */
	public FFileReader(String name) {
		this(new File(name));
	}

	/**
	 * return a line in the file
	 *
	 * @return returns a line
	 */
	public synchronized String readln() {
		// returns line or null if EOF

		try {
			// Null means end of file, but a read error also returns null.
			return mLineNumberReader.readLine();
		} catch (Exception e) {
			System.out.println("Error reading file: " + e.getMessage());
			return null;
		}
	}

	/**
	 * returns the current line number
	 *
	 * @return current line number
	 */
	public int lineNumber() {
		// Counts lines read so far: 0 before the first readln, 1 after it.
		return mLineNumberReader.getLineNumber();
	}

	public LineNumberReader getLineNumberReader() {
		return mLineNumberReader;
	}

	public void setLineNumberReader(LineNumberReader pLineNumberReader) {
		// close still closes the original inreader and instream along with this reader.
		mLineNumberReader = pLineNumberReader;
	}

	/**
	 * close the file
	 */
	public void close() {
		try {
			// Closing the LineNumberReader also closes the streams it wraps, so the two later
			// calls close them again.
			mLineNumberReader.close();
			inreader.close();
			instream.close();
		} catch (Exception e) {
			System.out.println("Error closing inputstream: " + e.getMessage());
		}
	}

}
