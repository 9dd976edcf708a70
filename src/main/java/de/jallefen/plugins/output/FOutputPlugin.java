package de.jallefen.plugins.output;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtAction;
import de.jallefen.app.swt.FSwtActionManager;
import de.jallefen.logging.FLogger;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.project.workbench.FOutputAppender;
import de.jallefen.project.workbench.app.IWorkbench;
import de.jallefen.view.widgets.FView;

/**
 * Plugin of the output view: shows the workbench's log lines, coloured by level.
 */
public class FOutputPlugin extends FPlugin {
  private final FOutputControlFactory mFactory = new FOutputControlFactory();
  private FOutputAppender mAppender;

  /**
   * Takes the workbench's output appender (or a new one), hands it the log lines and binds the action "output_show".
   * 
   * @return true
   */
  @Override
  public boolean start() {
    mAppender = FApp.App instanceof IWorkbench ? ((IWorkbench) FApp.App).getOutputAppender() : null;
    if (mAppender == null) {
      mAppender = new FOutputAppender();
    }
    FLogger.setAppender(mAppender);
    FSwtActionManager.getManager().addCallback("output_show", this, "showControl");
    return true;
  }

  /**
   * Stops handing out the log lines and unbinds the action.
   * 
   * @return true
   */
  @Override
  public boolean stop() {
    FLogger.setAppender(null);
    FSwtActionManager.getManager().removeCallback(this, "showControl");
    return true;
  }

  /**
   * @return the appender that hands the log lines to the views
   */
  public synchronized FOutputAppender getAppender() {
    return mAppender;
  }

  /**
   * Opens a new output view.
   * 
   * @param pAction
   *          the action fired
   */
  public void showControl(final FSwtAction pAction) {
    mFactory.getControl(this);
  }

  /**
   * Restores a saved output view.
   * 
   * @param pTree
   *          the saved view
   * @return the view
   */
  @Override
  public FView loadView(final FNode pTree) {
    return mFactory.getControl(this, pTree).getView();
  }
}
