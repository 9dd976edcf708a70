package de.jallefen.plugins.wizard.pages;

/**
 * The pages the wizard knows; the design file (<code>data/wizard/wizard-design.json</code>) names them by these ids.
 */
public enum EWizardPageId {
  WELCOME_WIZARD(PageWelcomeWizard.class),
  SERIAL_PORT_SELECTION(PageSerialPortSelection.class),
  SEND_COMMANDS(SendCommands.class),
  SEND_COMMANDS_VIEW(SendCommandsView.class);

  private final Class<? extends WizardPage> mPageClass;

  EWizardPageId(Class<? extends WizardPage> pPageClass) {
    mPageClass = pPageClass;
  }

  /** @return the class of the page, made with its page and wizard data (<code>(JsonNode, JsonNode)</code>) */
  public Class<? extends WizardPage> getPageClass() {
    return mPageClass;
  }
}
