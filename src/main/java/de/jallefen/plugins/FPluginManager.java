package de.jallefen.plugins;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtActionManager;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.object.tree.FNode;
import de.jallefen.util.FFileUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Lazily created singleton that discovers, registers and starts plugins.
 */
public class FPluginManager {

    protected static FPluginManager sPluginManager = null;

    private final FLogger mLogger = FLoggerFactory.getLogger(this.getClass());

    /*
     * structure to store plugin information before connected to the final
     * plugin tree
     */
    ArrayList<FPluginInfo> mPlugins = new ArrayList<FPluginInfo>();

    private FPluginManager() {
    }

    /*
     * singleton handling
     */
    public static FPluginManager getManager() {
	if (sPluginManager == null) {
	    sPluginManager = new FPluginManager();
	}
	return (sPluginManager);
    }
    /*
     * Call the methode to init the plugin manager
     */
    public void init() {
	readAndInitializePlugins();
	addPlugins();
	startPlugins();
    }

    /*
     * loading the configuration files for all plugins and create the plugins
     */
    private void readAndInitializePlugins() {
	// Each subdirectory is a candidate. It needs config.xml, a name and enabled set to exactly
	// "1".
	String[] tDirs = FFileUtils.listSubDirs(FApp.App.getPath("plugins"));
	if (tDirs != null) {
	    for (String tDir : tDirs) {
		// Info-structure for this plugin
		FPluginInfo tInfo = new FPluginInfo();

		// create config tree
		tInfo.configTree = new FNode();

		// build filnames for config tree and action tree
		String tConfigFile = tDir + "/config.xml";
		String tActionFile = tDir + "/action.xml";

		// only use plugins with existing config tree
		if (FFileUtils.fileExist(tConfigFile)) {

		    // try to load config tree
		    if (!tInfo.configTree.load(tConfigFile, true)) {
			mLogger.error("loading plugin configuration {} failed.",
				tConfigFile);
			// loading failed ==> ignore plugin
			continue;
		    }

		    // extract name from configuration tree and check if it is
		    // available
		    tInfo.name = tInfo.configTree.property("name");
		    if (tInfo.name.equals("")) {
			mLogger.error(
				"plugin {} has no name.", tConfigFile);
			// no config name ==> ignore plugin
			continue;
		    }

		    // check if the plugin was enabled to be loaded
		    if (!tInfo.configTree.property("enabled").equals("1")) {
			mLogger.info(
				"plugin {} loading was disabled.", tConfigFile);
			// loading is disabled ==> ignore plugin
			continue;
		    }

		    // try to create plugin instance
		    tInfo.plugin = createPlugin(tInfo.configTree);
		    if (tInfo.plugin == null) {
			mLogger.error("creating plugin {} failed.",
				tConfigFile);
			// creating the plugin failed ==> ignore plugin
			continue;
		    }

		    // try to init the plugin instance
		    if (!tInfo.plugin.init(tInfo.configTree)) {
			mLogger.error(
				"initializing plugin {} failed.", tConfigFile);
			// init failed ==> ignore plugin
			continue;
		    }

		    // remember the name of the configuration file
		    tInfo.configTree.putProperty("configfile", tConfigFile);

		    // if action file was found load it
		    if (FFileUtils.fileExist(tActionFile)) {
			tInfo.actionTree = new FNode();
			if (!tInfo.actionTree.load(tActionFile, true)) {
			    mLogger.error(
				    "loading plugin actions {} failed.",
				    tActionFile);
			    // reading the action file failed ==> ignore plugin
			    continue;

			}
			// remember the name of the action file
			tInfo.configTree.putProperty("actionfile", tActionFile);
		    }
		    // if no action file set the tree empty and give a warning
		    else {
			mLogger.warn(
				"plugin {} doesn't contain plugin actions.",
				tInfo.name);
			tInfo.actionTree = null;
			tInfo.configTree.putProperty("actionfile", "");
		    }

		    // extract load order from config tree
		    tInfo.order = 999;
		    try {
			String tOrder = tInfo.configTree.property("load_order");
			if (!tOrder.equals("")) {
			    tInfo.order = Integer.parseInt(tOrder);
			}
		    } catch (NumberFormatException nfe) {
			tInfo.order = 999;
		    }

		    // extract runtime load order from database
		    FNode tPluginNode = (FApp.AppDb.getRuntime().node("plugins")
			    .getNode(tInfo.name));
		    if (tPluginNode != null) {
			if (tPluginNode.containsPropertyName("order")) {
			    try {
				tInfo.confOrder = Integer.parseInt(tPluginNode
					.property("order"));
			    } catch (NumberFormatException nfe) {
				tInfo.confOrder = 0;
			    }
			}
		    }

		    // insert plugin into plugin array
		    mPlugins.add(tInfo);

		}

	    }
	}
	// cleanup plugin structure plugin structure, sort order and search for
	// duplicates
	cleanupPluginStructure();
    }

