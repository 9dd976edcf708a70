package de.jallefen.project.workbench;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.Level;
import de.jallefen.plugins.output.FOutputView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Appender of the workbench's log output to its output views
 * ({@link de.jallefen.project.workbench.app.IWorkbench#getOutputAppender()}): set with
 * {@link FLogger#setAppender(FLogger.IAppender)}, it hands each logged line with its level to the open views.
 */
public class FOutputAppender implements FLogger.IAppender
{
  private final List<FOutputView> mViews = new CopyOnWriteArrayList<>();

  /**
   * Shows the log lines in a view too, until it is disposed.
   * 
   * @param pView
   *          the output view
   */
  public void addView(final FOutputView pView) {
    mViews.add(pView);
  }

  /**
   * Hands a log line to the open views.
   * 
   * @param pLevel
   *          the level of the message
   * @param pName
   *          the name of the logger
   * @param pMessage
   *          the message
   */
  @Override
  public void append(final Level pLevel, final String pName, final String pMessage) {
    mViews.removeIf(FOutputView::isDisposed);
    for (FOutputView tView : mViews) {
      tView.log(pLevel, pName, pLevel + " " + pName + " - " + pMessage + "\n");
    }
  }
}
