/*
 * A command whose text is the fixed string Msg.Version.Complete.Ext. All behaviour comes from
 * FPfalCommand, which gets the session, this string and the receiver for replies and timeouts.
 */
package de.jallefen.module.deviceserver.command.impl;

import de.jallefen.module.deviceserver.command.FPfalCommand;
import de.jallefen.module.deviceserver.command.ICommandReceiver;
import de.jallefen.module.deviceserver.session.FAbstractSession;

public class FMsgVersionCompleteExtCommand extends FPfalCommand {

	// constants
	
	private static final String COMMAND = "Msg.Version.Complete.Ext";
	
	
	
	// constructors
	
	public FMsgVersionCompleteExtCommand(final FAbstractSession pSession, ICommandReceiver pReceiver) {
		super(pSession, COMMAND, pReceiver);
	}
	
}
