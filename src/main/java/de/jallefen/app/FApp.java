package de.jallefen.app;

import de.jallefen.app.version.FVersion;
import de.jallefen.app.version.IVersion;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.object.tree.FNode;
import de.jallefen.util.FFileUtils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The <code>FApp</code> class implements a structure which represents a
 * program. This class provides all the basics like
 * initializing the databases, the filesystem, etc.
 */
public class FApp {
    /**
     * {@link FLogger} instance: {@link FApp} should log on its own.
     */
    private final FLogger mLogger;
    /**
     * Tree index representing the path to the roots directory.
     * 
     * @see #AppDb
     */
    public static final String PATH_ROOT = "root";
    /**
     * Tree index representing the path to the binaries directory.
     * 
     * @see #AppDb
     */
    public static final String PATH_BIN = "bin";
    /**
     * Tree index representing the path to the libraries directory.
     * 
     * @see #AppDb
     */
    public static final String PATH_LIB = "lib";
    /**
     * Tree index representing the path to the configuration directory.
     * 
     * @see #AppDb
     */
    public static final String PATH_ETC = "etc";
    /**
     * Tree index representing the path to the logfiles directory.
     * 
     * @see #AppDb
     */
    public static final String PATH_LOG = "log";
    /**
     * Tree index representing the path to the data directory.
     * 
     * @see #AppDb
     */
    public static final String PATH_DATA = "data";
    /**
     * Tree index representing the path to the temporary directory.
     * 
     * @see #AppDb
     */
    public static final String PATH_TEMP = "tmp";
    /**
     * Tree index representing the path to the directory containing plugins.
     * 
     * @see #AppDb
     */
    public static final String PATH_PLUG = "plugins";
    /**
     * Tree index representing the path to the profile directory.
     * 
     * @see #AppDb
     */
    public static final String PATH_PROF = "prof";
    /**
     * Tree index representing the path to the users home directory.
     * 
     * @see #AppDb
     */
    public static final String PATH_USER_HOME = "user_home";
    /**
     * Tree index representing the path to the user application
     * directory.
     * 
     * @see #AppDb
     */
    public static final String PATH_USER_APP = "user_app";
    /**
     * Runtime tree index under which the running application is stored.
     * 
     * @see FAppDb#getRuntime()
     */
    public static final String APP_RUNTIME = "runtime";
    /**
     * Runtime tree index for the command line parameters.
     * 
     * @see FAppDb#getRuntime()
     */
    public static final String APP_PARAMETERS = "parameters";
    /**
     * Runtime tree index for the application directories.
     * 
     * @see FAppDb#getRuntime()
     */
    public static final String APP_DIRECTORIES = "directories";
    /**
     * Database to save and access mutable application data like user
     * settings and the short names of directories.
     */
    public static final FAppDb AppDb;
    /**
     * This variable grants access from within the applications
     * libraries to their runtime instance.
     */
    public static FApp App;
    /**
     * Holds <code>true</code> if debug mode is set.
     * 
     * @see {@link #isDebug()}, {@link #setDebug(boolean)}
     */
    private boolean mDebug;
    /**
     * Holds the raw argument array exactly as it was passed to init.
     */
    private String[] mArgs;
    /**
     * Program and product version
     */
    private IVersion Version;
    
    static {
        // Created once when the class loads, before any FApp exists, so static helpers can use
        // AppDb without an instance.
        AppDb = new FAppDb();
    }
    
    public FApp() {
        mLogger = FLoggerFactory.getLogger(this.getClass());
        Version = new FVersion();
        // The static reference is overwritten on every construction, so the last FApp built is the
        // one libraries see.
        App = this;
        AppDb.getRuntime().putProperty(APP_RUNTIME, this);
        mDebug = false;
    }
    
    /**
     * The <code>init()</code> method initializes the application
     * runtime environment including the filesystem structure,
     * databases, etc.
     * 
     * @param pArg
     *            Command line parameters
     */
    public void init(String[] pArg) {
        // Order matters here. User directories need PATH_USER_HOME from initDirectories, and
        // initConfig reads the parameters parsed below. quit() calls System.exit, so a failure
        // never reaches the next step.
        mArgs = pArg;
        if (!initDirectories()) {
            mLogger.error("initialization of directories failed.");
            mLogger.error("application terminated.");
            quit();
        }
        if (!initUserDirectories()) {
            mLogger.error("initialization of directories failed.");
            mLogger.error("application terminated.");
            quit();
        }
        this.readCommandLineParameters(mArgs);
        final FNode tParams = AppDb.getRuntime().node("parameters");
        // Help is only handled after the directories already exist, so even "-h" creates them.
        if (tParams.containsPropertyName("-h") || tParams.containsPropertyName("-help")) {
            showCmdHelp();
            quit();
        }
        if (tParams.containsPropertyName("-d") || tParams.containsPropertyName("-debug")) {
            mDebug = true;
            // The dump runs after parsing, so it already includes the parameters.
            AppDb.dump();
        }
        initConfig();
    }
    
