package de.jallefen.plugins.port;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.IControlFactory;

/**
 * Makes the controls ({@link FPortControl}) of the port views.
 */
public class FPortControlFactory 
	implements IControlFactory
{
	/**
	 * Creates the factory.
	 */
	public FPortControlFactory()
	{
		super();
	}
	
	//============================================
	// IControlFactory METHODS
	//============================================
	
	/**
	 * Creates a control with a new, empty port view.
	 */
	public FPortControl getControl(final FPlugin pPlugin)
	{
		return getControl(pPlugin, null);
	}

	/**
	 * Creates a control whose port view is restored from a saved view node (or new if it is <code>null</code>).
	 */
	public synchronized FPortControl getControl(final FPlugin pPlugin, final FNode pNode)
	{
		return new FPortControl(pPlugin, pNode);
	}

	//============================================
}
