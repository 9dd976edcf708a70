package de.jallefen.plugins;

import de.jallefen.com.FLink;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.object.tree.FNode;
import de.jallefen.view.widgets.FView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base controller of views.
 *
 */
public class FControl implements IControl {

    /** shared reference to the logger object */
    public FLogger mLogger;
    
    /** plugin reference */
    private final FPlugin mPlugin;
    
    /** configuration reference */
    private FNode mNode;
    
    /** downlink list */
    private final List<FLink> mDownlinks;
    
    /** uplink list */
    private final List<FLink> mUplinks;

    /**
     * Standard constructor.
     * 
     * @param pPlugin
     *            the plugin associated with this view
     */
    public FControl(FPlugin pPlugin) {
    	// The logger is keyed to the runtime class, so subclasses log under their own name.
    	mLogger = FLoggerFactory.getLogger(getClass());
    	mPlugin = pPlugin;
    	mDownlinks = new ArrayList<FLink>();
    	mUplinks   = new ArrayList<FLink>();
    }

    /**
     * Constructor which loads the configuring node.
     * 
     * @param pPlugin the plugin associated with this view
     * @param pNode configuration node
     */
    public FControl(FPlugin pPlugin, FNode pNode) {
    	// The link lists exist before init runs. An overriding init is called before the
    	// subclass's own field initializers have run.
    	this(pPlugin);
    	init(pNode);
    }

    /**
     * Initialization.
     * 
     * @param pNode
     *            configuring node
     * @return true if success
     */
	@Override
	public boolean init(FNode pNode) {
		mNode = pNode;
		// Always reports success here. A subclass can override this to reject the node.
		return true;
	}

    /**
     * Adds a downlink to this node.
     * 
     * @param pLink the link to add
     */
	public void addDownlink(FLink pLink) {
		// Adds and removals lock on the list so that concurrent callers do not corrupt the
		// ArrayList.
		synchronized (mDownlinks) {
			mDownlinks.add(pLink);
		}
	}
    
    /**
     * Removes a downlink from this node.
     * 
     * @param pLink the link to remove
     */
	public void removeDownlink(FLink pLink) {
		synchronized (mDownlinks) {
			mDownlinks.remove(pLink);
		}
	}
    
    /**
     * Returns a new synchronized wrapper over the live list, not a copy. Changes made through it
     * reach this control.
     */
    public List<FLink> getDownlinks() {
    	return Collections.synchronizedList(mDownlinks);
    }
    
    /**
     * Adds a uplink to this node.
     * 
     * @param pLink the link to add
     */
	public void addUplink(FLink pLink) {
		synchronized (mUplinks) {
			mUplinks.add(pLink);
		}
	}
    
    /**
     * Removes a uplink from this node.
     * 
     * @param pLink the link to remove
     */
	public void removeUplink(FLink pLink) {
		synchronized (mUplinks) {
			mUplinks.remove(pLink);
		}
	}
    
    public List<FLink> getUplinks() {
    	return Collections.synchronizedList(mUplinks);
    }
    
	public void viewClosed(FView pView) {
		getLogger().debug("View {} closed.", pView);
		// Closing the view detaches every downlink and uplink of this control.
		detach();
	}
    
    private void detach() {
    	for (FLink l : getDownlinks()) {
    		// Null entries are skipped because addDownlink and addUplink accept null.
    		if (l != null) {
    			l.detachAll();
    		}
    	}
    	for (FLink l : getUplinks()) {
    		if (l != null) {
    			l.detachAll();
    		}
    	}
    }

    /**
     * Query configuration node.
     * 
     * @return the configuration node of this controller
     */
    public final synchronized FNode getNode() {
        return mNode;
    }

	/**
	 * Node access is guarded by this object's monitor, not by the link lists.
	 */
	public final synchronized void setNode(FNode pNode) {
		mNode = pNode;
	}
	
	/**
     * Query plugin instance.
     * 
     * @return the plugin
     */
    public final synchronized FPlugin getPlugin() {
        return mPlugin;
    }

    /**
     * Query logger instance.
     * 
     * @return the logger
     */
    protected final synchronized FLogger getLogger() {
        return mLogger;
    }
}
