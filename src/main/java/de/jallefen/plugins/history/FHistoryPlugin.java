package de.jallefen.plugins.history;

import de.jallefen.app.swt.FSwtAction;
import de.jallefen.app.swt.FSwtActionManager;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.view.widgets.FView;

/**
 * The history plugin: opens history views ({@link FHistoryView}) that download the track a device has
 * stored (in one of the {@link EDownloadFormat}s) or clear it. The action <code>history_show</code>
 * opens a new view; a view saved in the profile is restored through {@link #loadView(FNode)}.
 */
public class FHistoryPlugin extends FPlugin {

	private int mViewCounter = 1;

	FHistoryControlFactory mFactory = new FHistoryControlFactory();

	/**
	 * @return the number the next history view gets in its caption.
	 */
	public int getViewCounter() {
		return mViewCounter;
	}

	/**
	 * @param pViewCounter the number the next history view gets in its caption.
	 */
	public void setViewCounter(int pViewCounter) {
		mViewCounter = pViewCounter;
	}

	/**
	 * Registers the callback of the action <code>history_show</code>.
	 */
	@Override
	public boolean start() {
		FSwtActionManager.getManager().addCallback("history_show", this, "showControl");
		return true;
	}

	/**
	 * Removes the callback of the action <code>history_show</code>.
	 */
	@Override
	public boolean stop() {
		FSwtActionManager.getManager().removeCallback(this, "showControl");
		return true;
	}

	/**
	 * Opens a new history view (callback of the action <code>history_show</code>).
	 *
	 * @param pAction the action that was triggered.
	 */
	public void showControl(FSwtAction pAction) {
		mFactory.getControl(this);
	}

	/**
	 * Restores a history view saved in the profile.
	 */
	@Override
	public FView loadView(FNode pTree) {
		return mFactory.getControl(this, pTree).getView();
	}
}
