package de.jallefen.plugins;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtActionManager;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.object.tree.FNode;
import de.jallefen.util.FFileUtils;

import java.util.ArrayList;
import java.util.Collections;

public class FPluginManager {
    private final FLogger mLogger = FLoggerFactory.getLogger(getClass());
    protected static FPluginManager sPluginManager;
    ArrayList<FPluginInfo>	mPlugins;
    
    private FPluginManager() {
    	mPlugins = new ArrayList<FPluginInfo>();
    }
    
    /**
     * Creates the shared instance on the first call and returns that same instance afterwards.
     */
    public static FPluginManager getManager() {
    	if (sPluginManager == null) {
    		sPluginManager = new FPluginManager();
    	}
    	return sPluginManager;
    }
    
    /**
     * The order matters. addPlugins needs the created plugins and sorted list, and plugins start
     * only after all are registered.
     */
    public void init() {
    	/*
    	 * Steps:
    	 * 1) read and initialize all plugins, clean up plugin names
    	 * 2) insert all plugins into application structure
    	 * 3) starting of the plugins
    	 */
    	
    	// step 1
    	readAndInitializePlugins();
    	
    	// step 2
    	addPlugins();
    	
    	// step 3
    	startPlugins();
    }
    
    private void readAndInitializePlugins() {
		String[] tDirs = FFileUtils.listSubDirs(FApp.App.getPath("plugins"));
		// No plugin directory means no plugins are loaded, and mPlugins stays empty.
		if (tDirs == null) {
			return;
		}
		for (String tDir : tDirs) { // scanning all plugin config files
			FPluginInfo tInfo = new FPluginInfo();
	        tInfo.configTree = new FNode(); // config tree
			String tConfigFile = tDir + "/config.xml";
			String tActionFile = tDir + "/action.xml";
			// Directories without config.xml are skipped silently. Every later failure logs and
			// drops only that plugin.
			if (!FFileUtils.fileExist(tConfigFile)) {
				continue;
			}
			
			if (!tInfo.configTree.load(tConfigFile, true)) {
				mLogger.error("loading plugin configuration {} failed.", tConfigFile);
				continue;
			}
			tInfo.name = tInfo.configTree.property("name");
			if (tInfo.name.equals("")) {
				mLogger.error("plugin {} has no name.", tConfigFile);
				continue;
			}
			// Only the exact value "1" enables a plugin. Any other value disables it.
			if (!tInfo.configTree.property("enabled").equals("1")) {
				mLogger.info("plugin {} loading was disabled.", tConfigFile);
				continue;
			}
			if ((tInfo.plugin = createPlugin(tInfo.configTree)) == null) {
				mLogger.error("creating plugin {} failed.", tConfigFile);
				continue;
			}
			if (!tInfo.plugin.init(tInfo.configTree)) {
				mLogger.error("initializing plugin {} failed.", tConfigFile);
				continue;
			}
			tInfo.configTree.putProperty("configfile", tConfigFile); // save file name in plugin data tree
				
			// load plugin actions if some exist
			if (FFileUtils.fileExist(tActionFile)) {
		        tInfo.actionTree = new FNode(); // action tree
				if (!tInfo.actionTree.load(tActionFile, true)) {
					mLogger.error("loading plugin actions {} failed.", tActionFile);
					// An action.xml that exists but fails to load drops the whole plugin, while a
					// missing one only warns.
					continue;
				}
				
			    // correct the action file name in the config
			    tInfo.configTree.putProperty("actionfile", tActionFile); // save file name in plugin data tree
			} else {
				mLogger.warn("plugin {} doesn't contain plugin actions.", tInfo.name);
				tInfo.actionTree = null; // no action tree
				
			    // correct the action file name in the config
			    tInfo.configTree.putProperty("actionfile", ""); // set explicitly an empty file name in plugin data tree
			}
				
			// plugin load order hint
			tInfo.order = 999;
			// The order falls back to 999 when load_order is empty or not numeric. For example,
			// "5" gives 5 and "abc" gives 999.
			try {
				String tOrder = tInfo.configTree.property("load_order");
				if (!tOrder.equals("")) {
					tInfo.order = Integer.parseInt(tOrder);
				}
			} catch (NumberFormatException e) {
				tInfo.order = 999;
			}
			
			// get configured plugin order from the runtime tree
			FNode tPluginNode = FApp.AppDb.getRuntime().node("plugins").getNode(tInfo.name);
			// confOrder is set only when the runtime tree has an order property, and a non-numeric
			// value becomes 0. A negative value stops addPlugins from loading actions.
			if ( tPluginNode != null && tPluginNode.containsPropertyName("order") ) {
				try {
					tInfo.confOrder = Integer.parseInt(tPluginNode.property("order"));
				} catch (NumberFormatException e) {
					tInfo.confOrder = 0;
				}
			}
			// add to master plugin list
			mPlugins.add(tInfo);
		}
		// clean up plugin structure
		cleanupPluginStructure();
    }
	
