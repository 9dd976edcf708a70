package de.jallefen.ui;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * This class draws a splash screen.
 */
public final class FSplashScreen {
  
  private static final long serialVersionUID = 2553885168556766346L;
  private FLogger mLogger = FLoggerFactory.getLogger(getClass());
  private Shell mShell;
  private ProgressBar mProgressBar;
  private Label mStatus;
  private Monitor mMonitor;
  private Display mDisplay;
  private String mImagePath;
  /**
   * Creates and opens the splash screen centered on the given monitor.
   * @param pMonitor
   *         The monitor to center the splash screen on.
   * @param pTitle
   *         The title of the shell.
   * @param pSplashImage
   *         The path of the splash image.
   * @param pIcon
   *         Not used.
   */
  public FSplashScreen(Monitor pMonitor, String pTitle, String pSplashImage, 
                       String pIcon) {    
    mImagePath = pSplashImage;
    mMonitor = pMonitor;
    mDisplay = Display.getDefault();
    mShell = new Shell(mDisplay, SWT.ON_TOP);
    mShell.setText(pTitle);
    initView();
    mShell.open();
  }
  /**
   * Inits the view of this dialog.
   */
  private void initView() {
    Image tImage = null;
    Rectangle tImageSize;
    
    // If the image cannot be loaded, the shell is sized 320x240 and no image label is added.
    try {
      tImage = new Image(mDisplay, mImagePath);
      tImageSize = tImage.getBounds();
    }
    catch(Exception e) {
      tImageSize = new Rectangle(0,0,320,240);
    }

    Rectangle tMonitor = mMonitor.getBounds();
    mShell.setSize(tImageSize.width, tImageSize.height);
    // Centers on the given monitor. With a monitor at x=0 that is 1920 wide and an image 320 wide,
    // x is 960 - 160 = 800.
    mShell.setLocation(
        tMonitor.x + tMonitor.width / 2  - tImageSize.width / 2, 
        tMonitor.y + tMonitor.height / 2 - tImageSize.height / 2);
    
    mShell.setCursor(new Cursor(mDisplay, SWT.CURSOR_WAIT));
    
    GridLayout tLayout = new GridLayout();
    tLayout.numColumns = 1;
    mShell.setLayout(tLayout);
    
    if (tImage != null) {
      new Label(mShell, 4).setImage(tImage);
    }
    
    mProgressBar = new ProgressBar(mShell, SWT.SMOOTH | SWT.HORIZONTAL);
    GridData tGridData = new GridData(GridData.FILL_BOTH);
    tGridData.widthHint = tImageSize.width;
    mProgressBar.setLayoutData(tGridData);
    mProgressBar.setMinimum(0);
    mProgressBar.setMaximum(100);
    
    mStatus = new Label(mShell, 4);
    // The label shares the GridData of the progress bar, so both get the image width as width
    // hint.
    mStatus.setLayoutData(tGridData);
    mStatus.setText("Loading ...");
    // pack resizes the shell to fit the image, bar and label, so the centering above only accounts
    // for the image size.
    mShell.pack();
  }
  /**
   * Sets the load string.
   * @param pLoadString
   *          The load string to set.
   */
  public void setLoadString(String pLoadString) {
    mStatus.setText(pLoadString);
  }
  /**
   * Sets the load state.
   * @param pLoadState
   *          The load state as percentage (from 0 to 100).
   */
  public void setLoadState(int pLoadState) {
    // Each update blocks the calling thread for 100 ms.
    mProgressBar.setSelection(pLoadState);
    try {
      Thread.sleep(100);
    }
    catch(Exception tException) {
      mLogger.debug(tException.getMessage());
    }
  }
  
  /**
   * Sets the load state.
   * @param pLoadState
   *          The load state as decimal percentage (from 0 to 1).
   */
  public void setLoadState(double pLoadState) {
    // Values are clamped to 0..1 and truncated, so 0.425 gives 42.
    if (pLoadState < 0) {
      mProgressBar.setSelection(0);
    }
    else if (pLoadState > 1) {
      mProgressBar.setSelection(100);
    }
    else {
      mProgressBar.setSelection((int)(pLoadState * 100));
    }
    
    try {
      // Each update blocks the calling thread for 100 ms.
      Thread.sleep(100);
    }
    catch(Exception tException) {
      mLogger.debug(tException.getMessage());
    }
  }
  public void close() {
    mShell.dispose();
  }

}
