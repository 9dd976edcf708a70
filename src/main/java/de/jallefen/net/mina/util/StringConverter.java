/*
 * Converts decimal digit strings to int by table lookup and times it against Integer.parseInt and
 * Integer.valueOf. mTable is static but filled by the constructor, so an instance must be created
 * before getInteger gives results.
 */
package de.jallefen.net.mina.util;

public class StringConverter
{
	/**
	 * There is one row per digit position, ten rows in all. Each entry is indexed by the character
	 * byte, and only digit bytes get a nonzero value.
	 */
	static final int[][] mTable = new int[String.valueOf(Integer.MAX_VALUE).length()][256];
	
	public StringConverter(){
		for(int i = 0; i < mTable.length; i++)
			for(int j = 0; j < 10; j++)
				mTable[i][String.valueOf(j).getBytes()[0]] = j*(int)Math.pow(10, i);
	}
	
	/**
	 * Sums the table values from the rightmost digit. Example: "42" gives 2 + 40 = 42. Bytes that
	 * are not digits add 0. More than ten characters index past the table.
	 */
	public int getInteger(String pString){
		byte[] tDigits = pString.getBytes();
		int tResult = 0;
		for(int i = tDigits.length-1, j = 0; i >= 0; i--, j++)
			tResult += mTable[j][tDigits[i] & 0xFF];
		
		return tResult;
	}

	/**
	 * Converts one million strings ten times with each method and prints the elapsed milliseconds
	 * for each.
	 */
	public static void main(String[] args)
	{
		int tCount = 1000000;
		String[] tData = new String[tCount];
		for(int i = 0; i < tCount; i++)
			tData[i] = String.valueOf(i);
		
		long tStart;
		StringConverter tConverter = new StringConverter();
		
		tStart = System.currentTimeMillis();
		for(int k = 0; k < 10; k++)
			for(int i = 0; i < tCount; i++)
				Integer.parseInt(tData[i]);
		System.out.println(System.currentTimeMillis()-tStart);
		
		tStart = System.currentTimeMillis();
		for(int k = 0; k < 10; k++)
			for(int i = 0; i < tCount; i++)
				Integer.valueOf(tData[i]);
		System.out.println(System.currentTimeMillis()-tStart);
		
		tStart = System.currentTimeMillis();
		for(int k = 0; k < 10; k++)
			for(int i = 0; i < tCount; i++)
				tConverter.getInteger(tData[i]);
		System.out.println(System.currentTimeMillis()-tStart);		
	}
}
