package de.jallefen.plugins.io;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.IControlFactory;

/**
 * Creates the controls of the {@link FIoPlugin}.
 */
public class FIoControlFactory
	implements IControlFactory
{
	/**
	 * @param pPlugin the owning plugin
	 * @return a new control with a new view
	 */
	public FIoControl getControl( final FPlugin pPlugin )
	{
		return getControl(pPlugin, null);
	}

	/**
	 * @param pPlugin the owning plugin
	 * @param pNode the saved view configuration, or null for a new view
	 * @return a new control with its view
	 */
	public synchronized FIoControl getControl( final FPlugin pPlugin, final FNode pNode )
	{
		return new FIoControl(pPlugin, pNode);
	}
}
