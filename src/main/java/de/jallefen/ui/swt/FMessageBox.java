package de.jallefen.ui.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

/**
 * A message box like the SWT MessageBox, shown in the centre of the given monitor.
 * 
 * The style takes the same bits: one icon (SWT.ICON_ERROR, ICON_INFORMATION, ICON_QUESTION,
 * ICON_WARNING, ICON_WORKING), the buttons (SWT.OK, CANCEL, YES, NO, ABORT, RETRY, IGNORE;
 * SWT.OK when none is given) and the modality (SWT.APPLICATION_MODAL when none is given).
 */
public class FMessageBox {

  /** the buttons in the order shown **/
  private static final int[]    sButtons     = { SWT.YES, SWT.NO, SWT.OK, SWT.ABORT, SWT.RETRY, SWT.IGNORE, SWT.CANCEL };
  /** the SWT message keys of the button texts, in the order of sButtons **/
  private static final String[] sButtonTexts = { "SWT_Yes", "SWT_No", "SWT_OK", "SWT_Abort", "SWT_Retry", "SWT_Ignore", "SWT_Cancel" };
  /** the icon bits **/
  private static final int[]    sIcons       = { SWT.ICON_ERROR, SWT.ICON_INFORMATION, SWT.ICON_QUESTION, SWT.ICON_WARNING, SWT.ICON_WORKING };

  /** the widest message line, in pixels **/
  private static final int      sMaxMessageWidth = 480;

  private final Monitor mMonitor;
  private final Shell   mParent;
  private final int     mStyle;

  private String        mText    = "";
  private String        mMessage = "";
  private int           mResult;

  /**
   * Creates a message box.
   * @param pMonitor the monitor to centre the box on; null: the monitor of the parent.
   * @param pParent the parent shell, or null.
   * @param pStyle icon, button and modality bits as for the SWT MessageBox.
   */
  public FMessageBox(Monitor pMonitor, Shell pParent, int pStyle) {
    mMonitor = pMonitor;
    mParent = pParent;
    mStyle = pStyle;
  }

  /**
   * Sets the title of the box.
   * @param pText the title.
   */
  public void setText(String pText) {
    mText = (pText == null) ? "" : pText;
  }

  /**
   * Sets the message of the box.
   * @param pMessage the message.
   */
  public void setMessage(String pMessage) {
    mMessage = (pMessage == null) ? "" : pMessage;
  }

  /**
   * Shows the box and waits until it is closed.
   * @return the SWT id of the button pressed (SWT.OK, SWT.YES, ...); when the box is closed otherwise
   *         SWT.CANCEL if it has a cancel button, else SWT.NO if it has a no button, else SWT.OK.
   */
  public int open() {
    Display tDisplay = (mParent != null && !mParent.isDisposed()) ? mParent.getDisplay() : Display.getDefault();

    int tModal = mStyle & (SWT.APPLICATION_MODAL | SWT.PRIMARY_MODAL | SWT.SYSTEM_MODAL);
    int tShellStyle = SWT.DIALOG_TRIM | (tModal != 0 ? tModal : SWT.APPLICATION_MODAL);
    final Shell tShell = (mParent != null && !mParent.isDisposed())
      ? new Shell(mParent, tShellStyle)
      : new Shell(tDisplay, tShellStyle);
    tShell.setText(mText);

    int[] tButtons = getButtons();
    mResult = closeResult(tButtons);

    GridLayout tLayout = new GridLayout(2, false);
    tLayout.marginWidth = 12;
    tLayout.marginHeight = 12;
    tLayout.horizontalSpacing = 12;
    tLayout.verticalSpacing = 12;
    tShell.setLayout(tLayout);

    Image tIcon = getIcon(tDisplay);
    if (tIcon != null) {
      Label tIconLabel = new Label(tShell, SWT.NONE);
      tIconLabel.setImage(tIcon);
      tIconLabel.setLayoutData(new GridData(SWT.CENTER, SWT.BEGINNING, false, false));
    }

    Label tMessage = new Label(tShell, SWT.WRAP);
    tMessage.setText(mMessage);
    GridData tMessageData = new GridData(SWT.FILL, SWT.CENTER, true, true, tIcon != null ? 1 : 2, 1);
    if (tMessage.computeSize(SWT.DEFAULT, SWT.DEFAULT).x > sMaxMessageWidth) {
      tMessageData.widthHint = sMaxMessageWidth;
    }
    tMessage.setLayoutData(tMessageData);

    Composite tButtonBar = new Composite(tShell, SWT.NONE);
    tButtonBar.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false, 2, 1));
    GridLayout tButtonLayout = new GridLayout(tButtons.length, true);
    tButtonLayout.marginWidth = 0;
    tButtonLayout.marginHeight = 0;
    tButtonBar.setLayout(tButtonLayout);

    for (int i = 0; i < tButtons.length; i++) {
      final int tId = tButtons[i];
      Button tButton = new Button(tButtonBar, SWT.PUSH);
      tButton.setText(getButtonText(tId));
      GridData tButtonData = new GridData(SWT.FILL, SWT.CENTER, true, false);
      tButtonData.widthHint = Math.max(80, tButton.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
      tButton.setLayoutData(tButtonData);
      tButton.addListener(SWT.Selection, e -> {
        mResult = tId;
        tShell.close();
      });
      if (i == 0) {
        tShell.setDefaultButton(tButton);
      }
    }

    tShell.pack();
    Rectangle tArea = getMonitorBounds(tDisplay);
    Point tSize = tShell.getSize();
    tShell.setLocation(tArea.x + (tArea.width - tSize.x) / 2, tArea.y + (tArea.height - tSize.y) / 2);

    tShell.open();
    while (!tShell.isDisposed()) {
      if (!tDisplay.readAndDispatch()) {
        tDisplay.sleep();
      }
    }
    return mResult;
  }

  /**
   * @return the ids of the buttons the style asks for, SWT.OK if it asks for none.
   */
  private int[] getButtons() {
    int tCount = 0;
    for (int tButton : sButtons) {
      if ((mStyle & tButton) != 0) {
        tCount++;
      }
    }
    if (tCount == 0) {
      return new int[] { SWT.OK };
    }
    int[] tButtons = new int[tCount];
    int j = 0;
    for (int tButton : sButtons) {
      if ((mStyle & tButton) != 0) {
        tButtons[j++] = tButton;
      }
    }
    return tButtons;
  }

  private static int closeResult(int[] pButtons) {
    int tResult = SWT.OK;
    for (int tButton : pButtons) {
      if (tButton == SWT.CANCEL) {
        return SWT.CANCEL;
      }
      if (tButton == SWT.NO) {
        tResult = SWT.NO;
      }
    }
    return tResult;
  }

  private static String getButtonText(int pButton) {
    for (int i = 0; i < sButtons.length; i++) {
      if (sButtons[i] == pButton) {
        return SWT.getMessage(sButtonTexts[i]);
      }
    }
    return "";
  }

  private Image getIcon(Display pDisplay) {
    for (int tIcon : sIcons) {
      if ((mStyle & tIcon) != 0) {
        return pDisplay.getSystemImage(tIcon);
      }
    }
    return null;
  }

  private Rectangle getMonitorBounds(Display pDisplay) {
    if (mMonitor != null) {
      return mMonitor.getBounds();
    }
    if (mParent != null && !mParent.isDisposed()) {
      return mParent.getMonitor().getBounds();
    }
    return pDisplay.getPrimaryMonitor().getBounds();
  }
}
