package de.jallefen.util;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;

/**
 * The application wide registry of images: an image file is registered once under a key
 * and then fetched by that key as SWT {@link Image} or as JFace {@link ImageDescriptor}.
 * 
 * A file that is missing or can't be read is not registered: a warning is logged and the
 * key gives <code>null</code>. The images are made on first use and disposed with the display;
 * an image disposed by one of its users is made again on the next request.
 */
public final class FImageRegistry
{
  /** the only registry **/
  private static FImageRegistry          sInstance;

  private final FLogger                  mLogger  = FLoggerFactory.getLogger(getClass());

  /** the registered images by key **/
  private final Map<String, Entry>       mEntries = new HashMap<String, Entry>();

  /** images replaced under their key, which may still be shown; disposed with the display **/
  private final List<Image>              mRetired = new ArrayList<Image>();

  /** the display whose disposal disposes the images, once a dispose hook is set **/
  private Display                        mDisplay;

  /** one registered image **/
  private static final class Entry
  {
    final String          mPath;
    final ImageData       mData;
    final ImageDescriptor mDescriptor;
    Image                 mImage;

    Entry(final String pPath, final ImageData pData)
    {
      mPath = pPath;
      mData = pData;
      mDescriptor = ImageDescriptor.createFromImageDataProvider(pZoom -> pZoom == 100 ? pData : null);
    }
  }

  /** singleton constructor **/
  private FImageRegistry()
  {
  }

  /**
   * Returns the image registry.
   * @return the only registry instance.
   */
  public static synchronized FImageRegistry getInstance()
  {
    if (sInstance == null) {
      sInstance = new FImageRegistry();
    }
    return sInstance;
  }

  /**
   * Registers the image file under the key. A key registered again with the same file
   * keeps its image; with another file the key is given the new image.
   * A file that doesn't exist or is no readable image is logged as a warning and not registered.
   * @param pKey the key of the image.
   * @param pPath the path of the image file.
   */
  public synchronized void addImage(final String pKey, final String pPath)
  {
    if (pKey == null || pPath == null) {
      mLogger.warn("Image not registered: key {}, file {}", pKey, pPath);
      return;
    }
    final Entry tOld = mEntries.get(pKey);
    if (tOld != null && tOld.mPath.equals(pPath)) {
      return;
    }
    if (!new File(pPath).isFile()) {
      mLogger.warn("Image file for '{}' not found: {}", pKey, pPath);
      return;
    }
    final ImageData tData;
    try {
      tData = new ImageData(pPath);
    } catch (final Exception pEx) {
      mLogger.warn("Image file for '{}' can't be read: {} ({})", pKey, pPath, pEx.toString());
      return;
    }
    if (tOld != null && tOld.mImage != null && !tOld.mImage.isDisposed()) {
      mRetired.add(tOld.mImage);
    }
    mEntries.put(pKey, new Entry(pPath, tData));
  }

  /**
   * Returns the image registered under the key.
   * @param pKey the key of the image.
   * @return the image, or null if nothing (readable) is registered under the key.
   */
  public synchronized Image getImage(final String pKey)
  {
    final Entry tEntry = mEntries.get(pKey);
    if (tEntry == null) {
      if (mLogger.isDebugEnabled()) {
        mLogger.debug("No image registered for '{}'", pKey);
      }
      return null;
    }
    if (tEntry.mImage == null || tEntry.mImage.isDisposed()) {
      final Display tDisplay = getDisplay();
      try {
        tEntry.mImage = new Image(tDisplay, tEntry.mData);
      } catch (final Exception pEx) {
        mLogger.warn("Image '{}' can't be made from {} ({})", pKey, tEntry.mPath, pEx.toString());
        return null;
      }
    }
    return tEntry.mImage;
  }

  /**
   * Returns a descriptor of the image registered under the key, for JFace actions and viewers.
   * @param pKey the key of the image.
   * @return the image descriptor, or null if nothing (readable) is registered under the key.
   */
  public synchronized ImageDescriptor getImageDescriptor(final String pKey)
  {
    final Entry tEntry = mEntries.get(pKey);
    return (tEntry != null) ? tEntry.mDescriptor : null;
  }

  /**
   * Returns the display the images are made on, and makes sure they are disposed with it.
   * @return the current display, or the default display off the UI thread.
   */
  private Display getDisplay()
  {
    Display tDisplay = Display.getCurrent();
    final boolean tUiThread = tDisplay != null;
    if (!tUiThread) {
      tDisplay = Display.getDefault();
    }
    if (tDisplay != mDisplay) {
      mDisplay = tDisplay;
      final Display tHooked = tDisplay;
      final Runnable tHook = () -> tHooked.disposeExec(this::disposeImages);
      // the hook can only be set on the UI thread
      if (tUiThread) {
        tHook.run();
      } else {
        tDisplay.asyncExec(tHook);
      }
    }
    return tDisplay;
  }

  /**
   * Disposes all images made so far; they are made again when asked for.
   */
  private synchronized void disposeImages()
  {
    for (final Entry tEntry : mEntries.values()) {
      if (tEntry.mImage != null && !tEntry.mImage.isDisposed()) {
        tEntry.mImage.dispose();
      }
      tEntry.mImage = null;
    }
    for (final Image tImage : mRetired) {
      if (!tImage.isDisposed()) {
        tImage.dispose();
      }
    }
    mRetired.clear();
    mDisplay = null;
  }
}
