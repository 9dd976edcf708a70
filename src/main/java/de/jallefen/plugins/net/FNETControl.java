package de.jallefen.plugins.net;

import de.jallefen.com.FLink;
import de.jallefen.com.FParserSeparator;
import de.jallefen.object.pfal.FCmdObject;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FCommandHandlerModule;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.FSingleViewControl;

/**
 * Control of the network state view: sends the PFAL commands of the network state object
 * ({@link de.jallefen.object.net.FGPNET}) to the device over its down link, as the other plugin controls do.
 */
public class FNETControl extends FSingleViewControl {

	private final FLink mDownLink;
	private final FCommandHandlerModule mConfigModule;

	/**
	 * @param pPlugin the plugin.
	 * @param pNode the saved view configuration, or null.
	 */
	public FNETControl(FPlugin pPlugin, FNode pNode) {
		super(pPlugin, pNode);

		mConfigModule = new FCommandHandlerModule();
		mDownLink = new FLink(new FParserSeparator() {

			@Override
			public void useString(String pString) {
				mConfigModule.parseAsciiData(pString);
			}
		});
		addDownlink(mDownLink);
	}

	/**
	 * Sends a PFAL command with its checksum.
	 *
	 * @param pCmd the command.
	 * @return the command object, or null if the down link is not attached to a port.
	 */
	public FCmdObject writeCrcCommand(String pCmd) {
		if (mDownLink.isAttached()) {
			return mConfigModule.writeCrcCommand(mDownLink, pCmd, true);
		}
		return null;
	}
}
