package de.jallefen.plugins.console;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.IControlFactory;

/**
 * Makes the controls of the terminal plugin; each control opens its {@link FConsoleView}.
 */
public class FConsoleControlFactory implements IControlFactory {

	/**
	 * Creates the factory.
	 */
	public FConsoleControlFactory() {
		super();
	}

	/**
	 * Opens a new console.
	 *
	 * @param pPlugin the terminal plugin.
	 * @return the new control.
	 */
	@Override
	public FConsoleControl getControl(final FPlugin pPlugin) {
		// Passes a null node, so the control starts a new console instead of restoring one.
		return getControl(pPlugin, null);
	}

	/**
	 * Opens a console, restoring it from a saved view node if one is given.
	 *
	 * @param pPlugin the terminal plugin.
	 * @param pNode the saved view node, or <code>null</code> for a new console.
	 * @return the new control.
	 */
	@Override
	public synchronized FConsoleControl getControl(final FPlugin pPlugin, final FNode pNode) {
		// Each call builds a new control; nothing is cached, so two calls give two separate
		// consoles.
		return new FConsoleControl(pPlugin, pNode);
	}
}
