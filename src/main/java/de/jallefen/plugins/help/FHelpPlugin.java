package de.jallefen.plugins.help;

import de.jallefen.app.swt.FSwtAction;
import de.jallefen.app.swt.FSwtActionManager;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.view.widgets.FView;

/**
 * Plugin of the help: a browser view on the workbench help, with back and forward.
 */
public class FHelpPlugin extends FPlugin
{
    private int mViewCounter = 1;
    private final FHelpControlFactory mFactory = new FHelpControlFactory();

    /**
     * @return the number the next help view gets in its caption
     */
    public int getViewCounter()
    {
        return mViewCounter;
    }

    /**
     * @param pViewCounter the number the next help view gets in its caption
     */
    public void setViewCounter(int pViewCounter)
    {
        mViewCounter = pViewCounter;
    }

    /**
     * Binds the action "help_show" to {@link #showControl(FSwtAction)}.
     *
     * @return true
     */
    @Override
    public boolean start()
    {
        FSwtActionManager.getManager().addCallback("help_show", this, "showControl");
        return true;
    }

    /**
     * Unbinds the action.
     *
     * @return true
     */
    @Override
    public boolean stop()
    {
        FSwtActionManager.getManager().removeCallback(this, "showControl");
        return true;
    }

    /**
     * Opens a new help view.
     *
     * @param pAction the action fired
     */
    public void showControl(FSwtAction pAction)
    {
        mFactory.getControl(this);
    }

    /**
     * Opens a new help view on a page.
     *
     * @param pPath the URL of the page
     */
    public void showHelp(String pPath)
    {
        mFactory.getControl(this).showUrl(pPath);
    }

    /**
     * Restores a saved help view.
     *
     * @param pTree the saved view
     * @return the view
     */
    @Override
    public FView loadView(FNode pTree)
    {
        return mFactory.getControl(this, pTree).getView();
    }
}
