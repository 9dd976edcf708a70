package de.jallefen.plugins;

import de.jallefen.object.tree.FNode;

/**
 * Lifecycle of a plugin: init with its configuration, then start, and stop.
 */
public interface IPlugin
{
  // -- Methoden -----------------------------------------------------------
  /**
   * This method is used to initialize a plugin.
   * @param pNode the configuration for this plugin.
   * @return true on success, false otherwise.
   */
  boolean init ( FNode pNode );

  public boolean start();
  public boolean stop();
}
