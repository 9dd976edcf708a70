/*
 * Shows log messages in a read-only, scrollable console window, with each message coloured by its
 * level. log can be called from any thread. It passes the work to the UI thread with asyncExec,
 * which appends the text, colours the new range and scrolls to the bottom. When the view is new
 * and not restored, the constructor records in its config node how to recreate it. clear hands the
 * reset to the plugin controller and then updates the view.
 */
package de.jallefen.plugins.output;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.logging.Level;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FControl;
import de.jallefen.project.workbench.util.FColors;
import de.jallefen.view.widgets.FSimpleView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;

/**
 * Output view.
 */
public class FOutputView extends FSimpleView {

  private FLogger      mLogger                                  = FLoggerFactory.getLogger(FOutputView.class);
  private StyledText   mConsole;

  /**
   * Creates a console view.
   * 
   * @param pControl
   *          plugin controller
   * @param pSaved
   *          saved configuration node, or null
   */
  public FOutputView(final FControl pControl, final FNode pSaved) {
    super(pControl, pSaved, SWT.SHELL_TRIM);
    setText("System console");
    // With no saved node, this view is new. The plugin name and the "output_show" create action
    // are stored so the view can be recreated later, and a default size of 700x200 is set.
    if (pSaved == null) {
      getConfigNode().putProperty("plugin", pControl.getPlugin().getName());
      getConfigNode().putProperty("create", "output_show");
      setSize(700, 200);
    }
    // Focus and activation go to the application's main shell, not to this view.
    FSwtApp.SwtApp.getShell().forceFocus();
    FSwtApp.SwtApp.getShell().forceActive();
  }

  /**
   * Creates the content components.
   */
  @Override
  protected void createContents() {
    final GridLayout tGridLayout = new GridLayout(1, false);
    tGridLayout.marginWidth = 0;
    tGridLayout.marginHeight = 0;
    final GridData tGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
    this.setLayout(tGridLayout);
    this.setLayoutData(tGridData);
    // The view and the console share one GridLayout and one GridData, so the console fills the
    // whole view with zero margins.
    mConsole = new StyledText(this, SWT.MULTI | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL);
    mConsole.setLayout(tGridLayout);
    mConsole.setLayoutData(tGridData);
    // The console holds at most 100000 characters.
    mConsole.setTextLimit(100000);
  }

  /**
   * Appends a message to the console asynchronously on the UI thread.
   * 
   * @param pLevel
   *          message level
   * @param pLoggerName
   *          logger name
   * @param pMessage
   *          message to log
   */
  public void log(final Level pLevel, final String pLoggerName, final String pMessage) {
    // Skips scheduling work for a view that is already disposed.
    if (isDisposed()) {
      return;
    }
    final FSwtApp tApp = (FSwtApp) FApp.App;
    // asyncExec queues the update on the display thread and returns at once, so callers on other
    // threads never touch the widget directly.
    tApp.getDisplay().asyncExec(new Runnable() {
      @Override
      public void run() {
        // Checked again because the view can be disposed between queuing the update and running
        // it.
        if (!isDisposed()) {
          final StyleRange style1 = new StyleRange();
          // The range starts at the character count taken before the append. For example, with 50
          // characters present and the message "abc\n", the colour covers characters 50 to 53.
          style1.start = getConsole().getCharCount();
          style1.length = pMessage.length();
          // TRACE is dark gray, DEBUG black, INFO blue, WARN orange, and ERROR and FATAL red. Any
          // other level falls back to black.
          switch (pLevel) {
          case TRACE:
            style1.foreground = FColors.DARK_GRAY;
            break;
          case DEBUG:
            style1.foreground = FColors.BLACK;
            break;
          case INFO:
            style1.foreground = FColors.BLUE;
            break;
          case WARN:
            style1.foreground = FColors.ORANGE;
            break;
          case ERROR:
            style1.foreground = FColors.RED;
            break;
          case FATAL:
            style1.foreground = FColors.RED;
            break;
          default:
            style1.foreground = FColors.BLACK;
            break;
          }
          getConsole().append(pMessage);
          getConsole().setStyleRange(style1);
          // Setting the top index to the line count scrolls the console to its last line, so the
          // newest message stays visible.
          getConsole().setTopIndex(getConsole().getLineCount());
        }
      }
    });
  }

  protected final synchronized StyledText getConsole() {
    return mConsole;
  }

  @Override
  public void clear() {
    ((FOutputControl)getControl()).resetValues();
    update();
  }
}
