/*
 * A configuration-line command that keeps its line's position, so each answer can be mapped back
 * to its slot in the upload status array.
 */
package de.jallefen.module.deviceserver.upload.config;

import de.jallefen.module.deviceserver.command.FPfalCommand;
import de.jallefen.module.deviceserver.command.ICommandReceiver;
import de.jallefen.module.deviceserver.session.FAbstractSession;

public class ConfigUploadCommand extends FPfalCommand {
	
	private final int index;

	public ConfigUploadCommand(FAbstractSession pDeviceSession, ICommandReceiver pCommandReceiver,
			String pCommand, int pIndex) {
		super(pDeviceSession, pCommand, pCommandReceiver);
		index = pIndex;
	}

	public int getIndex() {
		return index;
	}
	
}
