package de.jallefen.project.workbench.wizard.pages;

import com.fasterxml.jackson.databind.JsonNode;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.plugins.wizard.PageRegistry;
import de.jallefen.project.workbench.wizard.AbstractWizard;
import de.jallefen.project.workbench.wizard.WizardBaseButton;
import de.jallefen.project.workbench.wizard.WizardTargetButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A page of {@link AbstractWizard}: the plugin wizard's page of the same id
 * ({@link de.jallefen.plugins.wizard.pages.WizardPage}), with its buttons in this package's types.
 */
public class WizardPage {
    private final FLogger mLogger = FLoggerFactory.getLogger(getClass());

    private final de.jallefen.plugins.wizard.pages.WizardPage mPage;
    private final List<WizardBaseButton> mButtons = new ArrayList<>();
    private final Map<WizardBaseButton, de.jallefen.plugins.wizard.WizardTargetButton> mTargets = new HashMap<>();

    /**
     * @param pPageData the page's entry in the design file
     * @param pWizardData the whole design
     * @throws Exception if the plugin wizard has no page of that id
     */
    public WizardPage(JsonNode pPageData, JsonNode pWizardData) throws Exception {
        mPage = PageRegistry.createInstance(pPageData.get("id").asText(), pPageData, pWizardData);
        for (de.jallefen.plugins.wizard.WizardBaseButton tButton : mPage.getWizardButtons()) {
            WizardBaseButton tOwn = (tButton instanceof de.jallefen.plugins.wizard.WizardTargetButton) ? new WizardTargetButton()
                : new WizardBaseButton();
            tOwn.setButtonId(tButton.getButtonId());
            tOwn.setCaption(tButton.getCaption());
            tOwn.setEnabled(tButton.isEnabled());
            if (tOwn instanceof WizardTargetButton) {
                de.jallefen.plugins.wizard.WizardTargetButton tTarget = (de.jallefen.plugins.wizard.WizardTargetButton) tButton;
                ((WizardTargetButton) tOwn).setTarget(EWizardPageId.valueOf(tTarget.getTarget().name()));
                mTargets.put(tOwn, tTarget);
            }
            mButtons.add(tOwn);
        }
    }

    /** @return the id of the page */
    public EWizardPageId getId() {
        return EWizardPageId.valueOf(mPage.getId().name());
    }

    /** @return the buttons the wizard shows below the page */
    public List<WizardBaseButton> getWizardButtons() {
        return mButtons;
    }

    /** @param pWizard the wizard to show the page in */
    public void show(AbstractWizard pWizard) {
        mPage.show(pWizard.getContentPane());
    }

    /** @param pWizard the wizard that shows the page */
    public void hide(AbstractWizard pWizard) {
        mPage.hide(pWizard.getContentPane());
    }

    /** Disposes the page's controls. */
    public void dispose() {
        mPage.dispose();
    }

    /** @return true if the wizard may close on Finish */
    public boolean canFinish() {
        return mPage.canFinish();
    }

    /** @return true if the wizard may close on Cancel */
    public boolean onCancel() {
        return mPage.onCancel();
    }

    /** @return true if the wizard may go on to the next page (false if the page's work failed) */
    public boolean onNext() {
        try {
            return mPage.onNext();
        } catch (IOException tE) {
            mLogger.error("Page {} can't go on: {}", getId(), tE);
            return false;
        }
    }

    /** @return true if the wizard may go back */
    public boolean onPrevious() {
        return mPage.onPrevious();
    }

    /**
     * @param pButton the button pressed
     * @return the page the button leads to
     */
    public EWizardPageId getNextPage(WizardTargetButton pButton) {
        de.jallefen.plugins.wizard.pages.EWizardPageId tNext = mPage.getNextPage(mTargets.get(pButton));
        return (tNext == null) ? null : EWizardPageId.valueOf(tNext.name());
    }
}