	private void cleanupPluginStructure() {
		// sort plugins by load order
		Collections.sort(mPlugins);
		
		// determine unique name if necessary
		for (FPluginInfo tInfo : mPlugins) {
			tInfo.displayName = tInfo.name;
		}
		// Every plugin whose name is shared is numbered, including the first one. Two "Log"
		// plugins become "Log (1)" and "Log (2)".
		for (FPluginInfo tInfo : mPlugins) {
			for (FPluginInfo tOther : mPlugins) {
				if (tOther != tInfo && tOther.name.equals(tInfo.name)) {
					// already taken, so rename this instance
					tInfo.displayName = null;
					break;
				}
			}
		}
		
		// bring display names in shape
		for (FPluginInfo tInfo : mPlugins) {
			int i = 1;
			// Ends once a numbered name is found that no other plugin holds, counting up from 1.
			while (tInfo.displayName == null) {
				String tTentative = tInfo.name + " (" + i + ")";
				boolean isTaken = false;
				for (FPluginInfo tOther : mPlugins) {
					if (tOther.displayName != null && tOther.displayName.equals(tTentative)) {
						// already taken, so count again
						isTaken = true;
						break;
					}
				}
				if (!isTaken) {
					tInfo.displayName = tTentative;
					break;
				}
				i++;
			}
		}
	}
	
	private void addPlugins() {
		// sort plugins by load order
		Collections.sort(mPlugins);
		
		// The runtime tree is keyed by name, not displayName, so plugins with the same name import
		// into one node.
		for (FPluginInfo tInfo : mPlugins) {
			// add the created plugin to plugin list and plugin configuration
			tInfo.configTree.putProperty("instance", tInfo.plugin);
			
			// load plugin actions unless the configured order is negative
			if (tInfo.confOrder >= 0 && tInfo.actionTree != null) {
				FSwtActionManager.getManager().loadActions(tInfo.actionTree); 
			}
				
			// append this plugin tree to plugin tree
			FApp.AppDb.getRuntime().node("plugins").node(tInfo.name).importNode(tInfo.configTree, true);
		}
	}
	
	private void startPlugins() {
		for (FPluginInfo tInfo : mPlugins) {
			// Plugins start in sorted order, and the boolean result of start is not checked.
			tInfo.plugin.start();
		}
	}
    
    protected FPlugin createPlugin(FNode pTree) {
    	Class<?> tClass = null;
    	try {
    		// Reuses a Class cached under "class". A missing or non-Class value falls back to
    		// loading by classname.
    		tClass = (Class<?>) pTree.getProperty("class");
    	} catch (Exception e) {
    		// ignore and continue
    	}
    	try {
	    	if (tClass == null) {
	    		String tClassName = pTree.property("classname");
	    		tClass = Class.forName( tClassName );
	    		// The class is cached in the tree so later calls skip Class.forName.
	    		pTree.putProperty("class", tClass);
	    	}
	    	return (tClass != null ? (FPlugin) tClass.newInstance() : null);
    	} catch (Exception e) {
    		// Any failure returns null: an unknown class, no usable no-arg constructor, or a class
    		// that is not an FPlugin.
    		return null;
    	}
    }
    
    public FPlugin getPlugin(String pName) {
    	return (FPlugin) FApp.AppDb.getRuntime().getProperty("plugins", pName, "instance"); 
    }
}
