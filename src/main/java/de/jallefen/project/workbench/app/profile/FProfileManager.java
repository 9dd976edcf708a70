package de.jallefen.project.workbench.app.profile;

import de.jallefen.app.FApp;
import de.jallefen.app.FAppDb;
import de.jallefen.app.FAppProfile;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.framework.FProfileManagerSettingsPane;
import de.jallefen.project.workbench.app.settings.FConfigurationManager;
import de.jallefen.util.FFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Finds, loads and saves the workbench profiles.
 * <p>
 * A profile is an XML file holding the layout of the workbench (views, their links, window
 * state) and its <code>details</code> (id, file, path, descriptions, readonly). The shipped
 * profiles are the <code>*.xml</code> files in the <code>prof</code> directory; the user's own are
 * kept in the user application directory (path key <code>user_app</code>), or in the directory
 * that the profile manager pane stored as <code>workbench.user.profile.location</code> in
 * <code>etc/profiles.properties</code>.
 * <p>
 * What the manager remembers is kept in the settings node <code>profiles</code>:
 * <code>autoload</code> (1: don't ask for a profile at start), <code>useLastActive</code> (1: start
 * with the profile used last), <code>defaultId</code>/<code>defaultFile</code> and
 * <code>lastActiveId</code>/<code>lastActiveFile</code>.
 */
public class FProfileManager
{
  private static final String SETTINGS_NODE = "profiles";
  private static final String AUTOLOAD = "autoload";
  private static final String USE_LAST_ACTIVE = "useLastActive";
  private static final String DEFAULT_ID = "defaultId";
  private static final String DEFAULT_FILE = "defaultFile";
  private static final String LAST_ACTIVE_ID = "lastActiveId";
  private static final String LAST_ACTIVE_FILE = "lastActiveFile";
  private static final String LOCATION_FILE = "profiles.properties";
  private static final String LOCATION_KEY = "workbench.user.profile.location";

  private static FProfileManager sInstance;

  private final FLogger mLogger = FLoggerFactory.getLogger(getClass());

  /**
   * Gets the single instance.
   * 
   * @return the profile manager.
   */
  public static synchronized FProfileManager getInstance()
  {
    if (sInstance == null)
    {
      sInstance = new FProfileManager();
    }
    return sInstance;
  }

  private FProfileManager()
  {
  }

  // ==========
  // Profiles
  // ==========

  /**
   * Reads all profiles: the shipped ones first, then the user's, each sorted by file name.
   * Every call reads the files again. A profile without id or short description gets its file
   * name for it.
   * 
   * @return the profiles found, never <code>null</code>.
   */
  public List<FAppProfile> getProfiles()
  {
    List<FAppProfile> tProfiles = new ArrayList<FAppProfile>();
    for (String tDir : getProfileDirs())
    {
      File[] tFiles = new File(tDir).listFiles();
      if (tFiles == null) continue;
      Arrays.sort(tFiles);
      for (File tFile : tFiles)
      {
        if (!tFile.isFile() || !tFile.getName().toLowerCase().endsWith(".xml")) continue;
        FAppProfile tProfile = FAppProfile.createFromFile(tFile);
        if (tProfile == null || (tProfile.getNode("details") == null && tProfile.getNode("gui") == null))
        {
          mLogger.warn("{} is no profile, skipped", tFile);
          continue;
        }
        String tName = tFile.getName().substring(0, tFile.getName().length() - 4);
        if (tProfile.getId().length() == 0) tProfile.setId(tName);
        if (tProfile.getShortDescription().length() == 0) tProfile.setShortDescription(tName);
        tProfiles.add(tProfile);
      }
    }
    return tProfiles;
  }

  /**
   * Gets the default profile, the one offered first at start.
   * 
   * @return the default profile, <code>null</code> if none was set or it is gone.
   */
  public FAppProfile getDefaultProfile()
  {
    return findProfile(getSettingsNode().property(DEFAULT_ID), getSettingsNode().property(DEFAULT_FILE));
  }

