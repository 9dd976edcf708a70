/*
 * Creates a new FFeatureControl on each call. The one-argument form passes a null node, so a fresh
 * view opens instead of a saved one being restored.
 */
package de.jallefen.plugins.feature;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.IControlFactory;

public class FFeatureControlFactory implements IControlFactory {
	@Override
	public FFeatureControl getControl(FPlugin pPlugin) {
		return getControl(pPlugin, null);
	}

	@Override
	public synchronized FFeatureControl getControl(FPlugin pPlugin, FNode pNode) {
		return new FFeatureControl(pPlugin, pNode);
	}
}
