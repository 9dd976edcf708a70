/*
 * Creates d2sphere controls; the one-argument call passes a null node for a new view, and creation
 * is synchronized.
 */
package de.jallefen.plugins.d2sphere;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.IControlFactory;

public class FD2SphereControlFactory implements IControlFactory {

	@Override
	public FD2SphereControl getControl(FPlugin pPlugin) {
		return getControl(pPlugin, null);
	}

	@Override
	public synchronized FD2SphereControl getControl(FPlugin pPlugin, FNode pNode) {
		return new FD2SphereControl(pPlugin, pNode);

	}
}
