package de.jallefen.plugins.command;

import de.jallefen.app.swt.FSwtAction;
import de.jallefen.app.swt.FSwtActionManager;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.view.widgets.FView;

/**
 * The PFAL command plugin: its action <code>command_show</code> opens an {@link FCommandView}.
 */
public class FCommandPlugin extends FPlugin {

	FCommandControlFactory mFactory = new FCommandControlFactory();
	private int mViewCounter = 1;

	/**
	 * @return the number the next view gets in its caption.
	 */
	public int getViewCounter() {
		return mViewCounter;
	}

	/**
	 * @param pViewCounter the number the next view gets in its caption.
	 */
	public void setViewCounter(final int pViewCounter) {
		mViewCounter = pViewCounter;
	}

	@Override
	public boolean init(final FNode pTree) {
		return super.init(pTree);
	}

	@Override
	public boolean start() {
		FSwtActionManager.getManager().addCallback("command_show", this, "showControl");
		return true;
	}

	@Override
	public boolean stop() {
		FSwtActionManager.getManager().removeCallback(this, "showControl");
		return true;
	}

	/**
	 * Opens a new command view (callback of the action <code>command_show</code>).
	 *
	 * @param pAction the action.
	 */
	public void showControl(final FSwtAction pAction) {
		mFactory.getControl(this);
	}

	@Override
	public FView loadView(final FNode pSaved) {
		return mFactory.getControl(this, pSaved).getView();
	}
}
