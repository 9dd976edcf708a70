/*
 * Starts the workbench desktop application and handles its startup, saving and exit. main takes
 * out the "useHomeDir" flag, then runs init, buildApp, startApp and runApp in that order; with the
 * flag, the root directory becomes ".workbench" in the user's home, filled from a bundled
 * files.zip. initConfig loads settings, offers to restore a backup left by an earlier run, and
 * loads a profile before starting a new backup. quit saves or skips the profile according to a
 * remembered or prompted choice, then removes that backup. Menu actions reach the public
 * FSwtAction methods by name, and paintShell draws a centered logo and version text on the main
 * shell.
 */
package de.jallefen.project.workbench.app;

import de.jallefen.app.swt.FSwtAction;
import de.jallefen.app.swt.FSwtActionManager;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.app.swt.FSwtToolbar;
import de.jallefen.app.swt.FSwtToolbarFactory;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.plugins.FPluginManager;
import de.jallefen.project.workbench.FOutputAppender;
import de.jallefen.project.workbench.app.profile.FProfileManager;
import de.jallefen.project.workbench.app.settings.FConfigurationManager;
import de.jallefen.project.workbench.util.FColors;
import de.jallefen.ui.swt.FMessageBox;
import de.jallefen.util.FImageRegistry;
import de.jallefen.view.FViewManager;
import de.jallefen.view.IView;
import de.jallefen.view.controls.FConnectionControlView;
import de.jallefen.view.controls.FViewControlView;
import de.jallefen.view.widgets.FBorderView;
import de.jallefen.view.widgets.FView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Shell;

/**
 * <p>
 * Main starter application of the workbench.
 * </p>
 * 
 * 
 */

