package de.jallefen.plugins.port;

import de.jallefen.object.tree.FNode;

/**
 * Base of the settings of a port. The settings live as properties of a node of the port view's
 * configuration (<code>ports/&lt;id&gt;/porttype</code> in the profile), so they are saved with the profile.
 */
public abstract class FAbstractPortSettings {

  /** node holding the settings as properties */
  protected FNode mConfig;

  /**
   * @param pConfig
   *          node holding the settings as properties
   */
  public FAbstractPortSettings(FNode pConfig) {
    mConfig = pConfig;
  }
}
