/*
 * Plugin control that creates its FViewControlView when constructed, registers it with the view
 * manager and keeps a list of views that callers add and remove.
 */
package de.jallefen.view.controls;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.FSingleViewControl;
import de.jallefen.view.FViewManager;
import de.jallefen.view.widgets.FView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.graphics.Rectangle;

public class FViewControlControl extends FSingleViewControl {

    private List<FView> mIgnoreList;

    public FViewControlControl(FPlugin pPlugin, FNode pNode) {
        super(pPlugin, pNode);
        this.initialize();
        FViewControlView tView = new FViewControlView(this);
        this.setView(tView);
        // Persisted views have valid locations
        if (pNode == null) {
            FViewManager.getManager().addView(tView);
        } else {
            // Registers the restored view at the position its bounds already hold.
            Rectangle tBounds = tView.getBounds();
            FViewManager.getManager().addView(tView, tBounds.x, tBounds.y);
        }
    }

    private void initialize() {
        this.mIgnoreList = new ArrayList<FView>();
    }

    public void addToIgnoreList(FView pView) {
        // Adding and removing both lock on the list object.
        synchronized (this.mIgnoreList) {
            this.mIgnoreList.add(pView);
        }
    }

    public void removeFromIgnoreList(FView pView) {
        synchronized (this.mIgnoreList) {
            this.mIgnoreList.remove(pView);
        }
    }

    public final synchronized List<FView> getIgnoreList() {
        // Each call wraps the same backing list in a new synchronized wrapper, so changes made
        // through it reach this control's list.
        return Collections.synchronizedList(this.mIgnoreList);
    }

}
