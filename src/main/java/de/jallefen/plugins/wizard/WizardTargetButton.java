/*
 * Adds a settable target page id to the base wizard button.
 */
package de.jallefen.plugins.wizard;

import de.jallefen.plugins.wizard.pages.EWizardPageId;

public class WizardTargetButton extends WizardBaseButton {

  private EWizardPageId target;

  public EWizardPageId getTarget() {
    return target;
  }

  public void setTarget(EWizardPageId target) {
    this.target = target;
  }
}
