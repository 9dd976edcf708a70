package de.jallefen.plugins.help;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.IControlFactory;

/**
 * Makes the controls of the help views.
 */
public class FHelpControlFactory implements IControlFactory
{
    /**
     * @param pPlugin the help plugin
     * @return a new control with a new view
     */
    public FHelpControl getControl(final FPlugin pPlugin)
    {
        return getControl(pPlugin, null);
    }

    /**
     * @param pPlugin the help plugin
     * @param pNode the saved view, or null
     * @return a new control with its view
     */
    public synchronized FHelpControl getControl(final FPlugin pPlugin, final FNode pNode)
    {
        return new FHelpControl(pPlugin, pNode);
    }
}
