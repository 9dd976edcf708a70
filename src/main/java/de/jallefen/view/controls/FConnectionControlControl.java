package de.jallefen.view.controls;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.FSingleViewControl;
import de.jallefen.view.FViewManager;

import org.eclipse.swt.graphics.Rectangle;

/**
 * Control of the "Connections" view ({@link FConnectionControlView}), which links the views.
 */
public class FConnectionControlControl extends FSingleViewControl {

    /**
     * Creates the control with its view and hands the view to the view manager.
     *
     * @param pPlugin the plugin, or null for the framework's own control
     * @param pNode the saved configuration node, or null
     */
    public FConnectionControlControl(FPlugin pPlugin, FNode pNode) {
        super(pPlugin, pNode);
        FConnectionControlView tView = new FConnectionControlView(this);
        this.setView(tView);
        // Persisted views have valid locations
        if (pNode == null) {
            FViewManager.getManager().addView(tView);
        } else {
            Rectangle tBounds = tView.getBounds();
            FViewManager.getManager().addView(tView, tBounds.x, tBounds.y);
        }
    }

}
