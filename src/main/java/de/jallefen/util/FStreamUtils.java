package de.jallefen.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers for streams.
 */
public final class FStreamUtils
{
  private FStreamUtils()
  {
  }

  /**
   * Copies the rest of an input stream to an output stream. Neither stream is closed.
   * @param pIn the stream to read.
   * @param pOut the stream to write.
   * @throws IOException if reading or writing fails.
   */
  public static void writeStream(final InputStream pIn, final OutputStream pOut) throws IOException
  {
    pIn.transferTo(pOut);
  }
}
