/*
 * Creates FLoggerControl instances; the one-argument form passes a null node, so the control
 * starts with a fresh view rather than a restored one.
 */
package de.jallefen.plugins.logger;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.IControlFactory;

/**
 * Control factory creating empty {@link FLoggerControl}s.
 * 
 */
public class FLoggerControlFactory implements IControlFactory {

	public FLoggerControl getControl(FPlugin pPlugin) {
		return getControl(pPlugin, null);
	}

	public synchronized FLoggerControl getControl(FPlugin pPlugin, FNode pNode) {
		return new FLoggerControl(pPlugin, pNode);
	}
}