  /**
   * Makes a profile the default one. The settings are not saved.
   * 
   * @param pProfile the profile, <code>null</code> for none.
   */
  public void setDefaultProfile(FAppProfile pProfile)
  {
    remember(pProfile, DEFAULT_ID, DEFAULT_FILE);
  }

  /**
   * @return <code>true</code> if the profile is chosen at start without asking.
   */
  public boolean useAutoload()
  {
    return getSettingsNode().property(AUTOLOAD).equals("1");
  }

  /**
   * Sets whether the profile is chosen at start without asking. The settings are not saved.
   * 
   * @param pAutoload <code>true</code> not to ask.
   */
  public void useAutoload(boolean pAutoload)
  {
    getSettingsNode().putProperty(AUTOLOAD, pAutoload ? "1" : "0");
  }

  /**
   * @return <code>true</code> if the workbench starts with the profile used last instead of the
   *         default one.
   */
  public boolean useLastActive()
  {
    return getSettingsNode().property(USE_LAST_ACTIVE).equals("1");
  }

  /**
   * Sets whether the workbench starts with the profile used last. The settings are not saved.
   * 
   * @param pLastActive <code>true</code> for the profile used last, <code>false</code> for the
   *          default one.
   */
  public void useLastActive(boolean pLastActive)
  {
    getSettingsNode().putProperty(USE_LAST_ACTIVE, pLastActive ? "1" : "0");
  }

  // ==========
  // Jobs
  // ==========

  /**
   * Loads the start profile into <code>FApp.AppDb</code>. With autoload on, the last active
   * profile (if so set) or the default one is taken without asking, or else the first one;
   * otherwise the user picks one. If there is no profile file at all, an empty profile is used.
   * 
   * @return <code>true</code> if a profile was loaded (then <code>FApp.AppDb.getProfile()</code>
   *         is not <code>null</code>), <code>false</code> if the user cancelled.
   */
  public boolean loadProfile()
  {
    List<FAppProfile> tProfiles = getProfiles();
    FAppProfile tProfile;

    if (tProfiles.isEmpty())
    {
      mLogger.warn("no profile found in {}, starting with an empty profile", getProfileDirs());
      tProfile = createEmptyProfile();
    }
    else
    {
      FAppProfile tPreferred = getPreferredProfile(tProfiles);
      if (!tProfiles.contains(tPreferred))
      {
        tProfiles.add(0, tPreferred);
      }
      if (useAutoload())
      {
        tProfile = tPreferred;
      }
      else
      {
        tProfile = chooseProfile(tProfiles, tPreferred);
        if (tProfile == null)
        {
          mLogger.info("no profile chosen");
          return false;
        }
      }
    }

    FApp.AppDb.setProfile(tProfile);
    remember(tProfile, LAST_ACTIVE_ID, LAST_ACTIVE_FILE);
    FApp.AppDb.save(FAppDb.SETTINGS);
    mLogger.info("profile {} loaded from {}", tProfile.getShortDescription(),
        FAppDb.getAbsolutePath(tProfile.getPath(), tProfile.getFile()));
    return true;
  }

  /**
   * Lets the user pick one of the profiles, e.g. to switch to it.
   * 
   * @return the chosen profile, <code>null</code> if there is none or the user cancelled.
   */
  public FAppProfile chooseProfile()
  {
    List<FAppProfile> tProfiles = getProfiles();
    return tProfiles.isEmpty() ? null : chooseProfile(tProfiles, getPreferredProfile(tProfiles));
  }

