package de.jallefen.plugins.gnss;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.IControlFactory;

/**
 * Makes the controls (each with its view) of the GNSS plugin.
 */
public class FGNSSControlFactory
	implements IControlFactory
{
	/**
	 * @param pPlugin the GNSS plugin.
	 * @return a new control with a new view.
	 */
	public FGNSSControl getControl(final FPlugin pPlugin)
	{
		return getControl(pPlugin, null);
	}

	/**
	 * @param pPlugin the GNSS plugin.
	 * @param pNode the saved view, null for a new one.
	 * @return a new control with its view.
	 */
	public synchronized FGNSSControl getControl(final FPlugin pPlugin, final FNode pNode)
	{
		return new FGNSSControl(pPlugin, pNode);
	}
}
