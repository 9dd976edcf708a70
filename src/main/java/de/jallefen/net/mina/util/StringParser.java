/*
 * Pulls strings out of a MINA IoBuffer, either all remaining bytes, a fixed count, or up to a
 * separator. The no-separator overloads use mSep, which setSeparator changes.
 */
package de.jallefen.net.mina.util;

import java.security.InvalidParameterException;

import org.apache.mina.core.buffer.IoBuffer;

public class StringParser {
	
	private char mSep = ',';
	
    public String getNextString(IoBuffer pIn) { return getNextString(pIn, mSep); }
    
	/**
	 * Turns each byte into the char with its unsigned value. The separator is consumed but not
	 * returned. If no separator is found, every remaining byte is consumed. The array is sized to
	 * remaining() because the string can be no longer.
	 */
	public String getNextString(IoBuffer pIn, char pSep){
    	char[] tData = new char[pIn.remaining()];

        int tLen = 0;
        while(pIn.hasRemaining()){
        	char tIn = (char) (pIn.get() & 0xFF);
        	if (tIn == pSep)
        		break;
        	tData[tLen++] = tIn;
        }
        return new String(tData, 0, tLen);
	}
	
	public String getString(IoBuffer pIn){
        byte[] tData = new byte[pIn.remaining()];
        pIn.get(tData);
        // Unlike getNextString, this decodes with the platform default charset.
        return new String(tData);
	}
	
	public String getString(IoBuffer pIn, int pLength) throws Exception
	{
		// Checked before reading, so an oversized request leaves the buffer position unchanged.
		if (pLength > pIn.remaining())
			throw new InvalidParameterException("The incoming buffer size is smaller than the query size.");
		byte[] tData = new byte[pLength];
        pIn.get(tData, 0, pLength);
        return new String(tData);
	}
	
    public char[] getNextStringAsCharArray(IoBuffer pIn) { return getNextStringAsCharArray(pIn, mSep); }
    
	public char[] getNextStringAsCharArray(IoBuffer pIn, char pSep){
    	char[] tData = new char[pIn.remaining()];

        int tLen = 0;
        while(pIn.hasRemaining()){
        	char tIn = (char) (pIn.get() & 0xFF);
        	if (tIn == pSep)
        		break;
        	tData[tLen++] = tIn;
        }
        
        // Copied into an array of exactly tLen chars, so the caller gets no trailing unused space.
        char[] tResult = new char[tLen];
        System.arraycopy(tData, 0, tResult, 0, tLen);
        return tResult;
	}
	
	public void setSeparator(char pSep) { mSep = pSep; }
}
