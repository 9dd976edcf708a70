package de.jallefen.view;

import de.jallefen.app.FApp;
import de.jallefen.com.FLink;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.FPluginManager;
import de.jallefen.view.controls.FConnectionControlControl;
import de.jallefen.view.controls.FConnectionControlView;
import de.jallefen.view.controls.FViewControlControl;
import de.jallefen.view.controls.FViewControlView;
import de.jallefen.view.widgets.FView;

import java.util.ArrayList;

import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;

/**
 * This class manages all gui views, which are globally seen only instances of FView class.
 */
public class FViewManager implements ControlListener, ShellListener
{
  /** the only views manager instance can be only accessed over its getter method, which enables singleton-like behavior **/
  protected static FViewManager        sViewManager;

  /** the register node in profile for the views ids **/
  private FNode                        mViewsNode;
  /** the register node in profile for the connections ids **/
  private FNode                        mConnectionsNode;

  /** the views control for easy managing the views **/
  private FViewControlControl          mViewControl;

  /**
   * The connection control window, handled like mViewControl.
   */
  private FConnectionControlControl    mConnectControl;

  /** a list of created views for this manager **/
  private final ArrayList<FView>       mViews       = new ArrayList<FView>();

  /** last number **/
  private static int                   sLastNumber = 0;

  /** a list of ConnectionData for fast access to the stored connections **/
  private ArrayList<ConnectionData>    mConnections = new ArrayList<ConnectionData>();

  /** the internal data structure for fast access to connection information **/
  static private class ConnectionData
  {
    /**
     * mDown and mUp are view numbers, the index fields are positions in their downlink and uplink
     * lists, and mId is the name of the connection's node in the profile.
     */
    int mId;
    int mDown, mDownIndex, mUp, mUpIndex;

    ConnectionData(int pId, int pDown, int pDownIndex, int pUp, int pUpIndex)
    {
      mId = pId;
      mDown = pDown;
      mDownIndex = pDownIndex;
      mUp = pUp;
      mUpIndex = pUpIndex;
    }
  }

  /** default singleton constructor **/
  protected FViewManager()
  {

  }

  /**
   * Retrieve views manager for initialization.
   * @return the views manager singleton object.
   */
  public static FViewManager getManager()
  {
    // Created on first call; init() must still be called before the controls exist.
    if (sViewManager == null) {
      sViewManager = new FViewManager();
    }
    return sViewManager;
  }

  /**
   * Initialization mechanism for views manager.
   */
  public void init()
  {
    /** setup cfg-nodes **/
    mViewsNode = FApp.AppDb.getProfile().node("gui", "views");
    mConnectionsNode = FApp.AppDb.getProfile().node("gui", "connections");

    /** loading all already defined views **/
    loadViews();
    /** loading all already defined connections **/
    loadConnections();

    /** setup and process view control **/
    mViewControl = new FViewControlControl(null, null);
    // Both control windows start hidden. showViewControl and showConnectControl add and show them.
    mViewControl.getView().setVisible(false);

    /** setup and process connection control **/
    mConnectControl = new FConnectionControlControl(null, null);
    mConnectControl.getView().setVisible(false);

    mViewControl.addToIgnoreList(mViewControl.getView());
    mViewControl.addToIgnoreList(mConnectControl.getView());
  }

  /**
   * Reloads all views from configuration.
   */
  private void loadViews()
  {
    // Names are collected first and removed after the loop, so the node list is not changed while
    // it is iterated. A view whose plugin is not found, or whose loadView returns null, is dropped
    // from the profile.
    ArrayList<String> tRemoveViews = new ArrayList<String>();
    for (FNode tViewNode : mViewsNode.getAllNodes()) {
      // A missing property becomes the text "null" here.
      String tPluginName = String.valueOf(tViewNode.property("plugin"));
      FPlugin tPlugin = FPluginManager.getManager().getPlugin(tPluginName);
      FView tView = null;
      if (tPlugin != null) {
        tView = tPlugin.loadView(tViewNode);
      }
      if (tView == null) {
        tRemoveViews.add(tViewNode.getName());
      }
    }
    for (String tRemove : tRemoveViews) {
      mViewsNode.removeNode(tRemove);
    }
  }

