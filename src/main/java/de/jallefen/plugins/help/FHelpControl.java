/*
 * Builds a help window, numbers its caption from the plugin's shared counter, and registers it
 * with the view manager, placing it at its saved position when a saved node is given.
 */
package de.jallefen.plugins.help;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.FSingleViewControl;
import de.jallefen.view.FViewManager;
import de.jallefen.view.widgets.FView;

import org.eclipse.swt.graphics.Rectangle;

public class FHelpControl extends FSingleViewControl
{
    private FHelpPlugin mPlugin;

    public FHelpControl(FPlugin pPlugin, FNode pNode)
    {
        super(pPlugin, pNode);

        mPlugin = (FHelpPlugin)pPlugin;

        setView(new FHelpView(this, pNode));
        FView tView = getView();
        // With the counter at 2, the caption gets " 2" appended and the counter moves on to 3, so
        // each new window takes the next number.
        tView.setCaption(tView.getCaption() + " " + mPlugin.getViewCounter());

        Rectangle tBounds = getView().getBounds();
        mPlugin.setViewCounter(mPlugin.getViewCounter() + 1);

        if (pNode == null)
        {
        	FViewManager.getManager().addView(tView);
        }
        else
        {
        	FViewManager.getManager().addView(getView(), tBounds.x, tBounds.y);
        }
    }

    public void showUrl(String pUrl)
    {
    	((FHelpView)getView()).setUrl(pUrl);
    }
}
