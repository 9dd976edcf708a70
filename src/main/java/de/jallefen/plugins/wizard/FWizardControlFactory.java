/*
 * Creates a new FWizardControl for every request; no instances are reused.
 */
package de.jallefen.plugins.wizard;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.IControlFactory;

public class FWizardControlFactory implements IControlFactory
{

	@Override
	public FWizardControl getControl(FPlugin pPlugin)
	{
		// With no saved node the control builds a fresh, unrestored view.
		return getControl(pPlugin,null);
	}

	@Override
	public synchronized FWizardControl getControl(FPlugin pPlugin,FNode pNode)
	{
		return new FWizardControl(pPlugin,pNode);
	}

}
