/*
 * Creates each wizard page by passing the page's "id" text, its JSON node and the full wizard JSON
 * to PageRegistry; any exception is logged and null is returned as the page.
 */
package de.jallefen.project.workbench.wizard;

import com.fasterxml.jackson.databind.JsonNode;

import de.jallefen.project.workbench.wizard.pages.WizardPage;

import org.eclipse.swt.widgets.Display;

public class ConfigWizard extends AbstractWizard
{
    public ConfigWizard(Display display, JsonNode wizardData)
    {
        super(display, wizardData);
    }

    @Override
    protected WizardPage createPage(JsonNode pageData)
    {
        try  {
            return PageRegistry.createInstance(pageData.get("id").asText(), pageData, getWizardData());
        } catch (Exception e)  {
            logger.error("Exception while creating a WizardPage instance: {}", e);
            return null;
        }
    }
}
