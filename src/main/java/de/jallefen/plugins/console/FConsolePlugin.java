package de.jallefen.plugins.console;

import de.jallefen.app.swt.FSwtAction;
import de.jallefen.app.swt.FSwtActionManager;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.view.widgets.FView;

/**
 * The terminal plugin: opens console views ({@link FConsoleView}) that send typed commands down the
 * link of a port and show the lines the device sends back. The action <code>cmdconsole_show</code>
 * opens a new console; a console saved in the profile is restored through {@link #loadView(FNode)}.
 */
public class FConsolePlugin extends FPlugin {

	private int mViewCounter = 1;

	FConsoleControlFactory mFactory = new FConsoleControlFactory();

	/**
	 * @return the number the next console gets in its caption.
	 */
	public int getViewCounter() {
		return mViewCounter;
	}

	/**
	 * @param pViewCounter the number the next console gets in its caption.
	 */
	public void setViewCounter(int pViewCounter) {
		mViewCounter = pViewCounter;
	}

	@Override
	public boolean init(final FNode pTree) {
		return super.init(pTree);
	}

	/**
	 * Binds the action <code>cmdconsole_show</code> to {@link #showControl(FSwtAction)}.
	 */
	@Override
	public boolean start() {
		FSwtActionManager.getManager().addCallback("cmdconsole_show", this, "showControl");
		return true;
	}

	@Override
	public boolean stop() {
		FSwtActionManager.getManager().removeCallback(this, "showControl");
		return true;
	}

	/**
	 * Opens a new console view.
	 *
	 * @param pAction the action that was triggered.
	 */
	public void showControl(FSwtAction pAction) {
		mFactory.getControl(this);
	}

	/**
	 * Restores a console view saved in the profile.
	 *
	 * @param pTree the saved view node (<code>gui/views/&lt;n&gt;</code>).
	 * @return the restored view.
	 */
	@Override
	public FView loadView(FNode pTree) {
		return mFactory.getControl(this, pTree).getView();
	}
}
