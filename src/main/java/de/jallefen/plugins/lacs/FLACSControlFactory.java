/*
 * Creates FLACSControl instances; the one-argument form passes a null node, so the control builds
 * a fresh view instead of restoring a saved one.
 */
package de.jallefen.plugins.lacs;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.IControlFactory;

/**
 * Control Factory creating empty {@link FLACSControl}s.
 * 
 * 
 */
public class FLACSControlFactory implements IControlFactory {

	@Override
	public FLACSControl getControl(FPlugin pPlugin) {
		return getControl(pPlugin, null);
	}

	@Override
	public synchronized FLACSControl getControl(FPlugin pPlugin, FNode pNode) {
		return new FLACSControl(pPlugin, pNode);
	}

}
