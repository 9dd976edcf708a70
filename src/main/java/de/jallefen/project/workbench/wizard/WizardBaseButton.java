package de.jallefen.project.workbench.wizard;

/**
 * A button of a wizard page, for {@link AbstractWizard}: the plugin wizard's button
 * ({@link de.jallefen.plugins.wizard.WizardBaseButton}) under this package's name.
 */
public class WizardBaseButton extends de.jallefen.plugins.wizard.WizardBaseButton {
}