    /**
     * Internal Function
     * Sort the Plugins by order, rename duplicated Plugin names
     */
    private void cleanupPluginStructure() {
	// Uses FPluginInfo.compareTo: confOrder first, then load_order.
	Collections.sort(mPlugins);

	for (FPluginInfo tInfo : mPlugins) {
	    tInfo.displayName = tInfo.name;
	}

	// search for duplicates
	for (FPluginInfo tInfo : mPlugins) {
	    for (FPluginInfo tOther : mPlugins) {
		if (tOther == tInfo) {
		    // do not check plugins with itself
		    continue;
		}

		// check for same name
		if (tOther.name.equals(tInfo.name)) {
		    tInfo.displayName = null;
		    break;
		}
	    }
	}

	// rename duplicates
	for (FPluginInfo tInfo : mPlugins) {
	    // check for same name
	    int i = 1;
	    // Tries "name (1)", "name (2)" and so on, skipping names already in use. Two plugins named
	    // Map become "Map (1)" and "Map (2)".
	    while (tInfo.displayName == null) {
		// generate tentative name
		String tTentative = tInfo.name + " (" + i + ")";
		i++;

		// check for possible duplicates
		boolean tDuplicate = false;
		for (FPluginInfo tOther : mPlugins) {
		    if (tOther.displayName == null) {
			continue;
		    }
		    // check for same name
		    if (tOther.displayName.equals(tTentative)) {
			// is duplicate
			tDuplicate = true;
			break;
		    }
		}
		if (!tDuplicate) {
		    tInfo.displayName = tTentative;
		}
	    }
	}
    }

    private void addPlugins() {

	Collections.sort(mPlugins);

	// add the plugins to the database
	for (FPluginInfo tInfo : mPlugins) {
	    // store instance in plugin database
	    tInfo.configTree.putProperty("instance", tInfo.plugin);

	    // if plugin was enabled load its actions
	    if (tInfo.confOrder >= 0) {
		// if plugin has actions load them
		if (tInfo.actionTree != null) {
		    FSwtActionManager.getManager().loadActions(
			    tInfo.actionTree);
		}
	    }

	    // add the plugin to database
	    FApp.AppDb.getRuntime().node("plugins").node(tInfo.name)
		    .importNode(tInfo.configTree, true);
	}
    }

    private void startPlugins() {
	for (FPluginInfo tInfo : mPlugins) {
	    // The return value of start is not checked.
	    tInfo.plugin.start();
	}
    }

    /**
     * Internal Function Creates a Plugin
     *
     * @param pTree the plugin configuration
     * @return the plugin instance or null
     */
    protected FPlugin createPlugin ( FNode pTree ) {
            // The class object is cached in the "class" property after the first lookup. Otherwise
            // it is loaded from "classname". A missing class, no public no-arg constructor or a
            // wrong type all yield null.
            @SuppressWarnings("rawtypes")
            Class tClass = null;
            try {
                //if we cannot get a pointer to the class, we will create one
                tClass = (Class) pTree.getProperty ( "class" );
            } catch (Exception x) {} 
            try {
                if ( tClass == null ) {
                    String tClassName = pTree.property ( "classname" );
                    tClass = Class.forName ( tClassName );
                    pTree.putProperty ( "class", tClass );
                }
                return ( tClass != null ? (FPlugin) tClass.newInstance ( ) : null );
            } catch (Exception x) {
                return ( null );
            }
    }

    /*
     * get a plugin by Name
     */
    public FPlugin getPlugin(String pName) {
	// Reads the "instance" stored by addPlugins.
	return (FPlugin) FApp.AppDb.getRuntime().getProperty("plugins", pName,
		"instance");
    }
}
