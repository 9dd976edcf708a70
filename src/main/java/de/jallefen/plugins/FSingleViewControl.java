/*
 * FControl that holds one FView. updateView forwards to its update, so a view must be set
 * beforehand.
 */
package de.jallefen.plugins;

import de.jallefen.object.tree.FNode;
import de.jallefen.view.widgets.FView;

public class FSingleViewControl extends FControl {

	FView mView;
	
	public FSingleViewControl(FPlugin pPlugin) {
		super(pPlugin);
	}

	public FSingleViewControl(FPlugin pPlugin, FNode pNode) {
		super(pPlugin, pNode);
	}
	
	public FView getView() {
		return mView;
	}
	
	public void setView(FView pView) {
		mView = pView;
	}
	
	public void updateView() {
		mView.update();
	}

}
