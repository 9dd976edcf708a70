package de.jallefen.plugins.lacs;

import de.jallefen.app.swt.FSwtAction;
import de.jallefen.app.swt.FSwtActionManager;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.view.widgets.FView;

/**
 * Displays a Internet Browser.<br>
 *
 * @see de.jallefen.plugins.FPlugin
 *
 *
 */
public class FLACSPlugin extends FPlugin {

	/** associated factory */
	FLACSControlFactory mFactory = new FLACSControlFactory();

	/** counter for viewindex */
	private int mViewCounter = 1;

	@Override
	public boolean init(FNode pTree) {
		return super.init(pTree);
	}

	// ---Control--------------------------

	public int getViewCounter() {
		return mViewCounter;
	}

	public void setViewCounter(int pViewCounter) {
		mViewCounter = pViewCounter;
	}

	// ---Start & Stop------------------------------

	@Override
	public boolean start() {
		// stop removes the callback by the same method name, so both strings must keep matching
		// showControl.
		FSwtActionManager.getManager().addCallback("lacs_show", this, "showControl");
		return true;
	}

	@Override
	public boolean stop() {
		FSwtActionManager.getManager().removeCallback(this, "showControl");
		return true;
	}

	/**
	 * called to show a new Control.
	 *
	 * @param pAction
	 *            the triggering action
	 */
	public void showControl(FSwtAction pAction) {
		// The control registers its view with the view manager in its constructor, so the returned
		// control need not be kept.
		mFactory.getControl(this);
	}

	// ---Config------------------------

	@Override
	public FView loadView(FNode pSaved) {
		// Rebuilds a saved view from pSaved.
		return mFactory.getControl(this, pSaved).getView();
	}

	/**
	 * request online help.
	 *
	 * @param pPath
	 *            required page
	 */
	public void showHelp(String pPath) {
		// Each call opens a new control before requesting the address.
		mFactory.getControl(this).showUrl("www.beanshell.org");
	}

}
