package de.jallefen.plugins.aes;

import de.jallefen.app.swt.FSwtAction;
import de.jallefen.app.swt.FSwtActionManager;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.view.widgets.FView;

/**
 * Plugin of the AES filter: a view whose filter, linked between a port and other views, encrypts the data sent
 * down and decrypts the data coming up.
 */
public class FAesPlugin extends FPlugin {
	private final FAesControlFactory mFactory = new FAesControlFactory();

	/**
	 * Binds the action "aes_filter_show" to {@link #showControl(FSwtAction)}.
	 * 
	 * @return true
	 */
	@Override
	public boolean start() {
		FSwtActionManager.getManager().addCallback("aes_filter_show", this, "showControl");
		return true;
	}

	/**
	 * Unbinds the action.
	 * 
	 * @return true
	 */
	@Override
	public boolean stop() {
		FSwtActionManager.getManager().removeCallback(this, "showControl");
		return true;
	}

	/**
	 * Opens a new AES filter view.
	 * 
	 * @param pAction the action fired
	 */
	public void showControl(FSwtAction pAction) {
		mFactory.getControl(this);
	}

	/**
	 * Restores a saved AES filter view.
	 * 
	 * @param pTree the saved view
	 * @return the view
	 */
	@Override
	public FView loadView(FNode pTree) {
		return mFactory.getControl(this, pTree).getView();
	}
}