  /**
   * Reloads all connections from configuration.
   */
  private void loadConnections()
  {
    // Parallel lists: positions i and i+1 hold the down and up side of one connection.
    ArrayList<IView> tViews = new ArrayList<IView>();
    ArrayList<Integer> tIndices = new ArrayList<Integer>();
    for (FNode tConnNode : mConnectionsNode.getAllNodes()) {
      String tDownName = tConnNode.property("down");
      String tDownIndexS = tConnNode.property("downIndex");
      String tUpName = tConnNode.property("up");
      String tUpIndexS = tConnNode.property("upIndex");

      int tDownNum, tDownIndex, tUpNum, tUpIndex;

      try {
        tDownNum = Integer.parseInt(tDownName);
        // An empty index property means index 0.
        tDownIndex = tDownIndexS.equals("") ? 0 : Integer.parseInt(tDownIndexS);

        tUpNum = Integer.parseInt(tUpName);
        tUpIndex = tUpIndexS.equals("") ? 0 : Integer.parseInt(tUpIndexS);
      } catch (final NumberFormatException pEx) {
        // Entries whose view numbers are not integers are skipped, and they are lost when the node
        // is cleared below.
        continue;
      }

      IView tDown = null;
      IView tUp = null;

      // If two views share a number, the last one in the list wins.
      for (FView tView : getViews()) {
        if (tView.getViewNumber() == tDownNum) {
          tDown = tView;
        }
        if (tView.getViewNumber() == tUpNum) {
          tUp = tView;
        }
      }

      // Entries that name an unknown view or a link index out of range are skipped too, so get()
      // in attachViews never runs out of bounds.
      if (tDown == null) {
        continue;
      }
      if (tDownIndex < 0 || tDownIndex >= tDown.getControl().getDownlinks().size()) {
        continue;
      }
      if (tUp == null) {
        continue;
      }
      if (tUpIndex < 0 || tUpIndex >= tUp.getControl().getUplinks().size()) {
        continue;
      }
      tViews.add(tDown);
      tViews.add(tUp);

      tIndices.add(tDownIndex);
      tIndices.add(tUpIndex);
    }
    // All stored connections are cleared and only the valid ones are written back by attachViews,
    // with fresh ids from the counter. Entries refused by canAttach disappear as well.
    mConnectionsNode.clearNodes();
    mConnectionsNode.clearProperties();
    final int tSize = tIndices.size();
    for (int i = 0; i < tSize; i += 2) {
      attachViews(tViews.get(i), tIndices.get(i), tViews.get(i + 1), tIndices.get(i + 1));
    }
  }

  /**
   * Adds a new view to views manager.
   * @param pView a actual FView instance.
   * @param pPosX coordinate-x on screen.
   * @param pPosY coordinate-y on screen.
   */
  public void addView(FView pView, int pPosX, int pPosY)
  {
    if (!mViews.contains(pView)) {
      mViews.add(pView);
    }
    pView.setLocation(pPosX, pPosY);
    pView.addControlListener(this);
    pView.addShellListener(this);
    pView.setVisible(true);
    updateViewControl();
    updateConnectControl(pView);
  }

  /**
   * Adds a new view to views manager with default screen position.
   * @param pView a actual FView instance.
   */
  public void addView(FView pView)
  {
    // Cascades new views by 50 pixels, using the count before this view is added. With 3 views
    // held, the next is placed at (150,150).
    addView(pView, mViews.size() * 50, mViews.size() * 50);
  }

  /**
   * Removes view from view manager internal list.
   * 
   * This method does not destroy a FView instance, it only removes it from manager list.
   * @param pView the view to remove.
   */
  public void removeView(FView pView)
  {
    mViews.remove(pView);
    updateViewControl();
    updateConnectControl();
  }

