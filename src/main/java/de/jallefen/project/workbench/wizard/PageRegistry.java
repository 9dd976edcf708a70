/*
 * Maps every EWizardPageId to the page class it names, once in the static initializer, and creates
 * pages by reflection. One createInstance uses the no-argument constructor; the other converts a
 * string id with valueOf and calls a constructor taking two JsonNode arguments, page data then
 * wizard data.
 */
package de.jallefen.project.workbench.wizard;

import com.fasterxml.jackson.databind.JsonNode;

import de.jallefen.project.workbench.wizard.pages.EWizardPageId;
import de.jallefen.project.workbench.wizard.pages.WizardPage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PageRegistry {

    private static final Map<EWizardPageId, Class<? extends WizardPage>> registry = new ConcurrentHashMap<>();

    static {
        for (EWizardPageId pageId : EWizardPageId.values())  {
           registry.put(pageId, pageId.getPageClass());
        }
    }

    public static WizardPage createInstance(EWizardPageId id) throws Exception  {
        Class<? extends WizardPage> clazz = registry.get(id);

        if (clazz == null)  {
            throw new Exception("No such page type");
        }

        return clazz.getDeclaredConstructor().newInstance();
    }

    public static WizardPage createInstance(String id, JsonNode pagesInfo, JsonNode wizardInfo) throws Exception  {
        // valueOf throws IllegalArgumentException for unknown text before the null check is
        // reached.
        Class<? extends WizardPage> clazz = registry.get(EWizardPageId.valueOf(id));

        if (clazz == null)  {
            throw new Exception("No such page type");
        }

        return clazz.getDeclaredConstructor(JsonNode.class, JsonNode.class).newInstance(pagesInfo, wizardInfo);
    }
}
