/*
 * Base control for a plugin, holding the owning plugin, a configuration node and two lists of
 * FLink objects, downlinks and uplinks. Add and remove lock on each list. When the view closes,
 * viewClosed detaches every link in both lists. Node, plugin and logger accessors are synchronized
 * on the control.
 */
package de.jallefen.plugins;

import de.jallefen.com.FLink;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.object.tree.FNode;
import de.jallefen.view.widgets.FView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FControl implements IControl {
	// -- private member variables -------------------------------------------
	private final FPlugin       mPlugin;
	private final List<FLink>   mDownlinks;
	private final List<FLink>   mUplinks;

	public FLogger mLogger = FLoggerFactory.getLogger ( this.getClass() );
	private FNode      mNode;                   // plugin-configuration

	// -- Constructors -------------------------------------------------------
	public FControl ( FPlugin pPlugin ) {
		super();
		mPlugin    = pPlugin;
		mDownlinks = new ArrayList<FLink>();
		mUplinks   = new ArrayList<FLink>();
	}

	/**
	 * Delegates to init, so the node is already set when construction ends.
	 */
	public FControl ( FPlugin pPlugin, FNode pNode ) {
		this ( pPlugin );
		init ( pNode );
	}

	// -- public methods -----------------------------------------------------
	@Override
	public boolean init ( FNode pNode ) {
		mNode = pNode;
		return ( true );
	}

	public void addDownlink ( FLink pLink ) {
		// Add and remove synchronize on the list object itself.
		synchronized ( mDownlinks ) {
			mDownlinks.add ( pLink );
		}
	}

	public void removeDownlink ( FLink pLink ) {
		synchronized ( mDownlinks ) {
			mDownlinks.remove ( pLink );
		}
	}

	public List<FLink> getDownlinks () {
		// Returns a synchronized view backed by the live list, not a copy, so later adds and
		// removes show through it.
		return Collections.synchronizedList( mDownlinks );
	}

	public void addUplink ( FLink pLink ) {
		synchronized ( mUplinks ) {
			mUplinks.add ( pLink );
		}
	}

	public void removeUplink ( FLink pLink ) {
		synchronized ( mUplinks ) {
			mUplinks.remove ( pLink );
		}
	}

	public List<FLink> getUplinks () {
		return Collections.synchronizedList( mUplinks );
	}

	/**
	 * Logs the closed view, then detaches all links.
	 */
	public void viewClosed ( FView pView ) {
		getLogger().debug("View {} closed.", pView);
		detach();
	}

	/**
	 * Calls detachAll on each non-null downlink, then on each non-null uplink.
	 */
	private void detach() {
		for (FLink l : getDownlinks()) {
			if(l != null) {
				l.detachAll();
			}
		}		
		for (FLink l : getUplinks()) {
			if(l != null) {
				l.detachAll();
			}
		}		
	}

	// -- Property-Getter and -Setter ----------------------------------------
	public final synchronized FNode getNode () {
		return ( mNode );
	}

	public final synchronized void setNode ( FNode pNode ) {
		mNode = pNode;
	}

	public final synchronized FPlugin getPlugin () {
		return mPlugin;
	}

	protected final synchronized FLogger getLogger() {
		return mLogger;
	}

}
