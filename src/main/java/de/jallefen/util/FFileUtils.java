package de.jallefen.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Vector;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;

/**
 * Helpers for files and paths. Paths are written with '/'; directory paths end with '/'. Text files are UTF-8
 * unless an encoding is given. Failures are logged; the methods then return false (or an empty result).
 */
public final class FFileUtils
{
  private static final FLogger sLogger = FLoggerFactory.getLogger(FFileUtils.class);

  private FFileUtils()
  {
  }

  /**
   * Normalises a path: '\' becomes '/', repeated separators become one (a trailing '/' is kept).
   * @param pPath the path, e.g. "C:\\work\\/".
   * @return e.g. "C:/work/".
   */
  public static String convertPath(final String pPath)
  {
    return pPath.replace('\\', '/').replaceAll("(?<!^)/{2,}", "/");
  }

  /**
   * @param pPath path of a file or directory.
   * @return true if it exists.
   */
  public static boolean fileExist(final String pPath)
  {
    return new File(pPath).exists();
  }

  /**
   * @param pPath a path.
   * @return the file name, the part after the last separator, e.g. "default.conf".
   */
  public static String parseFileName(final String pPath)
  {
    final String tPath = convertPath(pPath);
    return tPath.substring(tPath.lastIndexOf('/') + 1);
  }

  /**
   * @param pPath a path.
   * @return the extension of the file name without '.', e.g. "conf"; "" if there is none.
   */
  public static String parseFileExtention(final String pPath)
  {
    final String tName = parseFileName(pPath);
    final int tDot = tName.lastIndexOf('.');
    return tDot < 0 ? "" : tName.substring(tDot + 1);
  }

  /**
   * @param pPath path of a file.
   * @return the directory of the file, ending with '/'; "" if the path has no directory part.
   */
  public static String getParentPath(final String pPath)
  {
    final String tPath = convertPath(pPath);
    return tPath.substring(0, tPath.lastIndexOf('/') + 1);
  }

  /**
   * @param pDir path of a directory.
   * @return the full paths of its sub-directories (without trailing '/'), sorted; null if pDir is no directory.
   */
  public static String[] listSubDirs(final String pDir)
  {
    final File[] tDirs = new File(pDir).listFiles(File::isDirectory);
    if (tDirs == null) {
      return null;
    }
    final String tParent = convertPath(pDir + "/");
    return Arrays.stream(tDirs).map(tDir -> tParent + tDir.getName()).sorted().toArray(String[]::new);
  }

  /**
   * Creates a file (and its directories) if it does not exist yet.
   * @param pPath path of the file.
   * @return the file.
   */
  public static File createFile(final String pPath)
  {
    return createFile(new File(pPath));
  }

  /**
   * Creates a file (and its directories) if it does not exist yet.
   * @param pFile the file.
   * @return pFile.
   */
  public static File createFile(final File pFile)
  {
    try {
      final File tParent = pFile.getAbsoluteFile().getParentFile();
      if (tParent != null) {
        tParent.mkdirs();
      }
      pFile.createNewFile();
    } catch (IOException tEx) {
      sLogger.error("could not create file {}", pFile, tEx);
    }
    return pFile;
  }

  /**
   * Reads the lines of a text file, leaving out empty lines.
   * @param pFile the file.
   * @return the lines without line ends; empty if the file can't be read.
   */
  public static Vector<String> readFile(final File pFile)
  {
    return readFile(pFile, true);
  }

  /**
   * Reads the lines of a text file.
   * @param pFile the file.
   * @param pSkipEmptyLines true: lines that are empty (or blank) are left out.
   * @return the lines without line ends; empty if the file can't be read.
   */
  public static Vector<String> readFile(final File pFile, final boolean pSkipEmptyLines)
  {
    final Vector<String> tLines = new Vector<String>();
    try (BufferedReader tReader = new BufferedReader(new InputStreamReader(new FileInputStream(pFile),
        StandardCharsets.UTF_8))) {
      String tLine;
      while ((tLine = tReader.readLine()) != null) {
        if (!pSkipEmptyLines || tLine.trim().length() > 0) {
          tLines.add(tLine);
        }
      }
    } catch (IOException tEx) {
      sLogger.error("could not read file {}", pFile, tEx);
    }
    return tLines;
  }

  /**
   * Writes a text into a file (UTF-8); no line end is added.
   * @param pPath path of the file.
   * @param pText the text.
   * @param pAppend true: append to the file; false: replace its content.
   * @return true if written.
   */
  public static boolean writeFile(final String pPath, final String pText, final boolean pAppend)
  {
    return writeFile(new File(pPath), pText, pAppend);
  }

  /**
   * Writes a text into a file (UTF-8); no line end is added.
   * @param pFile the file.
   * @param pText the text.
   * @param pAppend true: append to the file; false: replace its content.
   * @return true if written.
   */
  public static boolean writeFile(final File pFile, final String pText, final boolean pAppend)
  {
    return write(pFile, pText, pAppend, StandardCharsets.UTF_8);
  }

  /**
   * Writes a text into a file, replacing its content.
   * @param pFile the file.
   * @param pText the text.
   * @param pEncoding name of the charset, e.g. "UTF-8".
   * @return true if written.
   */
  public static boolean writeFile(final File pFile, final String pText, final String pEncoding)
  {
    return write(pFile, pText, false, Charset.forName(pEncoding));
  }

  private static boolean write(final File pFile, final String pText, final boolean pAppend, final Charset pCharset)
  {
    try (Writer tWriter = new OutputStreamWriter(new FileOutputStream(pFile, pAppend), pCharset)) {
      tWriter.write(pText);
      return true;
    } catch (IOException tEx) {
      sLogger.error("could not write file {}", pFile, tEx);
      return false;
    }
  }

  /**
   * Copies a file, replacing the target.
   * @param pSource path of the file to copy.
   * @param pTarget path of the copy.
   * @return true if copied.
   */
  public static boolean copyFile(final String pSource, final String pTarget)
  {
    try {
      Files.copy(new File(pSource).toPath(), new File(pTarget).toPath(), StandardCopyOption.REPLACE_EXISTING);
      return true;
    } catch (IOException tEx) {
      sLogger.error("could not copy {} to {}", pSource, pTarget, tEx);
      return false;
    }
  }

  /**
   * Deletes a file.
   * @param pPath path of the file.
   * @return true if the file was deleted.
   */
  public static boolean deleteFile(final String pPath)
  {
    return new File(pPath).delete();
  }
}
