/*
 * Wizard page with no controls or logic of its own; everything comes from BaseWizardPage.
 */
package de.jallefen.plugins.wizard.pages;

import com.fasterxml.jackson.databind.JsonNode;

public class PageWelcomeWizard extends BaseWizardPage {

	public PageWelcomeWizard(JsonNode pPageData, JsonNode pWizardData) {
		super(pPageData, pWizardData);
	}
}
