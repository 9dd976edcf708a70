package de.jallefen.project.workbench.util;

import java.util.Base64;

/**
 * Decodes Base64 content (standard alphabet, RFC 4648), as the binary blocks read by {@link FDecoder} carry it.
 */
public final class Base64Decode
{
    private Base64Decode()
    {
    }
    
    /**
     * Decodes Base64 text.
     * 
     * @param pBytes the Base64 text as bytes.
     * @return the decoded bytes.
     * @throws IllegalArgumentException if pBytes is no Base64 text.
     */
    public static byte[] decode(final byte[] pBytes)
    {
        return Base64.getDecoder().decode(pBytes);
    }
}
