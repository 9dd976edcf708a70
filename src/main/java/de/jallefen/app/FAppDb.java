package de.jallefen.app;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.object.tree.FNode;
import de.jallefen.util.FFileUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

/**
 * The application database: the runtime tree (directories, command line parameters, plugins and
 * other objects of the running program, never saved), the program settings and the active
 * profile.
 * <p>
 * The parts are addressed by codes that can be or-ed: {@link #RUNTIME} (1), {@link #PROFILE} (2)
 * and {@link #SETTINGS} (4). Settings are kept in <code>settings.cfg</code> of the user
 * application directory, with a default shipped in the <code>etc</code> directory. The profile is
 * kept in the file its <code>details</code> name (see {@link FAppProfile}). While the program runs,
 * the profile is backed up now and then to <code>backup.cfg</code> in the user's home directory,
 * so that it can be restored after a crash; a normal end removes the backup.
 */
public class FAppDb {
    /**
     * Code of the runtime tree.
     */
    public static final int RUNTIME = 1;
    /**
     * Code of the profile.
     */
    public static final int PROFILE = 2;
    /**
     * Code of the settings.
     */
    public static final int SETTINGS = 4;
    /**
     * Name of the backup file, in the directory of path key {@link FApp#PATH_USER_HOME}.
     */
    public static final String BACKUP_FILE = "backup.cfg";
    
    private final FLogger mLogger = FLoggerFactory.getLogger(getClass());
    private final FNode mRuntime;
    private FAppSettings mSettings;
    private FAppProfile mProfile;
    
    /**
     * Creates an empty database: an empty runtime tree, default settings and no profile.
     */
    public FAppDb() {
        mRuntime = new FNode(FApp.APP_RUNTIME);
        mSettings = new FAppSettings();
        mProfile = null;
    }
    
    /**
     * @return the runtime tree of the running application; it is never saved
     */
    public FNode getRuntime() {
        return mRuntime;
    }
    
    /**
     * @return the program settings, never <code>null</code>
     */
    public synchronized FAppSettings getSettings() {
        return mSettings;
    }
    
    /**
     * @return the active profile, <code>null</code> if none was loaded yet
     */
    public synchronized FAppProfile getProfile() {
        return mProfile;
    }
    
    /**
     * Makes a profile the active one.
     * 
     * @param pProfile
     *            the profile, or <code>null</code> for none
     */
    public synchronized void setProfile(FAppProfile pProfile) {
        mProfile = pProfile;
    }
    
    /**
     * Loads parts of the database from the file system. For {@link #SETTINGS} the user's copy
     * <code>settings.cfg</code> in <code>pUserDir</code> is read, or, if there is none, the
     * default in <code>pEtcDir</code>. When neither can be read the settings are left empty.
     * 
     * @param pWhat
     *            codes of the parts to load; only {@link #SETTINGS} can be loaded
     * @param pUserDir
     *            directory or path key of the user's files
     * @param pEtcDir
     *            directory or path key of the shipped configuration
     * @return <code>true</code> if every part asked for was read from a file
     */
    public synchronized boolean load(int pWhat, String pUserDir, String pEtcDir) {
        boolean tResult = true;
        if ((pWhat & SETTINGS) != 0) {
            FAppSettings tSettings = new FAppSettings();
            String tFile = tSettings.getFile();
            boolean tLoaded = false;
            for (String tDir : new String[] { pUserDir, pEtcDir }) {
                if (tDir == null || tDir.length() == 0) continue;
                String tPath = getAbsolutePath(tDir, tFile);
                if (new File(tPath).isFile() && tSettings.load(tPath, true)) {
                    mLogger.info("settings loaded from {}", tPath);
                    tLoaded = true;
                    break;
                }
            }
            mSettings = tSettings;
            tResult = tLoaded;
        }
        if ((pWhat & ~SETTINGS) != 0) {
            mLogger.warn("loading database part {} is not supported", pWhat & ~SETTINGS);
            tResult = false;
        }
        return tResult;
    }
    
    /**
     * Saves parts of the database, each to its own file: the settings through
     * {@link FAppSettings#save()}, the profile through {@link FAppProfile#save()}.
     * 
     * @param pWhat
     *            codes of the parts to save ({@link #SETTINGS}, {@link #PROFILE})
     * @return <code>true</code> if every part asked for was saved
     */
    public boolean save(int pWhat) {
        boolean tResult = true;
        if ((pWhat & SETTINGS) != 0) {
            FAppSettings tSettings = getSettings();
            if (!tSettings.save()) {
                mLogger.error("saving settings to {} failed", getAbsolutePath(tSettings.getPath(), tSettings.getFile()));
                tResult = false;
            }
        }
        if ((pWhat & PROFILE) != 0) {
            FAppProfile tProfile = getProfile();
            if (tProfile == null) {
                mLogger.warn("there is no profile to save");
                tResult = false;
            } else if (!tProfile.save()) {
                mLogger.error("saving profile to {} failed", getAbsolutePath(tProfile.getPath(), tProfile.getFile()));
                tResult = false;
            }
        }
        return tResult;
    }
    
