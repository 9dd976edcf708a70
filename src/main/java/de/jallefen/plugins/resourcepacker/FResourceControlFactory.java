/*
 * Each call builds a new FResourceControl; the one-argument form passes a null node, so the
 * control adds its view without a position.
 */
package de.jallefen.plugins.resourcepacker;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.IControlFactory;

/**
 * Controlfactory which builds a new {@link FResourceControl}.
 * 
 */
public class FResourceControlFactory implements IControlFactory {

	public FResourceControlFactory() {
		super();
	}

	@Override
	public FResourceControl getControl(final FPlugin pPlugin) {
		return getControl(pPlugin, null);
	}

	@Override
	public synchronized FResourceControl getControl(final FPlugin pPlugin, final FNode pNode) {
		return new FResourceControl(pPlugin, pNode);
	}

}
