/*
 * Controller for a single AES view. On construction it creates an FAesFilter and registers the
 * filter's down and up links, so FControl.viewClosed detaches both when the view closes. It then
 * builds an FAesView and hands it to the view manager. The remaining methods forward key, mode,
 * enable and sync settings to that filter.
 */
package de.jallefen.plugins.aes;

import de.jallefen.com.FFilter;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.FSingleViewControl;
import de.jallefen.view.FViewManager;

import org.eclipse.swt.graphics.Rectangle;

public class FAesControl extends FSingleViewControl {

    private FAesFilter mAesFilter;
    
	public static enum DataFlowMode {
		CONTINOUS, DELIMITER_SEPARATED
	};
    
	/**
	 * Standard constructor.
	 * 
	 * @param pPlugin the plugin associated with this view
	 * @param pNode the configuration node
	 */
	public FAesControl(FPlugin pPlugin, FNode pNode) {
		super(pPlugin, pNode);
		// Creates the filter before the view, so the forwarding methods already have a filter
		// while FAesView is constructed.
		initialize();
		
		FAesView tView = new FAesView(this, pNode);
		setView(tView);
		// Without a configuration node the manager chooses the position; with one, the view's own
		// bounds give its x and y.
		if (pNode == null) {
			FViewManager.getManager().addView(getView());
		} else {
			Rectangle tBounds = getView().getBounds();
			FViewManager.getManager().addView(getView(), tBounds.x, tBounds.y);
		}
	}
	
	private void initialize() {
		mAesFilter = new FAesFilter();
    	addDownlink(getAesFilter().getDownLink());
    	addUplink(getAesFilter().getUpLink());
	}
 
	/**
	 * Returned as the FFilter base type, and guarded by the same lock as the setter.
	 */
	public synchronized FFilter getAesFilter() {
		return mAesFilter;
	}
	
	public synchronized void setAesFilter( FAesFilter pAesFilter ) {
		mAesFilter = pAesFilter;
	}
	
	public void setAesKey(byte[] pKeyEnc, byte[] pKeyDec) {
		mAesFilter.setAesKey(pKeyEnc, pKeyDec);
	}
	
	public void setCBCEBC(boolean pUseCBC) {
		mAesFilter.setCBCEBC(pUseCBC);
	}
	
	public void setAesFilteringEnabled(boolean pEnabled) {
		mAesFilter.setAesFilteringEnabled(pEnabled);
	}
	
	public boolean isAesFilteringEnabled() {
		return mAesFilter.isAesFilteringEnabled();
	}
	
	public void adjustSync(int tShiftBytes) {
		mAesFilter.adjustSync(tShiftBytes);
	}
	
	void resetValues() {
	}
	
}
