package de.jallefen.project.workbench.app;

import de.jallefen.app.EAppPlatform;
import de.jallefen.app.FApp;
import de.jallefen.app.FAppProfile;
import de.jallefen.app.lock.FApplicationLock;
import de.jallefen.app.swt.FSwtAction;
import de.jallefen.app.swt.FSwtActionManager;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.app.swt.FSwtToolbarFactory;
import de.jallefen.app.version.FMavenVersion;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.plugins.FPluginManager;
import de.jallefen.project.workbench.FConnectionManager;
import de.jallefen.project.workbench.FOutputAppender;
import de.jallefen.project.workbench.app.profile.FProfileManager;
import de.jallefen.project.workbench.app.settings.FConfigurationManager;
import de.jallefen.ui.swt.FMessageBox;
import de.jallefen.util.FImageRegistry;
import de.jallefen.view.FViewManager;
import de.jallefen.view.IView;
import de.jallefen.view.controls.FConnectionControlView;
import de.jallefen.view.controls.FViewControlView;
import de.jallefen.view.widgets.FView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class FWorkbench2 extends FSwtApp implements KeyListener,IWorkbench {

  // ==========
  // Class properties
  // ==========
  /** class logger */
  private final FLogger mLogger = FLoggerFactory.getLogger(getClass());

  // use the user home directory as root directory
  private static boolean sUseHomeDir;
  private static FApplicationLock sLock;

  // ==========
  // Object properties
  // ==========

  // output appender
  private FOutputAppender mOutputAppender = new FOutputAppender();


  // application area
  private Composite mToolbarArea;
  private Composite mWorkArea;

  // status bar
  private ToolBar mStatusBar;

  // authentication item
  private ToolItem mAuthItem;

  // authentication
  public FAuth mFAuth;
  
  // synchronization
  public FSync mFSync;

  // ==========
  // Constructors
  // ==========
  /**
   * Creates new workbench application
   **/
  public FWorkbench2()
  {
    // call super method
    super();

    // init version
    FMavenVersion tVersion = new FMavenVersion("jallefen-project-workbench");
    tVersion.setName("LANTRONIX Workbench");
    setVersion(tVersion);
  }


  // ==========
  // Getter / Setter
  // ==========

  /**
   * @see de.jallefen.app.swt.FSwtApp#getRootDirName()
   */
  @Override
  protected String getRootDirName() {
    if (sUseHomeDir)
    {
      return homeRootDirName();
    }
    return super.getRootDirName();
  }


  // ==========
  // Object methods
  // ==========

  /**
   * @see de.jallefen.app.FApp#createUserDirectories()
   */
  @Override
  protected void createUserDirectories() throws Exception {
    initDir(getPath("user_home"),".workbench","user_app");
  }

  /**
   * Return the root directory name under user home path
   * @return root directory name
   */
  private String homeRootDirName()
  {
    File tFile = new File(System.getProperty("user.home"), ".workbench");
    if (!unzipFilesToHomeRootDir(tFile)) return null;
    return tFile.toString();
  }

  /**
   * Extract the bundled files into the given directory. Existing profile
   * files and unmodified files are kept.
   * @param pDir target directory
   * @return false if a directory couldn't be created or extraction failed
   */
  private boolean unzipFilesToHomeRootDir(File pDir)
  {
    File tFile;
    ZipEntry tEntry;
    InputStream tIn = FWorkbench2.class.getResourceAsStream("files.zip");

    if (tIn != null)
    {
      ZipInputStream tZip = new ZipInputStream(tIn);

      try
      {
        while ((tEntry = tZip.getNextEntry()) != null)
        {
          tFile = new File(pDir,tEntry.getName());

          if (tEntry.isDirectory())
          {
            if (!tFile.isDirectory() && !tFile.mkdirs()) return false;
          }
          else
          {
            boolean tIsConf = (tEntry.getName().indexOf("prof/") == 0);
            long tModTime = tEntry.getTime();
            boolean tIsMod = (tModTime == -1) || (tFile.lastModified() != tModTime);
            if (!tFile.exists() || (!tIsConf && tIsMod))
            {
              OutputStream tOut = new FileOutputStream(tFile);
              byte[] tBuf = new byte[1024];
              int tLen;
              while ((tLen = tZip.read(tBuf)) > 0) tOut.write(tBuf,0,tLen);
              tOut.close();

              if (tModTime > -1) tFile.setLastModified(tModTime);
            }
          }
        }
      }
      catch(IOException e)
      {
        mLogger.error("Exception occured: {}", e);
        return false;
      }
      finally
      {
        try {
          tZip.close();
        } catch (IOException e) {
          mLogger.error("Exception occured: {}", e);
        }
      }
    }

    return true;
  }

  /**
   * @see de.jallefen.app.swt.FSwtApp#bindActions()
   */
  @Override
  protected void bindActions()
  {
    super.bindActions();

    // application actions
    FSwtActionManager.getManager().addCallback("app_preferences",this,"showAppPreferences");
    FSwtActionManager.getManager().addCallback("app_viewcontrol",this,"showControl");
    FSwtActionManager.getManager().addCallback("app_viewbackpane",this,"showBackpane");
    FSwtActionManager.getManager().addCallback("app_manage_prof",this,"manageProfiles");
    FSwtActionManager.getManager().addCallback("app_save_prof",this,"saveProfile");
    FSwtActionManager.getManager().addCallback("app_save_prof_as",this,"saveProfileAs");
    FSwtActionManager.getManager().addCallback("app_load_new_profile",this,"switchProfile");
    FSwtActionManager.getManager().addCallback("app_save_prof_exit",this,"saveProfileExit");
    FSwtActionManager.getManager().addCallback("app_clearall",this,"clearAll");
    FSwtActionManager.getManager().addCallback("app_wire",this,"toggleWire");
  }


  /**
   * @see de.jallefen.app.swt.FSwtApp#getDecorations()
   */
  @Override
  protected int getDecorations() {
    return SWT.SHELL_TRIM;
  }


  /**
   * @see de.jallefen.app.FApp#init(java.lang.String[])
   */
  @Override
  public void init(final String[] pArgs)
  {
    super.init(pArgs);
  }

  /**
   * Load configuration file
   * @return initialized properties
   */
  private PropertiesConfiguration loadConfiguration()
  {
    // configuration
    PropertiesConfiguration tConfig = null;

    // load configuration
    tConfig = new PropertiesConfiguration();

    // return configuration
    return tConfig;
  }

  /**
   * @see de.jallefen.app.FApp#initConfig()
   */
  @Override
  protected boolean initConfig()
  {
    // configuration
    PropertiesConfiguration tConfig;

    // load configuration
    tConfig = loadConfiguration();

    // load swt properties
    if (!super.initConfig())
    {
      // set user setting path
      String tUserSettingPath = (
        tConfig.getString("workbench.user.profile.location")==null ?
        getPath("user_app") :
        tConfig.getString("workbench.user.profile.location")
      );

      // load
      boolean tSettingsLoaded = AppDb.load(
        4,
        tUserSettingPath,
        App.getPath("etc")
      );
      if (!tSettingsLoaded)
      {
        // information message
        FMessageBox tMessageBox = new FMessageBox(
          ((FSwtApp)App).getMonitor(),
          new Shell(getDisplay()),
          SWT.ICON_INFORMATION | SWT.OK
        );
        tMessageBox.setText("Settings initialization");
        tMessageBox.setMessage("Couldn't find program settings. " +
          "Use default settings instead.");
        tMessageBox.open();
      }

      // handle application path for database settings
      AppDb.getSettings().setFile("settings.cfg");
      AppDb.getSettings().setPath(tUserSettingPath);
      if (!AppDb.getSettings().node("appearance","encoding").
              containsPropertyName("encoding"))
      {
        AppDb.getSettings().node("appearance","encoding").
                putProperty("encoding","UTF-8");
      }
      AppDb.save(4);

      // profile loaded
      boolean tProfileLoaded = AppDb.getRuntime().node("parameters").containsPropertyName("-conf") && AppDb.getProfile() != null;

      // use backup
      if (
              AppDb.hasBackup(2) &&
              !AppDb.getSettings().property("startup","recovery","disable").
                      equals("1")
              )
      {
        // message box
        FMessageBox tMessageBox= new FMessageBox(
          ((FSwtApp)App).getMonitor(),
          new Shell(getDisplay()),
          SWT.ICON_QUESTION | SWT.YES | SWT.NO
        );
        tMessageBox.setText("Recovery");
        tMessageBox.setMessage(
          "Program didn't terminate properly. " +
          "Try to restore profile?"
        );

        // switch return code
        switch (tMessageBox.open())
        {
          case SWT.YES:
            tProfileLoaded = AppDb.restore(2);
            AppDb.removeBackup();
            break;
        }

      }

      // normal load
      if (
              !tProfileLoaded &&
              !FProfileManager.getInstance().loadProfile()
              )
      {
        quit();
      }
    }

    // backup
    autoBackup();

    // return
    return true;
  }

  /**
   * @see de.jallefen.app.FApp#loadPlugins()
   */
  @Override
  protected void loadPlugins()
  {
    // plugin manager
    FPluginManager tPManager = FPluginManager.getManager();

    // load plugins
    tPManager.init();

  }

  /**
   * @see de.jallefen.app.swt.FSwtApp#buildApp()
   */
  @Override
  protected void buildApp()
  {
    super.buildApp();

    // main monitor
    Rectangle tDesk = ((FSwtApp)App).getMonitor().getClientArea();

    // open view manager
    FViewManager tVManager = FViewManager.getManager();
    tVManager.init();

    // show view control
    FViewManager.getManager().showViewControl();
    FViewControlView tViewControl = FViewManager.getManager().getViewControl();
    tViewControl.setLocation(
            tDesk.x+tDesk.width-150,
            tDesk.y+tDesk.height-180
    );

    // show connection control
    FViewManager.getManager().showConnectControl();
    FConnectionControlView tConControl =
      FViewManager.getManager().getConnectControl();
    tConControl.setLocation(
            tDesk.x+tDesk.width-150,
            tDesk.y+tDesk.height-310
    );
  }


  /**
   * @see de.jallefen.app.swt.FSwtApp#runApp()
   */
  @Override
  protected void runApp()
  {
    // open shell and wait for events
    getShell().forceFocus();
    getShell().addKeyListener(this);

    //  start main loop
    super.runApp();
  }


  /**
   * @see de.jallefen.app.swt.FSwtApp#createShell()
   */
  @Override
  protected void createShell()
  {
    super.createShell();

    // add image to image registry
    FImageRegistry tRegistry = FImageRegistry.getInstance();
    tRegistry.addImage(
      "prog_icon",getPath("data")+"images/icons/ltrx-icon-workbench.png"
    );

    // set icon
    if (FApp.getPlatform() == EAppPlatform.WINDOWS)
    {
      Image tProgIcon = new Image(
        getDisplay(),
        getPath("data")+"images/icons/ltrx-icon-workbench.png.ico"
      );
      getShell().setImage(tProgIcon);
    }
    else
    {
      Image tProgIcon = new Image(
        getDisplay(),
        getPath("data")+"images/icons/ltrx-icon-workbench.png"
      );
      getShell().setImage(tProgIcon);
    }

    // create composite grid layout
    GridLayout tLayout = new GridLayout(2, false);
    tLayout.marginWidth = 0;
    tLayout.marginHeight = 0;

    // init toolbar area
    mToolbarArea = new Composite(getShell(), SWT.FLAT);
    mToolbarArea.setLayout(tLayout);
    mToolbarArea.setLayoutData(
      new GridData(SWT.FILL, SWT.TOP, true, false)
    );

    // create grid layout data object
    GridData tData;

    // init work area
    tData = new GridData(SWT.FILL, SWT.FILL, true, true);
    Color tLightColor = mToolbarArea.getBackground();
    Color tDarkColor = new Color(
      SwtApp.getDisplay(),
      Math.max(0, tLightColor.getRed()-0x28),
      Math.max(0, tLightColor.getGreen()-0x28),
      Math.max(0, tLightColor.getBlue()-0x28)
    );
    mWorkArea = new Composite(getShell(), SWT.BORDER);
    mWorkArea.setBackground(tDarkColor);
    mWorkArea.setLayout(tLayout);
    tData = new GridData(SWT.FILL, SWT.FILL, true, true);
    mWorkArea.setLayoutData(tData);
  }
  
  @Override
  protected void createToolbar()
  {
    // show message
    updateSplashScreen("creating toolbar");

    // application toolbar
    ToolBar tBar1 = FSwtToolbarFactory.getInstance().buildStandardToolbar(
      "app",
      mToolbarArea,
      SWT.FLAT | SWT.WRAP
    );
    tBar1.setLayoutData(
      new GridData(SWT.LEFT,SWT.TOP,true,false)
    );
    setToolBar("app",tBar1);
    
    
    // application toolbar
    ToolBar tBar2 = FSwtToolbarFactory.getInstance().buildStandardToolbar(
      "app2",
      mToolbarArea,
      SWT.FLAT | SWT.WRAP
    );
    tBar2.setLayoutData(
      new GridData(SWT.RIGHT,SWT.TOP,false,false)
    );
    
    // authentication item
    
    ToolItem mAuthItem = new ToolItem(tBar2, SWT.PUSH);
    mFAuth= new FAuth(getShell());
    mFAuth.setToolItem(mAuthItem);
    
    // sync item
    ToolItem mSyncItem = new ToolItem(tBar2, SWT.PUSH);
    mFSync= new FSync(getShell());
    mFSync.setToolItem(mSyncItem);
    
    // authentication end
    
    
    setToolBar("app2",tBar2);
    mStatusBar = tBar2;
  }
  
  public FAuth getAuth(){
    return this.mFAuth;
  }
  
  public ToolBar getStatusBar(){
    return this.mStatusBar;
  }
  
  public void addStatus(String pStatus){
    ToolItem tStatusItem = new ToolItem(this.mStatusBar, SWT.PUSH);
    tStatusItem.setText(pStatus);
    this.mStatusBar.update();
    this.mStatusBar.redraw();
    this.mStatusBar.pack();
  }
  
  

  /**
   * @see de.jallefen.app.swt.FSwtApp#createWindows()
   */
  @Override
  protected void createWindows()
  {
    super.createWindows();

  }


  // -----------
  // Action Callback methods
  // -----------

  /**
   * Show View Control
   * @param pAction Action
   */
  public void showControl(final FSwtAction pAction)
  {
    // main monitor
    Rectangle tDesk = ((FSwtApp)App).getMonitor().getClientArea();

    FViewManager.getManager().showViewControl();
    FViewControlView tControl = FViewManager.getManager().getViewControl();
    tControl.setLocation(
            tDesk.x+tDesk.width-150,
            tDesk.y+tDesk.height-180
    );
  }

  /**
   * Show/hide Backpane
   * @param pAction Action
   */
  public void showBackpane(final FSwtAction pAction)
  {
    // maximize shell
    getShell().setMaximized(!getShell().getMaximized());
    getShell().update();
  }

  /**
   * Show configuration manager dialog
   * @param pAction Action
   */
  public void showAppPreferences(final FSwtAction pAction)
  {
    FConfigurationManager.getInstance().showDialog();
  }

  /**
   * Save profile
   * @param pAction Action
   */
  public void saveProfile(final FSwtAction pAction)
  {
    FProfileManager.getInstance().saveProfile();
  }

  /**
   * Save profile as
   * @param pAction Action
   */
  public void saveProfileAs(final FSwtAction pAction)
  {
    FProfileManager.getInstance().saveProfileAs();
  }

  /**
   * Save profile and exit program
   * @param pAction Action
   */
  public void saveProfileExit(final FSwtAction pAction)
  {
    saveProfile(pAction);
    quit();
  }

  public void manageProfiles(final FSwtAction pAction)
  {
    FProfileManager.getInstance().manageProfiles();
  }

  /**
   * Toggle Connections/Views
   * @param pAction Action
   */
  public void toggleWire(final FSwtAction pAction)
  {
    // check state of the action
    if (pAction.isChecked())
    {
      // show the connection view
      FConnectionManager.getInstance().showView();

      // hide the views
      for (FView tView : FViewManager.getManager().getViews())
      {
        tView.setVisible(false);
      }

      // disable the actions
      FSwtActionManager.getManager().disableActionsExcept(pAction);
    }
    else
    {
      // hide the connection view
      FConnectionManager.getInstance().hideView();

      // show the views
      for (FView tView : FViewManager.getManager().getViews())
      {
        tView.setVisible(true);
      }

      // enable actions
      FSwtActionManager.getManager().enableActions();
    }
  }

  /**
   * Switch to other workbench profile
   * @param pAction Action
   */
  public void switchProfile(final FSwtAction pAction)
  {
    FAppProfile tProfile = FProfileManager.getInstance().chooseProfile();
    if (tProfile != null) showProfile(tProfile);
  }

  /**
   * Show the default profile instead of the current one
   */
  public static void reload()
  {
    FAppProfile tProfile = FProfileManager.getInstance().getDefaultProfile();
    if (tProfile != null) showProfile(tProfile);
  }

  /**
   * Close the views of the current profile and open those of the given one
   * @param pProfile profile to show
   */
  private static void showProfile(final FAppProfile pProfile)
  {
    FViewManager tManager = FViewManager.getManager();
    for (FView tView : new ArrayList<FView>(tManager.getViews())) tView.dispose();
    tManager.getViewControl().dispose();
    tManager.getConnectControl().dispose();
    AppDb.setProfile(pProfile);
    tManager.init();
    tManager.showViewControl();
    tManager.showConnectControl();
  }

  /**
   * Clear all views
   * @param pAction Action
   */
  public void clearAll(final FSwtAction pAction)
  {
    for (IView tView : FViewManager.getManager().getInterfaceViews())
    {
      tView.clear();
    }
  }

  /**
   * @see de.jallefen.app.FApp#quit()
   */
  @Override
  public void quit()
  {
    // message dialog
    MessageDialogWithToggle tDialog;
    boolean tSave;
    boolean tHideSaveOnExit =
            AppDb.getSettings().
            node("profiles").
            property("hideSaveOnExit").
            equals("1");

    // dialog
    if (!tHideSaveOnExit && AppDb.getProfile() != null)
    {
      // create new modal frame
      tDialog = MessageDialogWithToggle.openYesNoQuestion(
              ((FSwtApp)App).getShell(),
              App.getVersion().getName(),
              "Do you want to save your current profile " +
              "before closing the workbench? " +
              "The program will remember your decision by selecting " +
              "the checkbox. You can change your decision " +
              "later in the global settings dialog.",
              "  Remember my decision.",
              false,
              null,
              null
      );
      // save on any affirmative return code
      tSave =
              ( tDialog.getReturnCode() == 2 ||
              tDialog.getReturnCode() == 4 ||
              tDialog.getReturnCode() == 10 ||
              tDialog.getReturnCode() == 0);
      AppDb.getSettings().
            node("profiles").
                    putProperty(
                      "hideSaveOnExit",
                      (tDialog.getToggleState() ? "1" : "0")
                    );
      AppDb.getSettings().
            node("profiles").
                    putProperty(
                      "autoSaveOnExit",
                      (tSave ? "1" : "0")
                    );
      AppDb.save(4);
    }
    else
    {
      tSave = AppDb.getSettings().
                node("profiles").
                property("autoSaveOnExit").
                equals("1");
    }

    // save profile
    if (tSave) saveProfile(null);

    // remove backup
    AppDb.removeBackup();

    // application quit
    if (sLock != null) sLock.releaseApplication();
    super.quit();
  }

  /**
   * Handle automatic backup of profile
   */
  @Override
  protected void autoBackup()
  {
    // handle backup
    if (!AppDb.getSettings().
            property("startup","recovery","disable").
            equals("1"))
    {
      AppDb.backup();
    }
  }

  /**
   * @see org.eclipse.swt.events.KeyListener#keyPressed(org.eclipse.swt.events.KeyEvent)
   */
  @Override
  public void keyPressed(KeyEvent pEvent)
  {
    // view control
    FViewControlView tControl = FViewManager.getManager().getViewControl();

    // check if one of the function keys F1 to F4 is pressed
    if (
            pEvent.keyCode == SWT.F1 ||
            pEvent.keyCode == SWT.F2 ||
            pEvent.keyCode == SWT.F3 ||
            pEvent.keyCode == SWT.F4
    )
    {
      // give focus to screen control
      tControl.getShell().forceFocus();
    }
  }

  /**
   * @see org.eclipse.swt.events.KeyListener#keyReleased(org.eclipse.swt.events.KeyEvent)
   */
  @Override
  public void keyReleased(KeyEvent pEvent)
  {
  }

  // -----------
  // Accessor Getter/Setter
  // -----------

  /**
   * @see de.jallefen.project.workbench.app.IWorkbench#getToolbarArea()
   */
  public final synchronized Composite getToolbarArea() {
    return mToolbarArea;
  }

  /**
   * @see de.jallefen.project.workbench.app.IWorkbench#getWorkArea()
   */
  public final synchronized Composite getWorkArea() {
    return mWorkArea;
  }

  /**
   * @see de.jallefen.project.workbench.app.IWorkbench#updateMenuAndToolbar()
   */
  @Override
  public void updateMenuAndToolbar()
  {
  }

  /**
   * Return the output appender
   */
  @Override
  public synchronized FOutputAppender getOutputAppender() {
    return mOutputAppender;
  }

  /**
   * Main start method for the workbench
   *
   * @param args argument settings
   **/
  public static void main(final String[] args)
  {
    sLock = new FApplicationLock();
    if (sLock.lockApplication())
    {
      ArrayList<String> tUnusedArgs = new ArrayList<String>();

      // parse arguments
      for (String tArg : args)
      {
        // check argument
        if (tArg.equals("useHomeDir"))
        {
          sUseHomeDir = true;
        }
        else
        {
          tUnusedArgs.add(tArg);
        }
      }

      // try to instantiate the workbench
      try
      {
        // workbench
        FWorkbench2 tApp = new FWorkbench2();

        // initialize
        tApp.init(tUnusedArgs.toArray(new String[tUnusedArgs.size()]));

        // build the application
        tApp.buildApp();
        //Build SWT App
        tApp.startApp();
        // run SWT App
        tApp.runApp();
      }
      // catch unhandled exceptions
      catch (Exception tEx)
      {
        System.err.println("Unknown fatal error while command execution.");
        tEx.printStackTrace();
      }
    }
    else
    {
      // get logger
      FLogger tLogger = FLoggerFactory.getLogger(FWorkbench2.class);

      // show log message
      tLogger.error("application already started");
    }
  }

}
