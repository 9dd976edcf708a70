package de.jallefen.plugins.aes;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.IControlFactory;

/**
 * Makes the controls of the AES filter views.
 */
public class FAesControlFactory implements IControlFactory {

	/**
	 * @param pPlugin the AES plugin
	 * @return a new control with a new view
	 */
	public FAesControl getControl(final FPlugin pPlugin) {
		return getControl(pPlugin, null);
	}

	/**
	 * @param pPlugin the AES plugin
	 * @param pNode the saved view, or null
	 * @return a new control with its view
	 */
	public synchronized FAesControl getControl(final FPlugin pPlugin, final FNode pNode) {
		return new FAesControl(pPlugin, pNode);
	}
}
