package de.jallefen.plugins.port;

import org.eclipse.swt.widgets.Composite;

/**
 * Base of the settings panes of a port item ({@link FPortItem}): a pane puts its widgets straight into the
 * settings container of the item and writes each change to the port settings at once.
 */
public abstract class FAbstractSettingsPane {

  /** the settings container of the port item */
  protected Composite mContainer;
  /** the port item */
  protected FPortItem mPortItem;
  /** the port whose settings are shown */
  protected FAbstractPort mPort;

  /**
   * Creates the pane and its widgets ({@link #createContent()}).
   * 
   * @param pContainer
   *          the settings container of the port item
   * @param pItem
   *          the port item
   * @param pPort
   *          the port whose settings are shown
   */
  public FAbstractSettingsPane(Composite pContainer, FPortItem pItem, FAbstractPort pPort) {
    mContainer = pContainer;
    mPortItem = pItem;
    mPort = pPort;
    createContent();
  }

  /**
   * Creates the widgets in the container.
   */
  protected abstract void createContent();

  /**
   * Disposes the widgets (the port type changes).
   */
  protected abstract void deleteContent();

  /**
   * Enables or disables the widgets as the port opens or closes.
   * 
   * @param pIsConnected
   *          <code>true</code> when the port is connected
   */
  protected abstract void portConnected(boolean pIsConnected);
}
