package de.jallefen.plugins.wizard.pages;

import de.jallefen.plugins.wizard.WizardBaseButton;
import de.jallefen.plugins.wizard.WizardTargetButton;

import java.io.IOException;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

/**
 * A page of the wizard: the wizard shows one page at a time, with the page's buttons below it, and asks the page
 * whether it may go on, back, cancel or finish.
 */
public abstract class WizardPage {

  /** @return the id of the page */
  public abstract EWizardPageId getId();

  /** @return the buttons the wizard shows below the page */
  public abstract List<WizardBaseButton> getWizardButtons();

  /**
   * Shows the page (its controls are made on the first show).
   *
   * @param pWizard the wizard window, or the composite to show the page in
   */
  public abstract void show(Composite pWizard);

  /**
   * Hides the page.
   *
   * @param pWizard the wizard window
   */
  public abstract void hide(Composite pWizard);

  /** Disposes the page's controls. */
  public abstract void dispose();

  /** @return true if the wizard may close on Finish */
  public abstract boolean canFinish();

  /** @return true if the wizard may close on Cancel */
  public abstract boolean onCancel();

  /**
   * Called before the wizard goes on to the next page.
   *
   * @return true if it may go on
   * @throws IOException if the page's work failed
   */
  public abstract boolean onNext() throws IOException;

  /** @return true if the wizard may go back to the previous page */
  public abstract boolean onPrevious();

  /**
   * @param pButton the button pressed
   * @return the page the button leads to
   */
  public abstract EWizardPageId getNextPage(WizardTargetButton pButton);
}