public class FWorkbench
      extends FSwtApp
      implements KeyListener,
                 IWorkbench {

   // Logger for output messages
   private final FLogger            mLogger = FLoggerFactory.getLogger(this.getClass());

   /**
    * Set by main from the "useHomeDir" argument before the workbench object is created;
    * getRootDirName reads it to choose between the home directory and the superclass's root.
    */
   private static boolean           sUseHomeDir;

   /**
    * The logo image is built once by paintShell with the control background color behind it. It is
    * reused for every later paint, and being static it is shared by all instances.
    */
   private static Image             sLogoImage = null;

   /**
    * Created by the first createToolbar call and rebuilt in place on later calls, so its canvas
    * keeps the layout data set by layoutToolBar.
    */
   private FSwtToolbar              mToolbar;

   private FOutputAppender          mOutputAppender;

   // *********************************
   // * Constructor / Override
   // *********************************

   @Override
   protected String getRootDirName () {

      // If preparing the home directory fails, homeRootDirName returns null and that null is
      // returned here as the root directory name.
      if (sUseHomeDir) return homeRootDirName();
      else
         return super.getRootDirName();
   }

   @Override
   protected void createUserDirectories () throws Exception {

      // The "user_app" key given here is the same one initConfig passes to AppDb for loading
      // settings and later to the settings for saving.
      initDir(getPath("user_home"), ".workbench", "user_app");
   }

   private String homeRootDirName () {

      // The directory is created with any missing parents. The method returns null if creation
      // fails or if extracting the bundled files fails.
      File tFile = new File(System.getProperty("user.home"), ".workbench");

      if (!tFile.isDirectory() && !tFile.mkdirs()) return null;

      if (!unzipFilesToHomeRootDir(tFile)) return null;
      else
         return tFile.toString();
   }

   private boolean unzipFilesToHomeRootDir (File pDir) {

      // The resource is looked up relative to this class's package. If it is absent, nothing is
      // extracted and the method still returns true.
      InputStream tIn = FWorkbench.class.getResourceAsStream("files.zip");

      if (tIn != null) {

         ZipInputStream tZip = new ZipInputStream(tIn);

         try {
            ZipEntry tEntry;

            while ((tEntry = tZip.getNextEntry()) != null) {

               // Entry names are resolved against pDir, so an entry "prof/a.cfg" lands in
               // pDir/prof/a.cfg. Directory entries are made with mkdir, without parents, and file
               // entries create no parent directories.
               File tFile = new File(pDir, tEntry.getName());

               if (!tEntry.isDirectory()) {

                  // Entries under "prof/" are profile files. Once one exists on disk it is never
                  // overwritten, so a user's edited profiles survive later starts.
                  boolean tIsConf = (tEntry.getName().indexOf("prof/") == 0);

                  long tModTime = tEntry.getTime();
                  // A file counts as modified when the entry has no time (-1) or the file's
                  // timestamp differs. Example: entry time 5000 and file time 5000 is unmodified
                  // and skipped; file time 4000 makes it modified and it is rewritten.
                  boolean tIsMod = (tModTime == -1) || (tFile.lastModified() != tModTime);

                  // Existing profile files and unchanged files are kept
                  if ((!tFile.exists()) || (!tIsConf && tIsMod)) {

                     // The file is written only when it does not exist yet, or when it is not a
                     // profile file and counts as modified.
                     OutputStream tOut = new FileOutputStream(tFile);
                     byte[] tBuf = new byte[1024];
                     int tLen;

                     // read returns data of the current entry only and ends at the entry boundary,
                     // so this loop copies exactly one entry.
                     while ((tLen = tZip.read(tBuf)) > 0)
                        tOut.write(tBuf, 0, tLen);

                     tOut.close();

                     // Copying the entry time to the file makes the next start's comparison equal,
                     // so an unchanged bundled file is not rewritten every time.
                     if (tModTime > -1) tFile.setLastModified(tModTime);
                  }
               } else if (!tFile.isDirectory()) {

                  // Failing to create a directory aborts the extraction with false; files already
                  // extracted stay in place.
                  if (!tFile.mkdir()) return false;
               }
            }
         } catch (IOException tEx) {
            mLogger.error("Exception occured: {}", tEx);
            // Any I/O error ends the extraction, and homeRootDirName then returns null.
            return false;
         } finally {
            try {
               // Closing the ZipInputStream also closes the resource stream it wraps.
               tZip.close();
            } catch (IOException tEx2) {
               mLogger.error("Exception occured: {}", tEx2);
            }
         }
      }

      return true;
   }

   @Override
   protected void bindActions () {

      super.bindActions();

      // Each action id is bound to a method by its name as a string, so renaming one of the public
      // FSwtAction methods below also requires changing its string here.
      FSwtActionManager.getManager().addCallback("app_preferences", this, "showAppPreferences");
      FSwtActionManager.getManager().addCallback("app_viewcontrol", this, "showControl");
      FSwtActionManager.getManager().addCallback("app_viewbackpane", this, "showBackpane");
      FSwtActionManager.getManager().addCallback("app_manage_prof", this, "manageProfiles");
      FSwtActionManager.getManager().addCallback("app_save_prof", this, "saveProfile");
      FSwtActionManager.getManager().addCallback("app_save_prof_as", this, "saveProfileAs");
      FSwtActionManager.getManager().addCallback("app_load_new_profile", this, "switchProfile");
      FSwtActionManager.getManager().addCallback("app_save_prof_exit", this, "saveProfileExit");
      FSwtActionManager.getManager().addCallback("app_clearall", this, "clearAll");
      FSwtActionManager.getManager().addCallback("app_wire", this, "toggleWire");
   }

   @Override
   protected int getDecorations () {

      return 263296;
   }

   /**
    * <p>
    * Get SWT tool bar of the application.
    * </p>
    * 
    *
    */
   public FSwtToolbar getSwtToolBar () {

      // Null until createToolbar runs or setSwtToolBar is called.
      return mToolbar;
   }

   /**
    * <p>
    * Set SWT tool bar of the application.
    * </p>
    * 
    *
    */
   public void setSwtToolBar (FSwtToolbar pToolBar) {

      // A toolbar set here before createToolbar runs is rebuilt by createToolbar rather than
      // replaced.
      mToolbar = pToolBar;
   }

   @Override
   public void init (String[] pArgs) {

      super.init(pArgs);
   }

   @Override
   protected boolean initConfig () {

      if (!super.initConfig()) {
         // This block runs only when the superclass's configuration setup returns false; settings
         // are then loaded from the user_app and etc paths.
         boolean tSettingsLoaded = AppDb.load(4, App.getPath("user_app"), App.getPath("etc"));

         if (!tSettingsLoaded) {
            FMessageBox tMessageBox = new FMessageBox(
                  ((FSwtApp) App).getMonitor(),
                  new Shell(getDisplay()),
                  SWT.OK | SWT.ICON_INFORMATION);
            tMessageBox.setText("Settings initialization");
            tMessageBox
                  .setMessage("Couldn't find program settings. Use default settings instead.");
            tMessageBox.open();
         }

         // The settings are pointed at settings.cfg in user_app and saved at once, so the defaults
         // used after a failed load are written out for the next start.
         AppDb.getSettings().setFile("settings.cfg");
         AppDb.getSettings().setPath("user_app");
         AppDb.save(4);

         boolean tProfileLoaded = false;

         // quit removes the backup, so a backup found here points to an earlier run that did not
         // exit through quit. Only a YES answer restores it, and the backup is removed after that
         // restore attempt.
         if (AppDb.hasBackup(2)) {
            FMessageBox tMessageBox = new FMessageBox(
                  ((FSwtApp) App).getMonitor(),
                  new Shell(getDisplay()),
                  SWT.YES | SWT.NO | SWT.ICON_QUESTION);
            tMessageBox.setText("Recovery");
            tMessageBox.setMessage("Program didn't terminate properly. Try to restore profile?");
            int tResult = tMessageBox.open();
            switch (tResult) {
            case SWT.YES:
               tProfileLoaded = AppDb.restore(2);
               AppDb.removeBackup();
               break;
            default:
            }
         }

         if (!tProfileLoaded) {

            // If no backup was restored, the profile manager loads one; if that fails too, the
            // application quits.
            if (!FProfileManager.getInstance().loadProfile()) {
               quit();
            }
         }
      }

      // autoBackup runs whatever the superclass returned, so a backup exists for the whole session
      // until quit removes it.
      autoBackup();

      return true;
   }

   @Override
   protected void loadPlugins () {

      FPluginManager tPManager = FPluginManager.getManager();
      tPManager.init();
   }

   @Override
   protected void buildApp () {

      super.buildApp();

      getShell().pack();
      getShell().forceFocus();

      // Add KEY-Listener for main program
      getShell().addKeyListener(this);

      // The shell is maximized unless the profile's gui/mainform "max" property equals "0". A
      // missing value also maximizes, because "0".equals(null) is false.
      getShell().setMaximized(!"0".equals(AppDb.getProfile().node("gui", "mainform").property("max")));

      // Both control windows are placed from the primary monitor's bottom-right corner. Example:
      // with a 1920x1040 client area, the view control goes to (1770, 860) and the connection
      // control to (1770, 730).
      Rectangle tDesk = ((FSwtApp) App).getDisplay().getPrimaryMonitor().getClientArea();

      FViewManager tVManager = FViewManager.getManager();
      // The view manager is initialized here, before the two control views are requested from it
      // below.
      tVManager.init();

      // Show ViewControl
      FViewManager.getManager().showViewControl();
      FViewControlView tViewControl = FViewManager.getManager().getViewControl();
      tViewControl.setLocation(tDesk.width - 150, tDesk.height - 180);

      // Show ConnectionControl
      FViewManager.getManager().showConnectControl();
      FConnectionControlView tConControl = FViewManager.getManager().getConnectControl();
      tConControl.setLocation(tDesk.width - 150, tDesk.height - 310);

      // Each paint of the shell goes through paintShell, which fills the background and draws the
      // logo and version text.
      getShell().addPaintListener(new PaintListener() {

         @Override
         public void paintControl (PaintEvent e) {

            paintShell(e);
         }
      });

   }


   @Override
   protected void createShell () {

      super.createShell();

      FImageRegistry tRegistry = FImageRegistry.getInstance();
      // The icon is loaded from images/F_program_icon.png under the data path and registered as
      // "prog_icon", then fetched back from the registry.
      tRegistry.addImage("prog_icon", getPath("data") + "images/F_program_icon.png");
      Image tProgIcon = tRegistry.getImage("prog_icon");

      getShell().setImage(tProgIcon);
   }
   
   @Override
   public void updateMenuAndToolbar() {
      // Both are rebuilt, and createToolbar reuses the existing toolbar instead of creating a
      // second one.
      this.createMenu();
      this.createToolbar();
   }

   @Override
   protected void createToolbar () {

      updateSplashScreen("creating toolbar");
      FSwtToolbarFactory tFactory = FSwtToolbarFactory.getInstance();

      // A rebuild keeps the existing instance; only the first build sets the background color.
      if (mToolbar != null) tFactory.rebuildCustomToolbar("app", mToolbar);
      else {
         mToolbar = tFactory.buildCustomToolbar("app", getShell());
         mToolbar.setBackColor(FColors.CONTROL_BG);
      }

      // Border colors are applied to the toolbar canvas after every build or rebuild.
      FBorderView.setColors(mToolbar.getCanvas());

      layoutToolBar();
   }

   @Override
   protected void createWindows () {

      super.createWindows();
   }


   /**
    * <p>
    * Show the ViewControl of the program
    * </p>
    * 
    */
   public void showControl (FSwtAction pAction) {

      // The control is moved back to the same spot buildApp gave it, 150 pixels from the right and
      // 180 from the bottom of the primary monitor.
      Rectangle tDesk = ((FSwtApp) App).getDisplay().getPrimaryMonitor().getClientArea();

      // Get control and show in front
      FViewManager.getManager().showViewControl();
      FViewControlView tControl = FViewManager.getManager().getViewControl();
      tControl.setLocation(tDesk.width - 150, tDesk.height - 180);
   }

   /**
    * <p>
    * Toggle the maximized state of the main window
    * </p>
    * 
    */
   public void showBackpane (FSwtAction pAction) {

      // Toggle maximized state and save it in the profile
      getShell().setMaximized(!getShell().getMaximized());

      // update handles any paint requests still waiting, so the backpane is redrawn at once.
      getShell().update();

      // Stored as "1" or "0" under the same profile key that buildApp reads at startup.
      AppDb.getProfile().node("gui", "mainform").putProperty("max", (getShell().getMaximized() ? "1" : "0"));
   }

   /**
    * <p>
    * Call the dialog for editing the preferences of the program
    * </p>
    * 
    */
   public void showAppPreferences (FSwtAction pAction) {

      FConfigurationManager.getInstance().showDialog();
   }

   /**
    * <p>
    * Save current profile to file
    * </p>
    * 
    */
   public void saveProfile (FSwtAction pAction) {

      FProfileManager.getInstance().saveProfile();
   }

   /**
    * <p>
    * Save current profile to new File
    * </p>
    * 
    */
   public void saveProfileAs (FSwtAction pAction) {

      FProfileManager.getInstance().saveProfileAs();
   }

   /**
    * <p>
    * Save profile and exit program
    * </p>
    * 
    */
   public void saveProfileExit (FSwtAction pAction) {

      // Save profile and quit
      saveProfile(pAction);
      // quit then runs its own save-on-exit handling, which may prompt the user again.
      quit();
   }

   /**
    * <p>
    * Switch between profiles
    * </p>
    * 
    */
   public void switchProfile (FSwtAction pAction) {

      System.out.println("Empty method call. Method has to be implemented yet.");
   }

   /**
    * <p>
    * Opens the ProfileManager Dialog
    * </p>
    * 
    */
   public void manageProfiles (FSwtAction pAction) {

      FProfileManager.getInstance().manageProfiles();
   }

   /**
    * <p>
    * Calls the clear method from all interface views
    * </p>
    * 
    */
   public void clearAll (FSwtAction pAction) {

      // Every interface view the view manager returns is cleared, one after another.
      for (IView tView : FViewManager.getManager().getInterfaceViews()) {

         tView.clear();
      }
   }

   /**
    * <p>
    * Exit program
    * </p>
    * 
    */
   @Override
   public void quit () {

      // If no saveOnExit choice is stored, the user is asked and may let the choice be remembered;
      // otherwise the stored choice decides without a prompt.
      if (!AppDb.getSettings().node("profiles").containsPropertyName("saveOnExit")) {

         MessageDialogWithToggle tDialog = MessageDialogWithToggle
               .openYesNoQuestion(((FSwtApp) App).getShell(),
                                  getVersion().getName(),
                                  "Do you want to save your current profile before closing the workbench?\r\n\r\nThe program will remember your decision by selecting the checkbox.\r\nYou can change your decision later in the global settings dialog.",
                                  "  Remember my decision and don't show this dialog again.",
                                  false,
                                  null,
                                  null);

         // Codes 0, 2, 4 and 10 count as agreeing to save, and 3 and 21 as declining. Any other
         // code saves nothing and stores no choice.
         switch (tDialog.getReturnCode()) {
         case 0:
         case 2:
         case 4:
         case 10:
            if (tDialog.getToggleState()) {
               // The choice is stored only when the checkbox was ticked. Later runs read it back
               // in the else branch by comparing the property text with "true".
               AppDb.getSettings().node("profiles").putProperty("saveOnExit", Boolean.valueOf(true));
               AppDb.save(4);
            }
            // Saving happens on every agreeing answer, whether or not the choice was remembered.
            AppDb.save(2);
            break;
         case 3:
         case 21:
            if (tDialog.getToggleState()) {
               AppDb.getSettings().node("profiles").putProperty("saveOnExit", Boolean.valueOf(false));
               AppDb.save(4);
            }
            break;
         default:
            break;
         }
      } else {
         boolean tSave = AppDb.getSettings().node("profiles").property("saveOnExit").equals("true");

         System.out.println(tSave);

         if (tSave) AppDb.save(2);
      }

      // Removing the backup marks a normal exit, so the next initConfig offers no recovery.
      AppDb.removeBackup();

      // Quit the application
      super.quit();
   }

   @Override
   protected void autoBackup () {

      AppDb.backup();
   }

   @Override
   public void keyPressed (KeyEvent pEvent) {

      // F1 to F4 pressed on the main shell move keyboard focus to the view control window.
      FViewControlView tControl = FViewManager.getManager().getViewControl();

      // Get pressed KEY & set to front
      if (pEvent.keyCode == SWT.F1
            || pEvent.keyCode == SWT.F2
            || pEvent.keyCode == SWT.F3
            || pEvent.keyCode == SWT.F4) {

         tControl.getShell().forceFocus();
      }
   }

   @Override
   public void keyReleased (KeyEvent pEvent) {

   }

   /**
    * <p>
    * Toggles the visibility of all views
    * </p>
    * 
    */
   public void toggleWire (FSwtAction pAction) {

      // Each view's visibility is flipped on its own, so a view that was already hidden becomes
      // visible while the visible ones hide.
      for (FView tView : FViewManager.getManager().getViews()) {
         tView.setVisible(!tView.isVisible());
      }
   }

   /**
    * <p>
    * Layout application toolbar.
    * </p>
    * 
    *
    */
   private void layoutToolBar () {

      // A vertical row layout with zero margins puts the toolbar canvas at the top of the shell.
      RowLayout tLayout = new RowLayout(SWT.VERTICAL);
      tLayout.marginBottom = 0;
      tLayout.marginTop = 0;
      tLayout.marginRight = 0;
      tLayout.marginLeft = 0;
      tLayout.wrap = true;
      tLayout.fill = true;
      tLayout.justify = false;

      getShell().setLayout(tLayout);

      RowData tData = new RowData();
      tData.height = mToolbar.getToolBarHeight();
      // The toolbar width is taken from the primary monitor's client area, not from the shell's
      // current size.
      tData.width = SwtApp.getDisplay().getPrimaryMonitor().getClientArea().width;
      mToolbar.getCanvas().setLayoutData(tData);
   }

   protected void paintShell (PaintEvent e) {

      if (sLogoImage == null) {
         // The PNG is drawn onto a new image first filled with the control background color, so
         // its transparent parts take that color. The GC and the loaded image are disposed once
         // the copy is made.
         Image tLogoImage = new Image(getDisplay(), App.getPath("data") + "images/logo_backpane.png");

         Rectangle tIRect = tLogoImage.getBounds();
         sLogoImage = new Image(SwtApp.getDisplay(), tIRect.width, tIRect.height);

         GC tImageGC = new GC(sLogoImage);
         tImageGC.setBackground(FColors.CONTROL_BG);
         tImageGC.fillRectangle(0, 0, tIRect.width, tIRect.height);

         tImageGC.drawImage(tLogoImage, 0, 0);

         tImageGC.dispose();
         tLogoImage.dispose();
      }

      // The damaged area spans x to x2 and y to y2, and the logo is centered in the client area.
      // Example: a client area of 800x600 and a 200x100 logo give ix=300, iy=250, ix2=500,
      // iy2=350.
      int x = e.x;
      int y = e.y;
      int x2 = x + e.width;
      int y2 = y + e.height;
      Rectangle tSRect = getShell().getClientArea();
      Rectangle tIRect = sLogoImage.getBounds();
      int ix = (tSRect.width - tIRect.width) / 2;
      int iy = (tSRect.height - tIRect.height) / 2;
      int ix2 = ix + tIRect.width;
      int iy2 = iy + tIRect.height;

      e.gc.setBackground(FColors.CONTROL_BG);

      // left update area outside image
      if (x < ix) {
         // The part of the damaged area left of the logo is filled over the damaged area's full
         // height.
         e.gc.fillRectangle(x, y, ix - x, e.height);
      }

      // top, middle and bottom update area inside image
      int ox = Math.max(x, ix);
      // ox to ox2 is the horizontal overlap of the damaged area with the logo. Example: damage
      // from 250 to 450 against a logo from 300 to 500 gives 300 to 450.
      int ox2 = Math.min(x2, ix2);

      // update areas intersect horizontally with image
      if (ox < ox2) {
         int oy = Math.max(y, iy);
         int oy2 = Math.min(y2, iy2);

         // fill top update area outside image
         if (y < oy) {
            e.gc.fillRectangle(ox, y, ox2 - ox, oy - y);
         }

         // draw image in middle update area
         if (oy < oy2) {
            // The source offset ox-ix, oy-iy copies just the overlapping part of the logo at its
            // own size. For the 300-to-450 overlap above, the logo's columns 0 to 150 are drawn.
            e.gc.drawImage(sLogoImage, ox - ix, oy - iy, ox2 - ox, oy2 - oy, ox, oy, ox2 - ox, oy2 - oy);
         }

         // fill bottom update area outside image
         if (oy2 < y2) {
            e.gc.fillRectangle(ox, oy2, ox2 - ox, y2 - oy2);
         }
      }

      // right update area outside image
      if (ix2 < x2) {
         // The part right of the logo is filled over the damaged area's full height.
         e.gc.fillRectangle(ix2, y, x2 - ix2, e.height);
      }

      // fill right bottom version information update area outside image
      if (x2 > tSRect.width - 100 && y2 > tSRect.height - 46) {
         // The gray company and version lines are drawn only when the damaged area reaches into
         // the bottom-right corner, within 100 pixels of the right edge and 46 of the bottom.
         e.gc.setForeground(((FSwtApp) App).getDisplay().getSystemColor(SWT.COLOR_GRAY));

         Font tFont = new Font(((FSwtApp) App).getDisplay(), "Arial", 8, 0);
         e.gc.setFont(tFont);
         e.gc.drawText(getVersion().getCompany(), tSRect.width - 200, tSRect.height - 46, true);
         e.gc.drawText(getVersion().getName() + " Version " + getVersion().getCompleteVersion(),
                       tSRect.width - 160,
                       tSRect.height - 33,
                       true);
         // The font is created for each such paint and disposed right after drawing.
         tFont.dispose();
      }

      if (x2 > tSRect.width - 100 && y2 > tSRect.height - 20) {
         e.gc.setForeground(((FSwtApp) App).getDisplay().getSystemColor(SWT.COLOR_WHITE));

         // Style 1 makes this white line bold; it is drawn only when the damage reaches the bottom
         // 20 pixels near the right edge.
         Font tFont = new Font(
                               ((FSwtApp) App).getDisplay(),
                               "Arial",
                               8,
                               1);
         e.gc.setFont(tFont);
         e.gc.drawText("only for internal use.", tSRect.width - 120, tSRect.height - 20, true);
         tFont.dispose();
      }

   }

   @Override
   public synchronized FOutputAppender getOutputAppender () {

      // Synchronized, so the read is coordinated with any other synchronized access to this
      // instance.
      return mOutputAppender;
   }

   @Override
   public void controlMoved (ControlEvent pE) {

      super.controlMoved(pE);
   }

   @Override
   public void controlResized (ControlEvent pE) {

      super.controlResized(pE);
      // On every resize, the maximized state is recorded under the profile's "fullscreen"
      // property.
      AppDb.getProfile().node("gui", "mainform").putProperty("fullscreen", (getShell().getMaximized() ? "1" : "0"));
   }

   // *********************************
   // * static Methods
   // *********************************

   /**
    * <p>
    * Start the workbench.
    * </p>
    * 
    * @param args
    *           command line arguments
    * 
    */
   public static void main (String[] args) {

      // Each "useHomeDir" is removed and every other argument goes to init in order. Example:
      // {"useHomeDir", "-x"} passes {"-x"}.
      ArrayList<String> tUnusedArgs = new ArrayList<String>();

      // Command line arguments handling
      for (String tArg : args)

         if (tArg.equals("useHomeDir")) sUseHomeDir = true;
         else
            tUnusedArgs.add(tArg);

      // Any exception from creating, initializing, building, starting or running the application
      // is printed, and main then returns.
      try {
         // Create Application
         FWorkbench tApp = new FWorkbench();

         // Initialize application
         tApp.init(tUnusedArgs.toArray(new String[tUnusedArgs.size()]));

         // Build GUI
         tApp.buildApp();

         // Start the application
         tApp.startApp();

         // Run the event loop
         tApp.runApp();
      } catch (Exception tEx) {
         System.err.println("Unknown fatal error while command execution.");
         tEx.printStackTrace();
      }
   }
}
