package de.jallefen.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5 checksums of resource files, as written into and checked against the "crc" of a resource package (.frp).
 * The checksum is given as 32 lower case hex digits.
 */
public final class FMD5Checksum
{
  private FMD5Checksum()
  {
  }

  /**
   * Computes the MD5 checksum of a file.
   * @param pPath path of the file.
   * @return the checksum as 32 lower case hex digits.
   * @throws IOException if the file can't be read.
   */
  public static String getFileMD5Checksum(final String pPath) throws IOException
  {
    try (InputStream tIn = new FileInputStream(pPath)) {
      return getBufferMD5Checksum(tIn);
    }
  }

  /**
   * Computes the MD5 checksum of the rest of a stream. The stream is read to its end but not closed.
   * @param pIn the stream.
   * @return the checksum as 32 lower case hex digits.
   * @throws IOException if the stream can't be read.
   */
  public static String getBufferMD5Checksum(final InputStream pIn) throws IOException
  {
    return DigestUtils.md5Hex(pIn);
  }
}