    /**
     * Requires initDirectories to have stored PATH_USER_HOME first; otherwise the parent path is
     * wrong.
     */
    protected void createUserDirectories() throws Exception {
        this.initDir(this.getPath(PATH_USER_HOME), ".jallefen-app", PATH_USER_APP);
    }
    
    protected boolean initDirectories() {
        File tDir = null;
        // Returns before any path is stored when the home directory is missing.
        if (!(tDir = new File(System.getProperty("user.home"))).isDirectory()) return false;
        String tRoot = getRootDirName();
        if (tRoot == null) return false;
        // The trailing slash is appended before conversion so stored roots end in a separator. For
        // example, "/opt/app" becomes "/opt/app/".
        tRoot = FFileUtils.convertPath(tRoot + "/");
        this.setPath(PATH_USER_HOME, FFileUtils.convertPath(tDir + "/"));
        this.setPath(PATH_ROOT, tRoot);
        // The first directory that cannot be created stops the loop. Later entries stay unset,
        // while paths stored earlier remain.
        try {
            this.initDir(tRoot, "tmp", PATH_TEMP);
            this.initDir(tRoot, "bin", PATH_BIN);
            this.initDir(tRoot, "prof", PATH_PROF);
            this.initDir(tRoot, "lib", PATH_LIB);
            this.initDir(tRoot, "data", PATH_DATA);
            this.initDir(tRoot, "etc", PATH_ETC);
            this.initDir(tRoot, "log", PATH_LOG);
            this.initDir(tRoot, "plugins", PATH_PLUG);
        } catch (Exception e) {
            return false;
        }
        return true;
    }
    
    protected boolean initUserDirectories() {
        try {
            this.createUserDirectories();
        } catch (Exception e) {
            return false;
        }
        return true;
    }
    
    protected void initDir(String pRootDir, String pSubDir, String pKey) throws Exception {
        File tDir = null;
        // An existing directory is reused. mkdir creates only one level, so it fails if the parent
        // is missing or a plain file already has that name.
        if (!(tDir = new File(pRootDir, pSubDir)).isDirectory()) {
            if (!(tDir = new File(pRootDir + "/" + pSubDir + "/")).mkdir()) {
                throw new Exception("Could not create directory " + pRootDir + "/" + pSubDir + "/");
            }
        }
        // The stored value ends with a separator, so callers append file names directly, as
        // autoBackup does with "backup.cfg".
        this.setPath(pKey, FFileUtils.convertPath(tDir + "/"));
    }
    
    protected boolean initConfig() {
        boolean tResult = false;
        FNode tNode = AppDb.getRuntime().node("parameters");
        // The value is the joined text after "-conf". A bare "-conf" stores "true", which is then
        // used as the file path.
        Object tConfigProperty = tNode.getProperty("-conf");
        if (tConfigProperty != null) {
            String tPath = tConfigProperty.toString();
            FAppProfile tProfile = FAppProfile.createFromFile(new File(tPath));
            if (tProfile != null) {
                mLogger.info("loading alternative application config {}", tPath);
                AppDb.setProfile(tProfile);
            } else {
                mLogger.error("loading alternative application config {} failed.", tPath);
                AppDb.setProfile(tProfile);
            }
        }
        return tResult;
    }
    
    protected void startApp() {
    }
    
    protected void runApp() {
        // A Timer created this way runs on a non-daemon thread and keeps the JVM alive after main
        // returns. The first backup runs after 15 s, then every 15 s.
        Timer tSaver = new Timer();
        tSaver.schedule(new TimerTask() {
            @Override
            public void run() {
                autoBackup();
            }
        }, 15000, 15000);
    }
    
    /**
     * The <code>getRootDirName()</code> method returns the path of the
     * runtime object directory dynamically.
     * 
     * @return The name of the application root directory
     */
    protected String getRootDirName() {
        // The root is the process working directory, so starting from another directory changes
        // where every subdirectory is created.
        File tDir = new File(System.getProperty("user.dir"));
        return tDir.isDirectory() ? tDir.toString() : null;
    }
    
    /**
     * Getter for the class internal {@link FLogger} instance.
     * 
     * @return the functions {@link FLogger} instance
     */
    public FLogger getLogger() {
        return mLogger;
    }
    
    /**
     * Checks if a specific path-index was set.
     * 
     * @param pPathReference
     *            Path index
     * @return <code>true</code> if a non-empty path is stored for the index
     */
    public synchronized boolean hasPath(String pPathReference) {
        // Counts an empty stored string as not set.
        return AppDb.getRuntime().node("directories").property(pPathReference).length() > 0;
    }
    
