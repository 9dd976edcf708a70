/*
 * A plugin that registers a callback so the "gps_show" action opens a new GPS detail control. When
 * a saved layout is loaded, it rebuilds the view from the saved tree node. Both paths go through
 * one shared factory. Each new control reads the view counter to number its caption and then
 * advances it.
 */
package de.jallefen.plugins.gpsdetail;

import de.jallefen.app.swt.FSwtAction;
import de.jallefen.app.swt.FSwtActionManager;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.view.widgets.FView;

public class FGPSDetailPlugin
    extends FPlugin
{
    FGpsControlFactory mFactory = new FGpsControlFactory();

    /**
     * @return Returns the viewCounter.
     */
    public int getViewCounter()
    {
        return this.mViewCounter;
    }

    /**
     * @param pViewCounter The viewCounter to set.
     */
    public void setViewCounter( int pViewCounter )
    {
        this.mViewCounter = pViewCounter;
    }

    /**
     * Starts at 1, so the first control's caption ends in 1; each control constructor then adds
     * one.
     */
    private int mViewCounter = 1;




    public FGPSDetailPlugin()
    {
    }

    @Override
    public boolean init( FNode pTree )
    {
        return super.init( pTree );
    }


    @Override
    public boolean start()
    {

        FSwtActionManager.getManager().addCallback( "gps_show", this,
            "showControl" );

        return true;
    }

    @Override
    public boolean stop()
    {
        // Undoes the registration made in start, so the action no longer opens controls.
        FSwtActionManager.getManager().removeCallback( this, "showControl" );

        return true;
    }

    public void showControl( FSwtAction pAction )
    {
        mFactory.getControl( this );
    }

    @Override
    public FView loadView( FNode pSaved )
    {
        return mFactory.getControl( this, pSaved ).getView();
    }

}
