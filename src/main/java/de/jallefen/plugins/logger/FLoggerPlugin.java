package de.jallefen.plugins.logger;

import de.jallefen.app.swt.FSwtAction;
import de.jallefen.app.swt.FSwtActionManager;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.view.widgets.FView;

/**
 * Displays a Logger.<br>
 *
 * @see de.jallefen.plugins.FPlugin
 *
 *
 */
public class FLoggerPlugin extends FPlugin {

	/** associated factory */
	FLoggerControlFactory mFactory = new FLoggerControlFactory();

	/** counter for viewindex */
	private int mViewCounter = 1;

	@Override
	public boolean init(FNode pTree) {
		return super.init(pTree);
	}

	public int getViewCounter() {
		return mViewCounter;
	}

	public void setViewCounter(int pViewCounter) {
		mViewCounter = pViewCounter;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.jallefen.plugins.FPlugin#start()
	 */
	@Override
	public boolean start() {
		// stop removes the callback by the same method name, so both strings must keep matching
		// showControl.
		FSwtActionManager.getManager().addCallback("logger_show", this, "showControl");
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.jallefen.plugins.FPlugin#stop()
	 */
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
		// The returned control is not kept here.
		mFactory.getControl(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.jallefen.plugins.FPlugin#loadView(de.jallefen.object.tree.FNode)
	 */
	@Override
	public FView loadView(FNode pSaved) {
		// Rebuilds a saved view from pSaved.
		return mFactory.getControl(this, pSaved).getView();
	}

}
