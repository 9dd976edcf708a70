package de.jallefen.module.deviceserver.upload.commands;

import de.jallefen.module.deviceserver.command.FPfalCommand;
import de.jallefen.module.deviceserver.command.ICommandReceiver;
import de.jallefen.module.deviceserver.resources.resource.types.EResourceType;
import de.jallefen.module.deviceserver.session.FAbstractSession;
import de.jallefen.module.deviceserver.upload.observer.message.EUploadMessage;
import de.jallefen.module.deviceserver.upload.observer.message.FUploadMessage;

public class FStringInitializeUpdateCommand extends FPfalCommand implements IUploadCommand {

	@Override
	public FUploadMessage getUploadMessage() {
		return new FUploadMessage(EUploadMessage.INITIALIZE);
	}
	
	/**
	 * Create an SYS.RUpdate.Init a.k.a. "initialize update" command string
	 * from package size and number of packages.
	 * 
	 * This command is used to prepare the module to receive a resource update.
	 * 
	 * @param pSession
	 * @param pLength the package size in byte
	 * @param pSectors the number of packages
	 * @param pCompressed if true send it compressed <br>
	 * 		        if false send it "as it is"
	 * @param pKeepConfig keeps all the current module configuration settings <br>
	 *                  default false -> keep only in-house settings
	 * @param pResume set to true to continue loading previous data 
	 */ 
	public FStringInitializeUpdateCommand(final FAbstractSession pSession, 
								  final int pLength, 
								  final int pSectors,
								  final boolean pCompressed,
								  final boolean pKeepConfig, 
								  final boolean pResume, 
								  EResourceType pType,
								  final ICommandReceiver pReceiver) {
		// No comma before the config part because getKeepConfig returns it with its own leading
		// comma. Example: FILE, new, 512 and 10 give
		// "SYS.RUpdate.Init,FILE0,new,512,10,current_cfg".
		super(pSession,
			  new StringBuilder(32)
			  .append("SYS.RUpdate.Init,").append(getType(pType,pCompressed)).append(",")
			  .append( (pResume) ? "resume," : "new," ).append(pLength).append(',').append(pSectors)
			  .append(getKeepConfig(pKeepConfig,pType,pCompressed)).toString(),
			  pReceiver);

	}

	@Override
	public String getClassName() {
		return "FStringInitializeUpdateCommand";
	}
	
	/**
	 * AGPS and FILE get fixed names, so pCompressed has no effect on them. Other types get the
	 * type name plus "_cpr" or "_raw".
	 */
	private static final String getType(EResourceType pType, boolean pCompressed) {
		switch(pType) {
		case AGPS:
			return "AID_raw";
		case FILE:
			return "FILE0";
		default:
			return pType.getType() + (pCompressed ? "_cpr" : "_raw");
		}
	}
	/**
	 * pKeepConfig wins over everything, FILE always yields current_cfg, and compressed_cfg is
	 * reached only by compressed firmware.
	 */
	private static final String getKeepConfig(boolean pKeepConfig, EResourceType pType, boolean pCompressed) {
		// file does not have config part
		if(pKeepConfig || (pType == EResourceType.FILE)) {
			return ",current_cfg";
		} else if(pType == EResourceType.FIRMWARE && pCompressed) {
			return ",compressed_cfg";
		} else {
			return ",raw_cfg";
		}
	}
	
}
