/*
 * Base class for plugins, holding the configuration tree passed to init. Name and caption are read
 * from that tree. FPluginManager creates a subclass through its no-argument constructor, calls
 * init with the config tree and then start; subclasses supply loadView, start and stop.
 */
package de.jallefen.plugins;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.object.tree.FNode;
import de.jallefen.view.widgets.FView;

/**
 * Base class of plugins.
 * 
 */
public abstract class FPlugin implements IPlugin {
    
	private FLogger	 mLogger;
    
    private FNode 	 mTree;

    public FPlugin() {
    	mLogger = FLoggerFactory.getLogger(getClass()); 
    }

    @Override
    public boolean init(FNode pTree) {
        mTree = pTree;
        return true;
    }
    
    /**
     * Requires init to have run first; before that mTree is null and this call throws.
     */
    public String getName() {
        return mTree.property("name");
    }
    
    public FNode getNode() {
    	return mTree;
    }
    
    public String getCaption() {
        return mTree.property("caption");
    }
    
    public abstract FView loadView(FNode pNode);
    
    public final synchronized FLogger getLogger() {
        return mLogger;
    }
    
    @Override
    public abstract boolean start();
    @Override
    public abstract boolean stop();
}
