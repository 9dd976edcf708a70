package de.jallefen.view;

import de.jallefen.plugins.FControl;

/**
 * A view (a window of a plugin) as handled by the view manager, the view and connection controls
 * and the workbench: it has a control with up- and downlinks, a caption, and its content can be cleared.
 */
public interface IView
{
  /**
   * Returns the control of the view, which holds its up- and downlinks.
   * @return the control of the view.
   */
  FControl getControl();

  /**
   * Clears the content of the view.
   */
  void clear();

  /**
   * Returns the caption (title) of the view.
   * @return the caption.
   */
  String getCaption();
}
