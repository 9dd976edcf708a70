package de.jallefen.plugins.output;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.IControlFactory;

/**
 * Makes the controls of the output views.
 */
public class FOutputControlFactory implements IControlFactory {

  /**
   * @param pPlugin
   *          the output plugin
   * @return a new control with a new view
   */
  public FOutputControl getControl(final FPlugin pPlugin) {
    return getControl(pPlugin, null);
  }

  /**
   * @param pPlugin
   *          the output plugin
   * @param pNode
   *          the saved view, or null
   * @return a new control with its view
   */
  public synchronized FOutputControl getControl(final FPlugin pPlugin, final FNode pNode) {
    return new FOutputControl(pPlugin, pNode);
  }
}