  /**
   * Returns the internal list of all held FView instances.
   * @return an array list of FView instances.
   */
  public ArrayList<FView> getViews()
  {
    // Returns the manager's own list, not a copy.
    return mViews;
  }

  /**
   * Returns a collection of actual FView instances, which implement the IView interface.
   * @return an array list of FView instances, which implement IView interface.
   */
  public ArrayList<IView> getInterfaceViews()
  {
    ArrayList<IView> tViews = new ArrayList<IView>();
    // Reads the singleton's list, not this instance's.
    for (FView tView : getManager().getViews()) {
      if (tView instanceof IView) {
        tViews.add((IView) tView);
      }
    }
    return tViews;
  }

  /**
   * Adds and shows the internal views control view instance.
   */
  public void showViewControl()
  {
    addView(mViewControl.getView());
    updateViewControl();
  }

  /**
   * Hides the internal view control.
   */
  public void hideViewControl()
  {
    removeView(mViewControl.getView());
  }

  /**
   * Returns the internal view control view instance.
   * @return the view control view instance.
   */
  public FViewControlView getViewControl()
  {
    return (FViewControlView) mViewControl.getView();
  }

  /**
   * Adds and shows the internal view connect control view instance.
   */
  public void showConnectControl()
  {
    addView(mConnectControl.getView());
    updateConnectControl();
  }

  /**
   * Hides the internal view connect control.
   */
  public void hideConnectControl()
  {
    removeView(mConnectControl.getView());
  }

  /**
   * Returns the internal connection control view instance.
   * @return the connection control view instance.
   */
  public FConnectionControlView getConnectControl()
  {
    return (FConnectionControlView) mConnectControl.getView();
  }

  /**
   * Calls for updating the internal control with views manger data.
   */
  public void updateViewControl()
  {
    // mViewControl is null until init() runs, so updates before that do nothing.
    if (mViewControl != null) {
      ((FViewControlView) mViewControl.getView()).updateCanvas();
    }
  }

  /**
   * Calls for updating the internal control with views manger data.
   */
  public void updateConnectControl()
  {
    if (mConnectControl != null) {
      ((FConnectionControlView) mConnectControl.getView()).updateCanvas();
    }
  }

  /**
   * Calls for updating the internal control with views manger data.
   * @param pView the active and focused FView instance.
   */
  public void updateConnectControl(FView pView)
  {
    if (pView != null) {
      if (pView instanceof IView) {
        if (mConnectControl != null) {
          ((FConnectionControlView) mConnectControl.getView()).setActiveView(pView);
        }
      }
    }
    updateConnectControl();
  }

  /** CONTROL LISTENER INTERFACE **/

  @Override
  public void controlMoved(ControlEvent e)
  {
    updateViewControl();
  }

  @Override
  public void controlResized(ControlEvent e)
  {
    updateViewControl();
  }

  /** SHELL LISTENER INTERFACE **/

  @Override
  public void shellActivated(ShellEvent e)
  {
    if (mConnectControl != null) {
      for (FView tView : getViews()) {
        // Finds the view owning the activated shell. Only the first match that is an IView becomes
        // active in the connection control.
        if (tView.getShell().equals(e.widget)) {
          if (tView instanceof IView) {
            ((FConnectionControlView) mConnectControl.getView()).setActiveView(tView);
            break;
          }
        }
      }
    }
    updateViewControl();
    updateConnectControl();
  }

  @Override
  public void shellClosed(ShellEvent e)
  {
    for (FView tView : getViews()) {
      if (tView.getShell().equals(e.widget)) {
        if (tView instanceof IView) {
          ((FConnectionControlView) mConnectControl.getView()).setActiveView(null);
          break;
        }
      }
    }
    updateViewControl();
    updateConnectControl();
  }

  @Override
  public void shellDeactivated(ShellEvent e)
  {
    updateViewControl();
    updateConnectControl();
  }

  @Override
  public void shellDeiconified(ShellEvent e)
  {
    updateViewControl();
  }

