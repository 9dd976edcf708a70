package de.jallefen.plugins.history;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.IControlFactory;

/**
 * Creates the {@link FHistoryControl}s of the {@link FHistoryPlugin}.
 */
public class FHistoryControlFactory implements IControlFactory {

	/**
	 * Creates a new history control with a new view.
	 *
	 * @param pPlugin the history plugin.
	 * @return the control.
	 */
	public FHistoryControl getControl(final FPlugin pPlugin) {
		return getControl(pPlugin, null);
	}

	/**
	 * Creates a history control whose view is restored from a saved node.
	 *
	 * @param pPlugin the history plugin.
	 * @param pNode the saved view, or null for a new one.
	 * @return the control.
	 */
	public synchronized FHistoryControl getControl(final FPlugin pPlugin, final FNode pNode) {
		return new FHistoryControl(pPlugin, pNode);
	}
}
