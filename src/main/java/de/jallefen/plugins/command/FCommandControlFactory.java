package de.jallefen.plugins.command;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.IControlFactory;

/**
 * Creates the controls (and so the views) of the command plugin.
 */
public class FCommandControlFactory implements IControlFactory {

	/**
	 * Opens a new command view.
	 *
	 * @param pPlugin the command plugin.
	 * @return the control of the new view.
	 */
	@Override
	public FCommandControl getControl(final FPlugin pPlugin) {
		return getControl(pPlugin, null);
	}

	/**
	 * Opens a command view, or restores it from a saved view node.
	 *
	 * @param pPlugin the command plugin.
	 * @param pNode the saved view node, or <code>null</code> for a new view.
	 * @return the control of the view.
	 */
	@Override
	public synchronized FCommandControl getControl(final FPlugin pPlugin, final FNode pNode) {
		return new FCommandControl(pPlugin, pNode);
	}
}
