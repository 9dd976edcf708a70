/*
 * Controls a port plugin view. It creates the view with a numbered caption, recreates it on demand
 * after it is closed, and forwards port add and remove calls to it. When no view is open, the link
 * getters return null.
 */
package de.jallefen.plugins.port;

import de.jallefen.com.FLink;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.FSingleViewControl;
import de.jallefen.view.FViewManager;
import de.jallefen.view.widgets.FView;

import java.util.List;

import org.eclipse.swt.graphics.Rectangle;

/**
 * Port plugin controller managing an FPortView.
 */
public class FPortControl extends FSingleViewControl {
  private FPortPlugin mPlugin;
  private FNode       mNode;

  /**
   * Creates a controller for an FPortView.
   * 
   * @param pPlugin
   *          FPortPlugin
   * @param pNode
   *          node containing the saved port view, or null
   */
  public FPortControl(final FPlugin pPlugin, final FNode pNode) {
    super(pPlugin, pNode);
    mPlugin = (FPortPlugin) pPlugin;
    mNode = pNode;
    initialize();
    createView();
  }

  public void createView() {
    setView(new FPortView(this, mNode));
    final FView tView = getView();
    // Adds the plugin's running counter to the caption and then moves the counter on. For example,
    // with the counter at 3, the caption ends in " 3" and the counter becomes 4.
    tView.setCaption(tView.getCaption() + " " + mPlugin.getViewCounter());
    final Rectangle tBounds = getView().getBounds();
    mPlugin.setViewCounter(mPlugin.getViewCounter() + 1);
    // A new view is placed by the manager. A restored view goes back to the x and y of its own
    // bounds.
    if (mNode == null) {
      FViewManager.getManager().addView(tView);
    } else {
      FViewManager.getManager().addView(getView(), tBounds.x, tBounds.y);
    }
  }

  private void initialize() {
  }

  public synchronized void addPort() {
    // viewClosed clears the view, so adding a port after a close first opens a fresh view.
    if (getView() == null) {
      setView(new FPortView(this, getNode()));
      FViewManager.getManager().addView(getView());
    }
    getView().addPort();
  }

  public synchronized void removePort(final FPortItem pItem) {
    if (getView() != null) {
      getView().removePort(pItem);
    }
  }

  @Override
  public void viewClosed(final FView pView) {
    super.viewClosed(pView);
    setView(null);
  }

  @Override
  public List<FLink> getDownlinks() {
    // Returns null, not an empty list, while no view is open.
    return getView() != null ? getView().getDownlinks() : null;
  }

  @Override
  public List<FLink> getUplinks() {
    return getView() != null ? getView().getUplinks() : null;
  }

  @Override
  public FPortView getView() {
    return (FPortView) super.getView();
  }

  void resetValues() {
  }
}
