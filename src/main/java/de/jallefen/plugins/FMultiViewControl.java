/*
 * FControl that holds one FView. updateView forwards to that view's update, so setView must be
 * called first, or a NullPointerException follows.
 */
package de.jallefen.plugins;

import de.jallefen.object.tree.FNode;
import de.jallefen.view.widgets.FView;

public class FMultiViewControl extends FControl {

    FView mView;

    public FMultiViewControl(FPlugin pPlugin) {
	super(pPlugin);
    }

    public FMultiViewControl(FPlugin pPlugin, FNode pNode) {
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
