/*
 * Controller for one wizard window. It builds an FWizardView, numbers its caption from the
 * plugin's view counter, registers it with the view manager and runs its grant check. It also owns
 * a downlink: incoming strings go to a command handler module, and outgoing commands are sent only
 * while the link is attached.
 */
package de.jallefen.plugins.wizard;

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

public class FWizardControl extends FSingleViewControl {

	private final FWizardPlugin mPlugin;
	private FLink mDownLink;
	private FCommandHandlerModule mConfigModule;

	public FWizardControl(FPlugin pPlugin,FNode pNode)
	{
		super(pPlugin,pNode);
		initialize();
		mPlugin				= (FWizardPlugin)pPlugin;
		setView(new FWizardView(this,pNode));
		FView tView			= getView();

		////////////////////////////////////////////////////////////////////////////////
		// !!!! IMPORTANT: additional posit name to open a new separate view !!!
		////////////////////////////////////////////////////////////////////////////////

		try {

			// With counter 3 the caption gets the suffix 3, and the counter moves on to 4 for the
			// next view.
			tView.setCaption( tView.getCaption() + " " + mPlugin.getViewCounter() );
			Rectangle tBounds = getView().getBounds();

			////////////////////////////////////////////////////////////////////////////////
			// !!!! IMPORTANT: Increse ViewCounter to get already next unique index !!!
			////////////////////////////////////////////////////////////////////////////////
			mPlugin.setViewCounter( mPlugin.getViewCounter() + 1 );

			// The manager places a new view; a restored view keeps the position from its saved
			// bounds.
			if (pNode == null ) {
				FViewManager.getManager().addView(tView);
			} else {
				FViewManager.getManager().addView(getView(),tBounds.x,tBounds.y);
			}
			((FWizardView) tView).checkGrants();

          } catch (Exception tE) {
			// Any failure here is only printed, and the control stays constructed.
			tE.printStackTrace();
		}
	}

	/**
	 * Configure and add special Downlinks if necessary.
	 */
	private void initialize() {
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
	 * Raw bytes are sent only while the downlink is attached. Send errors are printed, and the
	 * result is always null.
	 */
	public FCmdObject writeBinCommand(byte[] pBytes ){
		if(mDownLink.isAttached()){
			try {
				mDownLink.send(pBytes);
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return null;
	}

	public FCmdObject writeCrcCommand(String pCmd) {
		if(mDownLink.isAttached()){
			// When the link is not attached the module is not called and null is returned.
			return mConfigModule.writeCrcCommand(mDownLink, pCmd, true);
		}
		return null;
	}
}
