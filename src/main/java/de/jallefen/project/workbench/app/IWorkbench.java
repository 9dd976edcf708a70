package de.jallefen.project.workbench.app;

import de.jallefen.project.workbench.FOutputAppender;

/**
 * The main window of the workbench, as seen by the parts of the program.
 */
public interface IWorkbench
{
  /**
   * Returns the appender that passes log output on to the output view.
   * @return the output appender, or null if there is none.
   */
  FOutputAppender getOutputAppender();

  /**
   * Builds the menu and the toolbar anew from the current actions.
   */
  void updateMenuAndToolbar();
}