  /**
   * Saves the active profile to its file. A readonly profile (or one without a file) is saved
   * through {@link #saveProfileAs()}.
   */
  public void saveProfile()
  {
    FAppProfile tProfile = FApp.AppDb.getProfile();
    if (tProfile == null)
    {
      mLogger.warn("there is no profile to save");
      return;
    }
    if (tProfile.getReadonly() > 0 || tProfile.getFile().length() == 0)
    {
      saveProfileAs();
      return;
    }
    if (FApp.AppDb.save(FAppDb.PROFILE))
    {
      remember(tProfile, LAST_ACTIVE_ID, LAST_ACTIVE_FILE);
      FApp.AppDb.save(FAppDb.SETTINGS);
    }
  }

  /**
   * Asks for a profile to save the current configuration as ({@link FProfileSaveDialog}): an
   * existing user profile, which is overwritten, or a new one in the user's profile directory.
   * The active profile takes the details of the chosen one and is saved.
   */
  public void saveProfileAs()
  {
    FAppProfile tProfile = FApp.AppDb.getProfile();
    if (tProfile == null)
    {
      mLogger.warn("there is no profile to save");
      return;
    }
    FProfileSaveDialog tDialog = new FProfileSaveDialog(getParentShell());
    if (tDialog.open() != Window.OK) return;

    FAppProfile tTarget = tDialog.getProfile();
    String tPath = tTarget.getPath();
    if (tPath.length() == 0 || tPath.equals(FApp.PATH_USER_APP))
    {
      tPath = getUserProfileDir();
    }
    String tShort = tTarget.getShortDescription().trim();

    // change the active profile in place: the views keep references to its nodes
    tProfile.setId(tTarget.getId());
    tProfile.setPath(tPath);
    tProfile.setFile(tTarget.getFile());
    tProfile.setShortDescription(tShort.length() > 0 ? tShort : "Profile " + tTarget.getId());
    tProfile.setLongDescription(tTarget.getLongDescription());
    tProfile.setReadonly(0);

    if (FApp.AppDb.save(FAppDb.PROFILE))
    {
      mLogger.info("profile saved as {}", FAppDb.getAbsolutePath(tProfile.getPath(), tProfile.getFile()));
      remember(tProfile, LAST_ACTIVE_ID, LAST_ACTIVE_FILE);
      FApp.AppDb.save(FAppDb.SETTINGS);
    }
  }

  /**
   * Opens the settings dialog on the profile manager pane.
   */
  public void manageProfiles()
  {
    FConfigurationManager.getInstance().showDialog(FProfileManagerSettingsPane.class.getName());
  }

  // ==========
  // Helpers
  // ==========

  private FNode getSettingsNode()
  {
    return FApp.AppDb.getSettings().node(SETTINGS_NODE);
  }

  /**
   * Stores id and file of a profile in two settings properties.
   */
  private void remember(FAppProfile pProfile, String pIdKey, String pFileKey)
  {
    FNode tNode = getSettingsNode();
    if (pProfile == null)
    {
      tNode.removeProperty(pIdKey);
      tNode.removeProperty(pFileKey);
      return;
    }
    tNode.putProperty(pIdKey, pProfile.getId());
    tNode.putProperty(pFileKey, pProfile.getFile().length() == 0 ? ""
        : FAppDb.getAbsolutePath(pProfile.getPath(), pProfile.getFile()));
  }

  /**
   * Finds a profile by its file, else by its id. A file outside the profile directories is
   * read directly.
   */
  private FAppProfile findProfile(String pId, String pFile)
  {
    if (pId.length() == 0 && pFile.length() == 0) return null;
    FAppProfile tProfile = findIn(getProfiles(), pId, pFile);
    if (tProfile == null && pFile.length() > 0 && new File(pFile).isFile())
    {
      tProfile = FAppProfile.createFromFile(new File(pFile));
    }
    return tProfile;
  }

  private boolean sameFile(String pFile1, String pFile2)
  {
    try
    {
      return new File(pFile1).getCanonicalFile().equals(new File(pFile2).getCanonicalFile());
    }
    catch (Exception e)
    {
      return pFile1.equals(pFile2);
    }
  }

