package de.jallefen.app;

import de.jallefen.object.tree.FNode;

import java.io.File;
import java.util.Map;

/**
 * This class represents an application settings structure and provides
 * some default settings.
 * 
 */
public class FAppSettings extends FNode {
  protected static String ROOT_NAME = "settings";
  private static final String FILE = "file";
  private static final String PATH = "path";
  
  /**
   * The path holds the index name PATH_USER_APP rather than a directory, and
   * FAppDb.getAbsolutePath receives it as such.
   */
  public FAppSettings() {
    super(ROOT_NAME);
    setPath(FApp.PATH_USER_APP);
    setFile("settings.cfg");
  }
  
  /**
   * Creates a {@link FAppSettings} instance from a file containing a settings structure.
   * 
   * @param pFile File to load settings from
   * @return new instance if loading was successful. <code>null</code> else.
   */
  public static FAppSettings createFromFile(File pFile) {
    // Loading may replace the path and file set by the constructor. save() restores them before
    // writing.
    FAppSettings tSettings = new FAppSettings();
    return tSettings.load(pFile.getPath(), true) ? tSettings : null;
  }
  
  /**
   * Duplicates the given settings.
   * 
   * @param pSettings Settings to copy
   * @return New settings holding copies of the nodes and properties
   */
  public static FAppSettings createFromSettings(FAppSettings pSettings) {
    // Child nodes are cloned, while property values are put as the same objects and stay shared.
    FAppSettings tSettings = new FAppSettings();
    for (FNode tChild : pSettings.getAllNodes()) {
      tSettings.putNode(tChild.clone());
    }
    for (Map.Entry<String, Object> tProperty : pSettings.getAllPropertyEntries().entrySet()) {
      tSettings.putProperty(tProperty.getKey(), tProperty.getValue());
    }
    return tSettings;
  }
  
  /**
   * Saves the setting set to the file system.
   * 
   * @return <code>true</code> if saving succeeded
   */
  public boolean save() {
    // always save to the default location, whatever was loaded
    setPath(FApp.PATH_USER_APP);
    setFile("settings.cfg");
    return super.save(FAppDb.getAbsolutePath(getPath(), getFile()));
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
}
