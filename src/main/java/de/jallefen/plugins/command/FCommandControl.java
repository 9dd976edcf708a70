package de.jallefen.plugins.command;

import de.jallefen.com.FLink;
import de.jallefen.com.FParserSeparator;
import de.jallefen.object.pfal.FCmdObject;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FCommandHandlerModule;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.FSingleViewControl;
import de.jallefen.view.FViewManager;
import de.jallefen.view.widgets.FView;

import java.io.IOException;

import org.eclipse.swt.graphics.Rectangle;

/**
 * The control of the PFAL command view: sends the commands of the {@link FCommandView} buttons down the linked port
 * and hands the device's answers to its command handler.
 */
public class FCommandControl extends FSingleViewControl {

	private final FCommandPlugin mPlugin;
	private FLink mDownLink;
	private FCommandHandlerModule mConfigModule;

	/**
	 * Opens the view, or restores it from a saved view node.
	 *
	 * @param pPlugin the command plugin.
	 * @param pSaved the saved view node, or <code>null</code> for a new view.
	 */
	public FCommandControl(final FPlugin pPlugin, final FNode pSaved) {
		super(pPlugin, pSaved);
		initialize();
		mPlugin = (FCommandPlugin) pPlugin;
		setView(new FCommandView(this, pSaved));
		final FView tView = getView();
		tView.setCaption(tView.getCaption() + " " + mPlugin.getViewCounter());
		final Rectangle tBounds = getView().getBounds();
		mPlugin.setViewCounter(mPlugin.getViewCounter() + 1);
		if (pSaved == null) {
			FViewManager.getManager().addView(tView);
		} else {
			FViewManager.getManager().addView(getView(), tBounds.x, tBounds.y);
		}
	}

	private void initialize() {
		mConfigModule = new FCommandHandlerModule();
		mDownLink = new FLink(new FParserSeparator() {
			@Override
			public void useString(final String pString) {
				mConfigModule.parseAsciiData(pString);
			}
		});
		addDownlink(mDownLink);
	}

	/**
	 * Sends bytes as they are down the linked port.
	 *
	 * @param pBytes the bytes, e.g. a binary frame.
	 * @return always <code>null</code>: binary frames get no tracked answer.
	 */
	public FCmdObject writeBinCommand(final byte[] pBytes) {
		if (mDownLink.isAttached()) {
			try {
				mDownLink.send(pBytes);
			} catch (IOException tEx) {
				tEx.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Sends a PFAL command with its id and check sum down the linked port and waits for the device's answer.
	 *
	 * @param pCmd the command, e.g. "$PFAL,File.Startupload,1".
	 * @return the command with the answer, or <code>null</code> when no port is linked.
	 */
	public FCmdObject writeCrcCommand(final String pCmd) {
		if (mDownLink.isAttached()) {
			return mConfigModule.writeCrcCommand(mDownLink, pCmd, true);
		}
		return null;
	}
}
