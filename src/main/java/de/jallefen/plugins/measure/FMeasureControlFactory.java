/*
 * Creates a new FMeasureControl on each call; the one-argument form passes a null node, meaning a
 * fresh view rather than a restored one.
 */
package de.jallefen.plugins.measure;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.IControlFactory;

public class FMeasureControlFactory implements IControlFactory {	
	@Override
	public FMeasureControl getControl(FPlugin pPlugin) {
		return getControl(pPlugin, null);
	}
	
	@Override
	public synchronized FMeasureControl getControl(FPlugin pPlugin, FNode pNode) {
		return new FMeasureControl(pPlugin, pNode);
	}
	
}