    /**
     * Writes the active profile to the backup file (see {@link #BACKUP_FILE}). The file is written
     * next to it first and then moved in place, so a crash while writing leaves the last backup.
     * 
     * @return <code>true</code> if the backup was written
     */
    public synchronized boolean backup() {
        if (mProfile == null) return false;
        File tBackup = new File(getBackupPath());
        File tTemp = new File(tBackup.getPath() + ".tmp");
        if (!mProfile.save(tTemp.getPath())) return false;
        try {
            Files.move(tTemp.toPath(), tBackup.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            try {
                Files.move(tTemp.toPath(), tBackup.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e2) {
                mLogger.error("writing backup {} failed: {}", tBackup, e2.toString());
                return false;
            }
        }
        return true;
    }
    
    /**
     * Tells whether a backup of the given parts exists.
     * 
     * @param pWhat
     *            codes of the parts; only the {@link #PROFILE} is backed up
     * @return <code>true</code> if there is a backup holding them
     */
    public synchronized boolean hasBackup(int pWhat) {
        return pWhat != 0 && (pWhat & ~PROFILE) == 0 && new File(getBackupPath()).isFile();
    }
    
    /**
     * Restores parts of the database from the backup. The restored profile keeps the file name
     * and path of the profile it was backed up from, so saving it writes that profile.
     * 
     * @param pWhat
     *            codes of the parts; only the {@link #PROFILE} can be restored
     * @return <code>true</code> if the parts were restored
     */
    public synchronized boolean restore(int pWhat) {
        if (!hasBackup(pWhat)) return false;
        FAppProfile tProfile = new FAppProfile();
        if (!tProfile.load(getBackupPath(), true)) {
            mLogger.error("restoring the profile from {} failed", getBackupPath());
            return false;
        }
        mProfile = tProfile;
        mLogger.info("profile {} restored from {}", tProfile.getShortDescription(), getBackupPath());
        return true;
    }
    
    /**
     * Deletes the backup file, if there is one.
     */
    public synchronized void removeBackup() {
        File tBackup = new File(getBackupPath());
        if (tBackup.exists() && !tBackup.delete()) {
            mLogger.warn("removing backup {} failed", tBackup);
        }
    }
    
    /**
     * Writes the runtime tree, the settings and the profile to the log (debug help).
     */
    public void dump() {
        StringBuilder tText = new StringBuilder("application database:\n");
        dump(tText, getRuntime(), "");
        dump(tText, getSettings(), "");
        FAppProfile tProfile = getProfile();
        if (tProfile != null) {
            dump(tText, tProfile, "");
        } else {
            tText.append("(no profile)\n");
        }
        mLogger.info("{}", tText);
    }
    
    private static void dump(StringBuilder pText, FNode pNode, String pIndent) {
        pText.append(pIndent).append('[').append(pNode.getName()).append("]\n");
        for (Map.Entry<String, Object> tEntry : pNode.getAllPropertyEntries().entrySet()) {
            pText.append(pIndent).append("  ").append(tEntry.getKey()).append(" = ").append(tEntry.getValue())
                    .append('\n');
        }
        for (FNode tChild : pNode.getAllNodes()) {
            dump(pText, tChild, pIndent + "  ");
        }
    }
    
    /**
     * Builds the absolute path of a file. The directory may be given as a path key of the
     * application (e.g. <code>user_app</code>, <code>etc</code>, <code>prof</code>, see
     * {@link FApp#getPath(String)}) or as a directory.
     * 
     * @param pPathKeyOrDir
     *            path key or directory; empty for a file given with its path
     * @param pFile
     *            file name
     * @return the path of the file
     */
    public static String getAbsolutePath(String pPathKeyOrDir, String pFile) {
        String tFile = pFile == null ? "" : pFile;
        if (pPathKeyOrDir == null || pPathKeyOrDir.length() == 0) return FFileUtils.convertPath(tFile);
        String tDir = pPathKeyOrDir;
        FApp tApp = FApp.App;
        if (tApp != null && tApp.hasPath(pPathKeyOrDir)) {
            tDir = tApp.getPath(pPathKeyOrDir);
        }
        return FFileUtils.convertPath(tDir + "/" + tFile);
    }
    
    private static String getBackupPath() {
        FApp tApp = FApp.App;
        if (tApp != null && tApp.hasPath(FApp.PATH_USER_HOME)) return getAbsolutePath(FApp.PATH_USER_HOME, BACKUP_FILE);
        return getAbsolutePath(System.getProperty("user.home"), BACKUP_FILE);
    }
}
