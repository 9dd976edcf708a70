/*
 * Represents a profile as a tree rooted at ROOT_NAME, with its metadata (id, file, path, short and
 * long description, readonly flag) kept as properties of the child node "details". createFromFile
 * loads a file into a new profile and records that file's name and parent directory in details.
 * save() later uses those two entries to build the target path through FAppDb.getAbsolutePath.
 * createFromProfile builds an independent copy, and the metadata accessors are synchronized on the
 * profile instance.
 */
package de.jallefen.app;

import de.jallefen.object.tree.FNode;
import de.jallefen.util.FFileUtils;

import java.io.File;
import java.util.Map;

/**
 * This class represents a single application profile e.g. to store
 * project properties separately.
 * 
 */
public class FAppProfile extends FNode {
    /**
     * Not final and shared by every instance; the constructor passes its current value to FNode,
     * so reassigning it changes the root name of profiles created afterwards.
     */
    protected static String ROOT_NAME = "profile";
    private static final String READONLY = "readonly";
    private static final String ID = "id";
    private static final String FILE = "file";
    private static final String PATH = "path";
    private static final String DESCRIPTION_SHORT = "description_short";
    private static final String DESCRIPTION_LONG = "description_long";
    
    public FAppProfile() {
        super(ROOT_NAME);
    }
    
    /**
     * Returns null when load reports failure or when any step throws. On success the details
     * entries for file and path are overwritten from pFile, so a later save() writes back to the
     * location it was loaded from.
     */
    public static FAppProfile createFromFile(File pFile) {
        FAppProfile tProfile = new FAppProfile();
        try {
            if (!tProfile.load(pFile.getPath(), true)) return null;
            tProfile.setFile(FFileUtils.parseFileName(pFile.getPath()));
            tProfile.setPath(FFileUtils.getParentPath(pFile.getPath()));
            System.out.println("create profile() : " + FFileUtils.getParentPath(pFile.getPath()) + " : "
                    + FFileUtils.parseFileName(pFile.getPath()));
            return tProfile;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Duplicates the given profile.
     * 
     * @param pProfile
     *            Profile to copy
     * @return New profile holding copies of the nodes and properties
     */
    public static FAppProfile createFromProfile(FAppProfile pProfile) {
        FAppProfile tProfile = new FAppProfile();
        // Child nodes are cloned and top-level properties are then put by key, giving a new
        // profile with the default ROOT_NAME.
        for (FNode tChild : pProfile.getAllNodes()) {
            tProfile.putNode(tChild.clone());
        }
        for (Map.Entry<String, Object> tProperty : pProfile.getAllPropertyEntries().entrySet()) {
            tProfile.putProperty(tProperty.getKey(), tProperty.getValue());
        }
        return tProfile;
    }
    
    /**
     * Saves to the stored path and file; the result is whatever FNode.save reports for that
     * location.
     */
    public boolean save() {
        return super.save(FAppDb.getAbsolutePath(getPath(), getFile()));
    }
    
    public final synchronized String getId() {
        return node("details").property(ID);
    }
    
    public final synchronized void setId(String pId) {
        node("details").putProperty(ID, pId);
    }
    
    public final synchronized String getFile() {
        return node("details").property(FILE);
    }
    
    public final synchronized void setFile(String pFile) {
        node("details").putProperty(FILE, pFile);
    }
    
    @Override
    public final synchronized String getPath() {
        return node("details").property(PATH);
    }
    
    public final synchronized void setPath(String pPath) {
        node("details").putProperty(PATH, pPath);
    }
    
    public final synchronized String getShortDescription() {
        return node("details").property(DESCRIPTION_SHORT);
    }
    
    public final synchronized void setShortDescription(String pDescription) {
        node("details").putProperty(DESCRIPTION_SHORT, pDescription);
    }
    
    public final synchronized String getLongDescription() {
        return node("details").property(DESCRIPTION_LONG);
    }
    
    public final synchronized void setLongDescription(String pDescription) {
        node("details").putProperty(DESCRIPTION_LONG, pDescription);
    }
    
    public final synchronized int getReadonly() {
        // setReadonly stores an int, but it is read back as a string and parsed; a missing or
        // non-numeric value makes the parse fail and yields 0.
        try {
            return Integer.parseInt(node("details").property(READONLY));
        } catch (Exception e) {
            return 0;
        }
    }
    
    public final synchronized void setReadonly(int pReadonly) {
        node("details").putProperty(READONLY, pReadonly);
    }
}
