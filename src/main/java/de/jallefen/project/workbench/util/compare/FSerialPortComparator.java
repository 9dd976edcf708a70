/*
 * Orders strings such as serial port names so that runs of digits compare by numeric value and
 * other runs compare as text. Both strings are split in step into chunks that are either all
 * digits or all non-digits, and the first chunk pair that differs decides the result.
 */
package de.jallefen.project.workbench.util.compare;

import java.util.Comparator;

public class FSerialPortComparator implements Comparator<String>
{
    private final char[] mNumbers = { '1', '2', '3', '4', '5', '6', '7', '8', '9', '0' };
    
    
    @Override
    public int compare(String pString1, String pString2)
    {
        // Natural order: digit runs compare numerically, other runs lexically
        
        int tThisMarker = 0;
        int tThisNumericChunk = 0;
        String tThisChunk = "";
        
        int tThatMarker = 0;
        int tThatNumericChunk = 0;
        String tThatChunk = "";
        
        // Stops as soon as either string is used up; if every chunk pair so far was equal,
        // including when a string is empty, the result is 0.
        while ((tThisMarker < pString1.length()) && (tThatMarker < pString2.length()))
        {
            char thisCh = pString1.charAt(tThisMarker);
            char thatCh = pString2.charAt(tThatMarker);
            
            tThisChunk = "";
            tThatChunk = "";
            
            // The first character always joins because inChunk accepts anything for an empty
            // chunk, so each chunk has at least one character and charAt(0) below cannot fail.
            while ((tThisMarker < pString1.length()) && inChunk(thisCh, tThisChunk))
            {
                tThisChunk += thisCh;
                tThisMarker++;
                
                if (tThisMarker < pString1.length())
                {
                    thisCh = pString1.charAt(tThisMarker);
                }
            }
            
            while ((tThatMarker < pString2.length()) && inChunk(thatCh, tThatChunk))
            {
                tThatChunk += thatCh;
                tThatMarker++;
                
                if (tThatMarker < pString2.length())
                {
                    thatCh = pString2.charAt(tThatMarker);
                }
            }
            
            boolean thisChunkType = false;
            boolean thatChunkType = false;
            
            thisChunkType = isIn(tThisChunk.charAt(0), mNumbers);
            thatChunkType = isIn(tThatChunk.charAt(0), mNumbers);
            
            int result = 0;
            
            // Example: "COM2" against "COM10" gives equal chunks "COM", then numeric chunks 2 and
            // 10, so -1, where text order would put "10" first.
            if ((thisChunkType == true) && (thatChunkType == true))
            {
                tThisNumericChunk = Integer.parseInt(tThisChunk);
                tThatNumericChunk = Integer.parseInt(tThatChunk);
                
                if (tThisNumericChunk < tThatNumericChunk)
                {
                    result = -1;
                }
                
                if (tThisNumericChunk > tThatNumericChunk)
                {
                    result = 1;
                }
            }
            else
            {
                // A digit chunk against a letter chunk falls back to character order, so "1" sorts
                // before "A".
                result = tThisChunk.compareTo(tThatChunk);
            }
            
            if (result != 0)
            {
                return result;
            }
        }
        
        return 0;
    }
    
    /**
     * Accepts pCh into the chunk only when pCh and the chunk's first character are both digits or
     * both non-digits; an empty chunk accepts any character.
     */
    private boolean inChunk(char pCh, String pString)
    {
        if (pString.length() == 0)
        {
            // First character in the chunk
            return true;
        }
        
        char firstChar = pString.charAt(0);
        boolean chunkType = false;
        if (isIn(firstChar, mNumbers))
        {
            chunkType = true;
        }
        
        if ((chunkType == false) && isIn(pCh, mNumbers))
        {
            return false;
        }
        
        if ((chunkType == true) && !isIn(pCh, mNumbers))
        {
            return false;
        }
        
        return true;
    }
    
    private boolean isIn(char pCh, char[] pChars)
    {
        for (int i = 0; i < pChars.length; i++)
        {
            if (pCh == pChars[i])
            {
                return true;
            }
        }
        return false;
    }
}
