package de.jallefen.plugins.wizard.pages;

import com.fasterxml.jackson.databind.JsonNode;

import de.jallefen.com.FLink;
import de.jallefen.com.FParserSeparator;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.object.pfal.FCmdObject;
import de.jallefen.plugins.FCommandHandlerModule;
import de.jallefen.plugins.port.FAbstractPort;

/**
 * Sends the wizard's PFAL commands, one at a time, to the device on the port chosen on the port page (kept in
 * {@link StorageObject} under the name <code>selectedComPort</code> of the wizard data) and waits for each answer.
 */
public class PFALCommandsSender {

	FLogger mLogger = FLoggerFactory.getLogger(getClass());

	private final String mPortName;
	private final FAbstractPort mPort;
	private final FCommandHandlerModule mModule = new FCommandHandlerModule();
	private final FLink mLink;

	/**
	 * @param pPageData the design entry of the page that sends
	 * @param pWizardData the wizard data with the chosen port name
	 */
	public PFALCommandsSender(JsonNode pPageData, JsonNode pWizardData) {
		mPortName = pWizardData.path("selectedComPort").asText();
		Object tPort = StorageObject.getObject(mPortName);
		mPort = (tPort instanceof FAbstractPort) ? (FAbstractPort) tPort : null;
		mLink = new FLink(new FParserSeparator() {
			@Override
			public void useString(String pString) {
				mModule.parseAsciiData(pString);
			}
		});
		if (mPort != null && mPort.portIsConnected()) {
			mLink.attach(mPort.getUpLink());
		}
	}

	/**
	 * Sends one command (with PFAL id and checksum) and waits for its answer (at most the command handler's time).
	 *
	 * @param pCommand the command line, e.g. <code>$PFAL,Cnf.Set,DEVICE.NAME=car</code>
	 * @return <code>SUCCESS</code> or <code>ERROR</code> as the device answered, <code>UNDEFINED</code> if there
	 *         is no port or no answer
	 */
	public String start(String pCommand) {
		if (!mLink.isAttached()) {
			mLogger.warn("No open port {} to send {}", mPortName, pCommand);
			return "UNDEFINED";
		}
		FCmdObject tCmd = mModule.writeCrcCommand(mLink, pCommand.trim(), true);
		String tResult = (tCmd == null || tCmd.mSuccess == FCmdObject.sCMD_UNDEFINED) ? "UNDEFINED"
				: (tCmd.mSuccess == FCmdObject.sCMD_SUCCESS) ? "SUCCESS" : "ERROR";
		mLogger.debug("{} -> {}", pCommand, tResult);
		return tResult;
	}

	/** Ends the sending: lets go of the port and closes it. */
	public void onConclusion() {
		mLink.detachAll();
		StorageObject.removeObject(mPortName);
		if (mPort != null) {
			try {
				mPort.closePort();
			} catch (Exception tE) {
				mLogger.error("Closing port {} failed: {}", mPortName, tE);
			}
		}
	}
}
