/*
 * Shows a modal dialog where the user picks one of the profiles from FProfileManager, or types a
 * new name, and confirms to save the current configuration as that profile. createDialogArea
 * builds the combo, the description field and the readonly notice, and wires one shared listener
 * to them. createContents then runs the first sync, once the OK button exists. Each combo or text
 * event flows into updateProfileFromCombo or updateProfileDescription, which rewrite the single
 * mSelectedProfile instance in place. getProfile hands that instance to the caller.
 */
package de.jallefen.project.workbench.app.profile;

import de.jallefen.app.FApp;
import de.jallefen.app.FAppProfile;
import de.jallefen.project.workbench.util.FColors;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Simple dialog to choose a start profile or save the current configuration as profile.
 */
public class FProfileSaveDialog extends TitleAreaDialog
{
  /**
   * Profiles are read once, when the dialog is constructed. The combo items are added in this same
   * order, so a combo selection index is also an index into this list.
   */
  private List<FAppProfile> mProfiles = FProfileManager.getInstance().getProfiles();
  /**
   * One instance is reused for the dialog's whole lifetime, and each update overwrites its fields
   * instead of replacing it.
   */
  private FAppProfile mSelectedProfile = new FAppProfile();

  protected Combo mComboProfile;
  protected StyledText mTxtDescription;
  private Label mReadonly;
  /**
   * Both colors are saved at build time so the description field can switch to the parent's
   * background when a profile is readonly and back to its own default otherwise.
   */
  private Color mTxtBackgroundParent;
  private Color mTxtBackgroundDefault;

  /**
   * Default constructor.
   * 
   * @param pShell the parent shell.
   */
  public FProfileSaveDialog(Shell pShell)
  {
    super(pShell);
  }

  /* (non-Javadoc)
   * @see org.eclipse.jface.dialogs.Dialog#createContents(org.eclipse.swt.widgets.Composite)
   */
  @Override
  protected Control createContents(Composite pParent)
  {
    // call super method
    Control tContents = super.createContents(pParent);

    // set texts
    this.getShell().setText(FApp.App.getVersion().getName());
    this.setTitle("Save profile");
    this.setMessage("Save your current configuration as a start profile.",
        IMessageProvider.INFORMATION);

    // adjust shell size
    this.getShell().pack();
    Point tSize = this.getShell().getSize();

    // center dialog on screen
    Rectangle tScreen = this.getShell().getDisplay().getBounds();
    // For a 1920x1080 screen and a 600x400 shell, the origin is (660, 340). The first sync runs
    // here rather than in createDialogArea because the OK button it toggles exists only after
    // super.createContents has built the button bar.
    this.getShell().setBounds((tScreen.width - tSize.x) / 2, (tScreen.height - tSize.y) / 2,
        tSize.x, tSize.y);

    // update selected profile from combo box
    this.updateProfileFromCombo();

    return tContents;
  }

  /* (non-Javadoc)
   * @see org.eclipse.jface.dialogs.TitleAreaDialog#createDialogArea(org.eclipse.swt.widgets.Composite)
   */
  @Override
  protected Control createDialogArea(Composite pParent)
  {
    Composite tArea = (Composite) super.createDialogArea(pParent);
    Composite tContent = new Composite(tArea, SWT.NONE);
    GridLayout tGridLayout = new GridLayout(2, false);
    tGridLayout.horizontalSpacing = 0;

    GridData tGridData = new GridData(SWT.FILL, SWT.CENTER, true, true);

    tContent.setLayout(tGridLayout);
    tContent.setLayoutData(tGridData);

    // The 20 pixel indent sets the right-hand widgets apart from the labels, matching the indents
    // on the description and readonly widgets.
    GridData tIndentData = new GridData(SWT.FILL, SWT.CENTER, true, true);
    tIndentData.horizontalIndent = 20;

    // add label
    Label tLabel = new Label(tContent, SWT.FLAT);
    tLabel.setText("Profiles");

    // add combo box
    mComboProfile = new Combo(tContent, SWT.DROP_DOWN | SWT.FLAT);
    mComboProfile.setLayoutData(tIndentData);

    // add profiles to the combo box
    for (FAppProfile tProfile : this.mProfiles)
    {
      mComboProfile.add(tProfile.getShortDescription());
    }

    // preselect current profile
    int tIndex = mComboProfile.indexOf(FApp.AppDb.getProfile().getShortDescription());
    // Falls back to the first entry when the active profile's short description is not in the
    // list. With an empty list nothing is selected, so the first sync sees index -1 and empty
    // text.
    mComboProfile.select((tIndex >= 0) ? tIndex : 0);

    // add description label
    GridData tG = new GridData(SWT.LEFT, SWT.TOP, true, true);
    // Spanning two rows keeps this label beside both the text field and the readonly notice, which
    // pushes the notice into the right column.
    tG.verticalSpan = 2;
    Label tLblDesc = new Label(tContent, SWT.FLAT);
    tLblDesc.setText("Description");
    tLblDesc.setLayoutData(tG);

    // add description text field
    mTxtDescription = new StyledText(tContent, SWT.MULTI | SWT.BORDER | SWT.FLAT);
    mTxtDescription.setWordWrap(true);
    GC gc = new GC(mTxtDescription);
    FontMetrics fm = gc.getFontMetrics();
    // Sizes the field to about 50 average-width characters by 4 lines of the widget's font; the GC
    // is only needed for these metrics.
    int width = 50 * fm.getAverageCharWidth();
    int height = 4 * fm.getHeight();
    gc.dispose();
    tGridData = new GridData(SWT.FILL, SWT.TOP, true, true);
    tGridData.heightHint = height;
    tGridData.widthHint = width;
    tGridData.horizontalIndent = 20;
    mTxtDescription.setLayoutData(tGridData);
    this.mTxtBackgroundDefault = mTxtDescription.getBackground();
    this.mTxtBackgroundParent = tContent.getBackground();

    // add read only info label
    mReadonly = new Label(tContent, SWT.FLAT);
    mReadonly.setText("");
    tGridData = new GridData(SWT.FILL, SWT.CENTER, true, true);
    tGridData.horizontalIndent = 20;
    mReadonly.setLayoutData(tGridData);

    // add listeners
    Listener tListener = new Listener()
    {
      public void handleEvent(Event pEvent)
      {
        // One listener serves both widgets, so each case checks the source widget. KeyUp on the
        // description only copies its text, while any combo event resolves the whole profile
        // again.
        switch (pEvent.type)
        {
          case SWT.KeyUp:
            if (pEvent.widget.equals(mComboProfile)) FProfileSaveDialog.this
                .updateProfileFromCombo();
            else if (pEvent.widget.equals(mTxtDescription)) FProfileSaveDialog.this
                .updateProfileDescription();
            break;

          case SWT.Selection:
            if (pEvent.widget.equals(mComboProfile)) FProfileSaveDialog.this
                .updateProfileFromCombo();
            break;

          case SWT.Modify:
            if (pEvent.widget.equals(mComboProfile)) FProfileSaveDialog.this
                .updateProfileFromCombo();
            break;
        }
      }
    };

    // The listeners are attached after the preselection above, so that select call triggers no
    // update. Modify and KeyUp cover typed names, and Selection covers picks from the list.
    mComboProfile.addListener(SWT.Selection, tListener);
    mComboProfile.addListener(SWT.Modify, tListener);
    mComboProfile.addListener(SWT.KeyUp, tListener);
    mTxtDescription.addListener(SWT.KeyUp, tListener);

    return tArea;
  }

