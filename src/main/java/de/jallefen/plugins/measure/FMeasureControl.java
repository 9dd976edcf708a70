/*
 * Builds one measure window. It creates an FMeasureView, appends the plugin's view counter to the
 * caption and advances the counter. It then registers the view with the view manager, using the
 * view's bounds when built from a saved node. A plugin that is not an FMeasurePlugin fails the
 * cast, which is printed.
 */
package de.jallefen.plugins.measure;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.FSingleViewControl;
import de.jallefen.view.FViewManager;
import de.jallefen.view.widgets.FView;

import org.eclipse.swt.graphics.Rectangle;

public class FMeasureControl extends FSingleViewControl {
	private FMeasurePlugin mPlugin;
	
	public FMeasureControl(FPlugin pPlugin, FNode pNode) {
		super(pPlugin, pNode);
		
		initialize();
		try {
			mPlugin = (FMeasurePlugin) pPlugin;
			setView(new FMeasureView(this, pNode));
			FView tView = getView();
			tView.setCaption(tView.getCaption() + " " + mPlugin.getViewCounter());
			Rectangle tBounds = getView().getBounds();
			mPlugin.setViewCounter(mPlugin.getViewCounter() + 1);
			if (pNode == null) {
				FViewManager.getManager().addView(tView);
			} else {
				FViewManager.getManager().addView(getView(), tBounds.x, tBounds.y);
			}
		} catch (Exception tE) {
			tE.printStackTrace();
		}
	}
	
	private void initialize() {
	}

	void resetValues() {
	}

}
