package de.jallefen.plugins.output;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.FSingleViewControl;
import de.jallefen.view.FViewManager;

import org.eclipse.swt.graphics.Rectangle;

/**
 * Control of an output view: shows the workbench's log lines in it.
 */
public class FOutputControl extends FSingleViewControl {

  /**
   * Creates the view and hands it the log lines of the plugin's appender.
   * 
   * @param pPlugin
   *          the output plugin
   * @param pNode
   *          the saved view, or null
   */
  public FOutputControl(final FPlugin pPlugin, final FNode pNode) {
    super(pPlugin, pNode);
    FOutputView tView = new FOutputView(this, pNode);
    setView(tView);
    ((FOutputPlugin) pPlugin).getAppender().addView(tView);
    if (pNode == null) {
      FViewManager.getManager().addView(tView);
    } else {
      Rectangle tBounds = tView.getBounds();
      FViewManager.getManager().addView(tView, tBounds.x, tBounds.y);
    }
  }

  /**
   * Empties the view.
   */
  void resetValues() {
    ((FOutputView) getView()).getConsole().setText("");
  }
}