    /**
     * Returns the absolute path of a given path reference.
     * 
     * @param pPathReference
     *            Path index
     * @return Absolute path
     */
    public synchronized String getPath(String pPathReference) {
        return AppDb.getRuntime().node("directories").property(pPathReference);
    }
    
    /**
     * Sets an application path related to a path index for later access.
     * 
     * @param pPathReference
     *            Path index
     * @param pPath
     *            Absolute path
     */
    public synchronized void setPath(String pPathReference, String pPath) {
        AppDb.getRuntime().node("directories").putProperty(pPathReference, pPath);
    }
    
    /**
     * Returns the platform the application currently is running on.
     * 
     * @return Platform the application currently is running on
     */
    public final static EAppPlatform getPlatform() {
        // Matching is case-insensitive. "windows" is checked first and by substring, while "linux"
        // and "mac os x" must match the whole name.
        String tOsName = System.getProperty("os.name").toLowerCase();
        if (tOsName.length() == 0) return EAppPlatform.UNKNOWN;
        if (tOsName.contains("windows")) return EAppPlatform.WINDOWS;
        if (tOsName.equals("linux")) return EAppPlatform.LINUX;
        if (tOsName.equals("mac os x")) return EAppPlatform.OSX;
        if (tOsName.contains("unix") || tOsName.contains("bsd") || tOsName.contains("solaris")) return EAppPlatform.UNIX;
        return EAppPlatform.UNKNOWN;
    }
    
    /**
     * Synchronously terminates the application.
     */
    public void quit() {
        // Exits with status 0 even when called after a failed initialization.
        System.exit(0);
    }
    
    /**
     * Displays information about how to use the application on the command line.
     */
    protected void showCmdHelp() {
        mLogger.info("this shows the available command line parameters.");
        mLogger.info("-h or -help      : show this help screen");
        mLogger.info("-d or -debug     : switch debug mode on");
        mLogger.info("-conf [path]     : load configfile from given path");
    }
    
    /**
     * Parses command line parameters and stores them in the
     * application. This way they can be used at any time. Note, that
     * all parameters are handled as Strings.
     * 
     * @param pArg
     *            Command line parameters
     */
    private final void readCommandLineParameters(String[] pArg) {
        // Example: {"-conf", "my", "file.cfg", "-d"} stores "-conf" as "my file.cfg" and "-d" as
        // "true". Words before any flag are stored under the empty key. A repeated flag restarts
        // its value.
        String tKey = "";
        String tParam = "";
        FNode tParameters = AppDb.getRuntime().node("parameters");
        for (String tElement : pArg) {
            if (tElement.startsWith("-")) {
                tKey = tElement;
                tParam = "";
            } else {
                tParam += tElement + " ";
            }
            // This writes on every element, so a flag's value grows as each following word
            // arrives.
            tParameters.putProperty(tKey, tParam.equals("") ? "true" : tParam.trim());
        }
    }
    
    /**
     * This method is to be called on an timed event to auto save data
     * every given time interval.
     */
    protected void autoBackup() {
        mLogger.debug("performing automatic backup ...");
        // The logged path is built by plain concatenation, which relies on stored paths ending in
        // a separator.
        if (!AppDb.backup()) mLogger.error("Couldn't autosave backup to {}",
                getPath(PATH_USER_HOME) + "backup.cfg");
    }
    
    public static void main(String[] args) {
        // Only exceptions on this thread are caught. Failures in init end the process through
        // quit() instead.
        try {
            FApp tApp = new FApp();
            tApp.init(args);
            tApp.startApp();
            tApp.runApp();
        } catch (Exception tEx) {
            System.err.println("Unknown fatal error while command execution.");
            tEx.printStackTrace();
        }
    }
    
    /**
     * Retrieves debug status of the application.
     * 
     * @return <code>true</code> if debug mode is activated and
     *         <code>false</code> if it isn't.
     */
    public final synchronized boolean isDebug() {
        // Synchronized so the flag set here is also seen by other threads, such as the backup
        // timer.
        return mDebug;
    }
    
    /**
     * Use this method to switch debug mode on or off.
     * 
     * @param pDebug
     *            <code>true</code> to switch on debug and
     *            <code>false</code> to switch it off.
     */
    public final synchronized void setDebug(boolean pDebug) {
        this.mDebug = pDebug;
    }
    
    /**
     * @return Version number representative for the application or product.
     */
    public final IVersion getVersion() {
        return Version;
    }
    
    /**
     * @param pVersion Version number representative for the application or product.
     */
    public final void setVersion(IVersion pVersion) {
        Version = pVersion;
    }
}
