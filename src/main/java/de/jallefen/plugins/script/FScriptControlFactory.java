/*
 * Builds a new FScriptControl for a plugin on each call; the one-argument form passes a null node,
 * meaning no saved state to restore.
 */
package de.jallefen.plugins.script;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.IControlFactory;

/**
 * Control Factory creating {@link FScriptControl}s.
 */
public class FScriptControlFactory implements IControlFactory {

	@Override
	public FScriptControl getControl(FPlugin pPlugin) {
		return getControl(pPlugin, null);
	}

	@Override
	public synchronized FScriptControl getControl(FPlugin pPlugin, FNode pNode) {
		// Nothing is cached, so each call returns a separate control.
		return new FScriptControl(pPlugin, pNode);
	}
}
