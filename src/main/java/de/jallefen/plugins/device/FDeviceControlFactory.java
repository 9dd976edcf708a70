/*
 * Creates a new FDeviceControl on every call; the one-argument form passes a null node, so the
 * control opens a fresh view instead of restoring a saved one.
 */
package de.jallefen.plugins.device;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.IControlFactory;

public class FDeviceControlFactory 
	implements IControlFactory
{
	public FDeviceControlFactory()
	{
		super();
	}
	
	//============================================
	// IControlFactory METHODS
	//============================================
	
	public FDeviceControl getControl(final FPlugin pPlugin)
	{
		return getControl(pPlugin, null);
	}

	public synchronized FDeviceControl getControl(final FPlugin pPlugin, final FNode pNode)
	{
		return new FDeviceControl(pPlugin, pNode);
	}

	//============================================
}
