package de.jallefen.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;

/**
 * Helpers to build resource packages (.frp): the index content.xml and the zip archive.
 */
public final class FResourceUtil
{
  private static final FLogger sLogger = FLoggerFactory.getLogger(FResourceUtil.class);

  private FResourceUtil()
  {
  }

  /**
   * Appends tab characters, to indent a line of XML.
   * @param pBuilder the text to append to.
   * @param pCount number of tabs.
   */
  public static void appendTab(final StringBuilder pBuilder, final int pCount)
  {
    for (int i = 0; i < pCount; i++) {
      pBuilder.append('\t');
    }
  }

  /**
   * Packs files into a zip archive, each under its file name (without directories). An existing archive is
   * replaced; the archive is written completely before it replaces the old one, so it may have the name of one of
   * the packed files.
   * @param pFiles paths of the files to pack.
   * @param pZipFile path of the archive.
   * @return true if the archive was written.
   */
  public static boolean zip(final List<String> pFiles, final String pZipFile)
  {
    final Path tTarget = new File(pZipFile).getAbsoluteFile().toPath();
    Path tTemp = null;
    try {
      tTemp = Files.createTempFile(tTarget.getParent(), "frp", ".tmp");
      try (OutputStream tOut = Files.newOutputStream(tTemp); ZipOutputStream tZip = new ZipOutputStream(tOut)) {
        for (final String tFile : pFiles) {
          final Path tPath = new File(tFile).toPath();
          tZip.putNextEntry(new ZipEntry(tPath.getFileName().toString()));
          Files.copy(tPath, tZip);
          tZip.closeEntry();
        }
      }
      Files.move(tTemp, tTarget, StandardCopyOption.REPLACE_EXISTING);
      return true;
    } catch (IOException tEx) {
      sLogger.error("could not write zip archive {}", pZipFile, tEx);
      if (tTemp != null) {
        tTemp.toFile().delete();
      }
      return false;
    }
  }
}