  @Override
  public void shellIconified(ShellEvent e)
  {
    updateViewControl();
  }

  /**
   * Attaches two views over its interfaces.
   * 
   * This method attaches downward view with its down-link to
   * the upward view with its up-link. This method shall be used by
   * the control views for making connections between different
   * views, but it can be also used to automate the attaches in
   * order of the application process.
   * @param pViewWithDown downward view.
   * @param pDownLinkIndex index in downlink list of downward view.
   * @param pViewWithUp upward view.
   * @param pUpLinkIndex index in uplink list of upward view.
   */
  public void attachViews(IView pViewWithDown, int pDownLinkIndex, IView pViewWithUp, int pUpLinkIndex)
  {
    // get() throws if an index is outside the link lists; callers must pass valid indices.
    FLink tDownLink = (FLink) pViewWithDown.getControl().getDownlinks().get(pDownLinkIndex);
    FLink tUpLink = (FLink) pViewWithUp.getControl().getUplinks().get(pUpLinkIndex);
    // A refused attach changes neither the links nor the profile.
    if (!tDownLink.canAttach(tUpLink)) {
      return;
    }
    /** first: attach each view, which updates also its link data */
    tDownLink.attach(tUpLink);
    /** second: create a connection information node in configuration */
    if (pViewWithDown instanceof FView && pViewWithUp instanceof FView) {
      FView tDownView = (FView) pViewWithDown;
      FView tUpView = (FView) pViewWithUp;
      // Ids count up from 1 for each run. loadConnections clears the node before attaching, so new
      // ids do not meet old node names.
      int tId = getConnectionNumber();
      int tDown = tDownView.getViewNumber();
      int tUp = tUpView.getViewNumber();

      FNode tNode = mConnectionsNode.node(String.valueOf(tId));
      tNode.putProperty("down", tDown);
      tNode.putProperty("downIndex", pDownLinkIndex);
      tNode.putProperty("up", tUp);
      tNode.putProperty("upIndex", pUpLinkIndex);
      if (mConnections == null) {
        mConnections = new ArrayList<ConnectionData>();
      }
      mConnections.add(new ConnectionData(tId, tDown, pDownLinkIndex, tUp, pUpLinkIndex));
    }
  }

  /**
   * Detaches two views over its interfaces.
   * 
   * This method detaches downward view with its down-link from
   * the upward view with its up-link. This method shall be used by
   * the control views for disconnecting views, but it can be also used
   * to automate the detaches in order of the application process.
   * @param pViewWithDown downward view.
   * @param pDownLinkIndex index in downlink list of downward view.
   * @param pViewWithUp upward view.
   * @param pUpLinkIndex index in uplink list of upward view.
   */
  public void detachViews(IView pViewWithDown, int pDownLinkIndex, IView pViewWithUp, int pUpLinkIndex)
  {
    FLink tDownLink = (FLink) pViewWithDown.getControl().getDownlinks().get(pDownLinkIndex);
    FLink tUpLink = (FLink) pViewWithUp.getControl().getUplinks().get(pUpLinkIndex);
    tDownLink.detach(tUpLink);

    if (pViewWithDown instanceof FView && pViewWithUp instanceof FView) {
      FView tDownView = (FView) pViewWithDown;
      FView tUpView = (FView) pViewWithUp;
      int tDown = tDownView.getViewNumber();
      int tUp = tUpView.getViewNumber();
      // delete the connection entry
      for (int i = mConnections.size() - 1; i >= 0; i--) {
        ConnectionData tData = mConnections.get(i);
        if (tData.mDown == tDown && tData.mDownIndex == pDownLinkIndex && tData.mUp == tUp
            && tData.mUpIndex == pUpLinkIndex) {
          mConnectionsNode.removeNode(String.valueOf(tData.mId));
          mConnections.remove(i);
          return;
        }
      }
    }
  }

  /**
   * @return the next connection number.
   */
  private static int getConnectionNumber()
  {
    // Pre-increment, so the first id is 1.
    return ++sLastNumber;
  }
}
