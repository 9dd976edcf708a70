/*
 * Google Maps plugin: while started, it registers showControl as the callback for the
 * "googlemaps_show" action, and each trigger asks the factory for a new map control. Restoring a
 * saved view also goes through the factory and returns that control's view. stop removes the
 * callback again.
 */
package de.jallefen.plugins.map.google;

import de.jallefen.app.swt.FSwtAction;
import de.jallefen.app.swt.FSwtActionManager;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.view.widgets.FView;

public class FGoogleMapsPlugin extends FPlugin {

    /**
     * One factory instance serves both showControl and loadView.
     */
    FGoogleMapsControlFactory mFactory = new FGoogleMapsControlFactory();
    /**
     * Starts at 1 and is only read or written through the accessors below.
     */
    private int               mViewCounter;

    public FGoogleMapsPlugin() {
        mViewCounter = 1;
    }

    public int getViewCounter() {
        return mViewCounter;
    }

    public void setViewCounter(int pViewCounter) {
        mViewCounter = pViewCounter;
    }

    @Override
    public boolean init(FNode pTree) {
        return super.init(pTree);
    }

    @Override
    public boolean start() {
        // The callback is named by a string, so it has to match the method name showControl
        // exactly.
        FSwtActionManager.getManager().addCallback("googlemaps_show", this,
                                                   "showControl");
        return true;
    }

    @Override
    public boolean stop() {
        FSwtActionManager.getManager().removeCallback(this, "showControl");
        return true;
    }

    public void showControl(FSwtAction pAction) {
        // The returned control is not kept here.
        mFactory.getControl(this);
    }

    @Override
    public FView loadView(FNode pSaved) {
        return mFactory.getControl(this, pSaved).getView();
    }
}