  /**
   * Updates the short and long description from the current selected profile.
   */
  protected void updateProfileFromCombo()
  {
    // Gives the fresh id and file name when a new profile is needed: a value of 12345 yields id
    // "12345" and file "12345.xml" under path "user_app".
    long tId = System.currentTimeMillis();

    // find the current selected profile in the list
    int tIndex1 = this.mComboProfile.getSelectionIndex();
    int tIndex2 = -1;
    for (int i = 0; i < this.mProfiles.size(); i++)
    {
      if (this.mProfiles.get(i).getShortDescription().equals(this.mComboProfile.getText()))
      {
        tIndex2 = i;
        break;
      }
    }
    // A list selection wins. Otherwise the typed text is matched by exact short description, and
    // the first match wins. With neither, tProfile stays null and the entry counts as a new
    // profile.
    FAppProfile tProfile = (tIndex1 != -1) ? this.mProfiles.get(tIndex1) : (tIndex2 != -1)
        ? this.mProfiles.get(tIndex2) : null;
    boolean tReadonly = (tProfile == null) ? false : (tProfile.getReadonly() > 0);

    // complete selected profile data
    this.mSelectedProfile.setId(!tReadonly && tProfile != null ? tProfile.getId() : Long
        .toString(tId));

    // The matched profile's id, path and file are kept only when it is editable. A readonly or
    // unmatched entry gets the timestamp-based values, while the descriptions are still copied
    // from any match.
    this.mSelectedProfile.setPath(!tReadonly && tProfile != null ? tProfile.getPath() : "user_app");

    this.mSelectedProfile.setFile(!tReadonly && tProfile != null ? tProfile.getFile() : tId
        + ".xml");

    this.mSelectedProfile.setShortDescription(tProfile != null ? tProfile.getShortDescription()
        : this.mComboProfile.getText());

    // For an unmatched name, the long description is taken from the text field, so typing a new
    // name keeps what was already written.
    this.mSelectedProfile.setLongDescription(tProfile != null ? tProfile.getLongDescription()
        : (mTxtDescription != null ? mTxtDescription.getText() : ""));
    
    // The result is always marked writable, even when it was derived from a readonly profile.
    this.mSelectedProfile.setReadonly(0);

    // update long description
    this.mTxtDescription.setText(this.mSelectedProfile.getLongDescription());

    // mark text widget and readonly label when selected profile is readonly
    this.mTxtDescription.setEnabled(!tReadonly);
    // A readonly profile disables editing, swaps the background, shows a red notice and disables
    // OK, so it can't be confirmed. Any other choice restores all four.
    this.mTxtDescription.setEditable(!tReadonly);
    this.mTxtDescription
        .setBackground(tReadonly ? this.mTxtBackgroundParent : this.mTxtBackgroundDefault);
    this.mReadonly.setText(tReadonly ? "This profile is readonly." : "");
    this.mReadonly.setForeground(tReadonly ? FColors.RED : FColors.BLACK);

    // disabled or enabled okay button
    this.getButton(IDialogConstants.OK_ID).setEnabled(!tReadonly);
  }

  /**
   * Updates the long description from the text widget content.
   */
  protected void updateProfileDescription()
  {
    // Only the long description changes here; the id, file and names stay as the last combo update
    // set them.
    this.mSelectedProfile.setLongDescription(this.mTxtDescription.getText());
    System.out.println(this.mSelectedProfile.getLongDescription());
  }

  /**
   * Gets the selected profile.
   * 
   * @return the selected profile.
   */
  public synchronized FAppProfile getProfile()
  {
    // Returns the live instance the dialog keeps editing, not a copy.
    return this.mSelectedProfile;
  }
}