  /**
   * The profile to offer first: the last active one if so set, else the default one, else the
   * first of the list.
   */
  private FAppProfile getPreferredProfile(List<FAppProfile> pProfiles)
  {
    FNode tNode = getSettingsNode();
    FAppProfile tProfile = null;
    if (useLastActive())
    {
      tProfile = findIn(pProfiles, tNode.property(LAST_ACTIVE_ID), tNode.property(LAST_ACTIVE_FILE));
    }
    if (tProfile == null)
    {
      // the default may also lie outside the profile directories (e.g. a shipped template)
      FAppProfile tDefault = getDefaultProfile();
      if (tDefault != null)
      {
        FAppProfile tListed = findIn(pProfiles, tDefault.getId(),
            FAppDb.getAbsolutePath(tDefault.getPath(), tDefault.getFile()));
        tProfile = (tListed != null) ? tListed : tDefault;
      }
    }
    return (tProfile != null) ? tProfile : pProfiles.get(0);
  }

  private FAppProfile findIn(List<FAppProfile> pProfiles, String pId, String pFile)
  {
    if (pFile.length() > 0)
    {
      for (FAppProfile tProfile : pProfiles)
      {
        if (sameFile(pFile, FAppDb.getAbsolutePath(tProfile.getPath(), tProfile.getFile()))) return tProfile;
      }
    }
    if (pId.length() > 0)
    {
      for (FAppProfile tProfile : pProfiles)
      {
        if (pId.equals(tProfile.getId())) return tProfile;
      }
    }
    return null;
  }

  /**
   * A profile for a workbench without profile files: nothing but its details; the main window
   * maximized.
   */
  private FAppProfile createEmptyProfile()
  {
    FAppProfile tProfile = new FAppProfile();
    tProfile.setId("default");
    tProfile.setPath(getUserProfileDir());
    tProfile.setFile("default.xml");
    tProfile.setShortDescription("Default");
    tProfile.setLongDescription("");
    tProfile.setReadonly(0);
    tProfile.node("gui", "mainform").putProperty("fullscreen", "1");
    return tProfile;
  }

  /**
   * The directories searched for profiles: <code>prof</code>, <code>user_app</code> and the
   * user's chosen location, each once.
   */
  private List<String> getProfileDirs()
  {
    Set<String> tDirs = new LinkedHashSet<String>();
    for (String tDir : new String[] { FApp.PATH_PROF, FApp.PATH_USER_APP, getUserProfileDir() })
    {
      String tPath = FAppDb.getAbsolutePath(tDir, "");
      try
      {
        tPath = FFileUtils.convertPath(new File(tPath).getCanonicalPath() + "/");
      }
      catch (Exception e)
      {
        // keep it as it is
      }
      if (new File(tPath).isDirectory()) tDirs.add(tPath);
    }
    return new ArrayList<String>(tDirs);
  }

  /**
   * The directory for new user profiles: the location stored by the profile manager pane if it
   * is a directory, else the path key <code>user_app</code>.
   */
  private String getUserProfileDir()
  {
    File tFile = new File(FAppDb.getAbsolutePath(FApp.PATH_ETC, LOCATION_FILE));
    if (tFile.isFile())
    {
      Properties tProperties = new Properties();
      try (InputStream tIn = new FileInputStream(tFile))
      {
        tProperties.load(tIn);
        String tLocation = tProperties.getProperty(LOCATION_KEY, "").trim();
        if (tLocation.length() > 0 && new File(tLocation).isDirectory())
        {
          return FFileUtils.convertPath(tLocation + "/");
        }
      }
      catch (Exception e)
      {
        mLogger.warn("reading {} failed: {}", tFile, e.toString());
      }
    }
    return FApp.PATH_USER_APP;
  }

  private Shell getParentShell()
  {
    Shell tShell = (FSwtApp.SwtApp != null) ? FSwtApp.SwtApp.getShell() : null;
    return (tShell != null && !tShell.isDisposed()) ? tShell : null;
  }

