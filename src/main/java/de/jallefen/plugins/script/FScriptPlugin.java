package de.jallefen.plugins.script;

import de.jallefen.app.swt.FSwtAction;
import de.jallefen.app.swt.FSwtActionManager;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.view.widgets.FView;

/**
 * Script console: runs BeanShell or Lua scripts against the linked port (action <code>script_show</code>).
 */
public class FScriptPlugin extends FPlugin {

	/** associated factory */
	FScriptControlFactory mFactory = new FScriptControlFactory();

	/** counter for view index */
	private int mViewCounter = 1;

	/**
	 * @return the number the next view gets in its caption
	 */
	public int getViewCounter() {
		return mViewCounter;
	}

	/**
	 * @param pViewCounter the number the next view gets in its caption
	 */
	public void setViewCounter(int pViewCounter) {
		mViewCounter = pViewCounter;
	}

	@Override
	public boolean start() {
		FSwtActionManager.getManager().addCallback("script_show", this, "showControl");
		return true;
	}

	@Override
	public boolean stop() {
		FSwtActionManager.getManager().removeCallback(this, "showControl");
		return true;
	}

	/**
	 * Opens a new script console.
	 *
	 * @param pAction the triggering action
	 */
	public void showControl(FSwtAction pAction) {
		mFactory.getControl(this);
	}

	@Override
	public FView loadView(FNode pSaved) {
		return mFactory.getControl(this, pSaved).getView();
	}
}
