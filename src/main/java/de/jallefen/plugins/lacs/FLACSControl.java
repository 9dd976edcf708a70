package de.jallefen.plugins.lacs;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.FSingleViewControl;
import de.jallefen.view.FViewManager;
import de.jallefen.view.widgets.FView;

import org.eclipse.swt.graphics.Rectangle;

/**
 * Internet Browser Control.<br>
 * Provides a Browser Control with Configuration Node.
 * 
 * @see de.jallefen.plugins.FControl
 * 
 * 
 */
public class FLACSControl extends FSingleViewControl {

	/** associated plugin */
	private final FLACSPlugin mPlugin;

	/**
	 * Constructor.
	 * 
	 * @param pPlugin
	 *            associated plugin
	 * @param pNode
	 *            the configuration node
	 */
	public FLACSControl(FPlugin pPlugin, FNode pNode) {
		super(pPlugin, pNode);
		mPlugin = (FLACSPlugin) pPlugin;
		setView(new FLACSView(this, pNode));
		FView tView = getView();
		// Appends the plugin's current view counter, so with a counter of 1 a caption "Browser"
		// becomes "Browser 1".
		tView.setCaption(tView.getCaption() + " " + mPlugin.getViewCounter());

		Rectangle tBounds = getView().getBounds();
		// Incremented only after the caption is set, so the next control gets the following
		// number.
		mPlugin.setViewCounter(mPlugin.getViewCounter() + 1);
		// A null node marks a new control placed by the manager; a saved node places the view at
		// its own bounds.
		if (pNode == null)
			FViewManager.getManager().addView(tView);
		else
			FViewManager.getManager().addView(getView(), tBounds.x, tBounds.y);
	}

	/**
	 * try to show a specific URL.
	 * 
	 * @param pUrl
	 *            URL to request
	 */
	public void showUrl(String pUrl) {
		((FLACSView) getView()).setUrl(pUrl);
	}
}
