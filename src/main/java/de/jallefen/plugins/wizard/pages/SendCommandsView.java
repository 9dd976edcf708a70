/*
 * Wizard page whose finish step opens the SendCommendWindow dialog over the wizard's shell with
 * this page's page and wizard data. canFinish returns true only if the content pane is still
 * undisposed once the dialog returns.
 */
package de.jallefen.plugins.wizard.pages;

import com.fasterxml.jackson.databind.JsonNode;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;

import org.eclipse.swt.widgets.Shell;

public class SendCommandsView extends BaseWizardPage {
	int sPrimaryWidth, sPrimaryHeight;
	FLogger mLogger = FLoggerFactory.getLogger(this.getClass());

	public SendCommandsView(JsonNode pPageData, JsonNode pWizardData) {
		super(pPageData, pWizardData);
	}

	public void startSend(Shell pParentShell) {
		SendCommendWindow SendWindow = new SendCommendWindow(pParentShell, pageData, wizardData);
		SendWindow.open();

	}

	@Override
	public boolean canFinish() {
		startSend(getmContentPane().getShell());
		return !getmContentPane().isDisposed(); // the reload of "Finish and Open" closed the wizard already
	}
}
