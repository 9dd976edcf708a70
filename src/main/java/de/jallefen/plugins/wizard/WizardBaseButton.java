package de.jallefen.plugins.wizard;

/**
 * A button of a wizard page as the design file names it: what it does ({@link EButton}), its caption and whether
 * it can be pressed. Buttons that lead to another page are {@link WizardTargetButton}s.
 */
public class WizardBaseButton {

  private EButton mButtonId = EButton.IGNORE;
  private String mCaption = "";
  private boolean mEnabled = true;

  /** @return what the button does */
  public EButton getButtonId() {
    return mButtonId;
  }

  /** @param pButtonId what the button does */
  public void setButtonId(EButton pButtonId) {
    mButtonId = pButtonId;
  }

  /** @return the text on the button */
  public String getCaption() {
    return mCaption;
  }

  /** @param pCaption the text on the button */
  public void setCaption(String pCaption) {
    mCaption = pCaption;
  }

  /** @return true if the button can be pressed */
  public boolean isEnabled() {
    return mEnabled;
  }

  /** @param pEnabled true if the button can be pressed */
  public void setEnabled(boolean pEnabled) {
    mEnabled = pEnabled;
  }
}
