package de.jallefen.project.workbench.wizard.pages;

/**
 * The page ids of {@link de.jallefen.plugins.wizard.pages.EWizardPageId}, for {@link
 * de.jallefen.project.workbench.wizard.AbstractWizard}: each page is the plugin wizard's page of the same id, seen
 * through {@link WizardPage}.
 */
public enum EWizardPageId {
    WELCOME_WIZARD,
    SERIAL_PORT_SELECTION,
    SEND_COMMANDS,
    SEND_COMMANDS_VIEW;

    /** @return the class of the page, made with its page and wizard data (<code>(JsonNode, JsonNode)</code>) */
    public Class<? extends WizardPage> getPageClass() {
        return WizardPage.class;
    }
}
