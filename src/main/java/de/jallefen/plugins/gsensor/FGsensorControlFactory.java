package de.jallefen.plugins.gsensor;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.IControlFactory;

public class FGsensorControlFactory implements IControlFactory 
{
	@Override
	/**
	 * Gets a gyrometer control.
	 * @param pPlugin    the control's plugin
	 */
	public FGsensorControl getControl(FPlugin pPlugin) {
		// Passes a null node, so the control starts without a saved outline.
		return getControl(pPlugin, null);
	}
	
	@Override
	/**
	 * Gets a gyrometer.
	 * @param pPlugin    the control's plugin
	 * @param pNode      the view node of the saved outline
	 */
	public synchronized FGsensorControl getControl(FPlugin pPlugin, FNode pNode) {

		// Every call builds a new control; nothing is cached or reused.
		FGsensorControl tControl = (FGsensorControl) new FGsensorControl(pPlugin, pNode);
		
		return tControl;
	}
}
