/*
 * Builds a new GPS detail control on every call. The one-argument form passes a null node, which
 * the control treats as a fresh view rather than a restored one.
 */
package de.jallefen.plugins.gpsdetail;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.IControlFactory;

public class FGpsControlFactory
    implements IControlFactory
{

    public FGpsControlFactory()
    {
        super();
    }

    public FGpsDetailControl getControl( FPlugin pPlugin )
    {
        return getControl( pPlugin, null );
    }

    public synchronized FGpsDetailControl getControl( FPlugin pPlugin,
       FNode pNode )
    {
        return new FGpsDetailControl( pPlugin, pNode );
    }

}