  /**
   * Lets the user pick the start profile in a small modal window.
   * 
   * @return the chosen profile, <code>null</code> if the user cancelled.
   */
  private FAppProfile chooseProfile(final List<FAppProfile> pProfiles, FAppProfile pPreferred)
  {
    final Display tDisplay = Display.getDefault();
    final FAppProfile[] tChosen = new FAppProfile[1];
    final boolean[] tAutoloadState = new boolean[1];
    Shell tParent = getParentShell();
    final Shell tShell = (tParent != null)
        ? new Shell(tParent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL)
        : new Shell(tDisplay, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
    tShell.setText(FApp.App != null ? FApp.App.getVersion().getName() : "Profiles");
    tShell.setLayout(new GridLayout(2, true));

    Label tLabel = new Label(tShell, SWT.NONE);
    tLabel.setText("Choose the profile to start with:");
    tLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

    final org.eclipse.swt.widgets.List tList = new org.eclipse.swt.widgets.List(tShell,
        SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
    GridData tData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
    tData.widthHint = 360;
    tData.heightHint = 160;
    tList.setLayoutData(tData);
    for (FAppProfile tProfile : pProfiles)
    {
      tList.add(tProfile.getShortDescription() + (tProfile.getReadonly() > 0 ? "  (readonly)" : ""));
    }

    final Label tDescription = new Label(tShell, SWT.WRAP);
    tData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
    tData.widthHint = 360;
    tData.heightHint = 50;
    tDescription.setLayoutData(tData);

    final Button tAutoload = new Button(tShell, SWT.CHECK);
    tAutoload.setText("Don't ask again at start-up");
    tAutoload.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

    Button tOk = new Button(tShell, SWT.PUSH);
    tOk.setText("OK");
    tOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    Button tCancel = new Button(tShell, SWT.PUSH);
    tCancel.setText("Cancel");
    tCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    tShell.setDefaultButton(tOk);

    Listener tListener = new Listener()
    {
      public void handleEvent(Event pEvent)
      {
        int tIndex = tList.getSelectionIndex();
        if (pEvent.widget == tList && pEvent.type == SWT.Selection)
        {
          tDescription.setText(tIndex >= 0 ? pProfiles.get(tIndex).getLongDescription() : "");
          return;
        }
        if (pEvent.widget != tCancel)
        {
          if (tIndex < 0) return;
          tChosen[0] = pProfiles.get(tIndex);
          tAutoloadState[0] = tAutoload.getSelection();
        }
        tShell.dispose();
      }
    };
    tList.addListener(SWT.Selection, tListener);
    tList.addListener(SWT.DefaultSelection, tListener);
    tOk.addListener(SWT.Selection, tListener);
    tCancel.addListener(SWT.Selection, tListener);

    int tPreferred = Math.max(0, pProfiles.indexOf(pPreferred));
    tList.select(tPreferred);
    tDescription.setText(pProfiles.get(tPreferred).getLongDescription());

    tShell.pack();
    Rectangle tArea = (FSwtApp.SwtApp != null && FSwtApp.SwtApp.getMonitor() != null)
        ? FSwtApp.SwtApp.getMonitor().getClientArea() : tDisplay.getPrimaryMonitor().getClientArea();
    Point tSize = tShell.getSize();
    tShell.setLocation(tArea.x + (tArea.width - tSize.x) / 2, tArea.y + (tArea.height - tSize.y) / 2);
    tShell.open();
    tList.setFocus();

    while (!tShell.isDisposed())
    {
      if (!tDisplay.readAndDispatch()) tDisplay.sleep();
    }

    // closing the window is a cancel; remember "don't ask" only with a profile chosen
    if (tChosen[0] != null && tAutoloadState[0])
    {
      useAutoload(true);
    }
    return tChosen[0];
  }
}
