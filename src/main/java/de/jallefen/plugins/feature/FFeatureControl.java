/*
 * Opens a feature view for a plugin node and registers it with the view manager. It also attaches
 * a downlink that passes each incoming string to a command handler module. Outgoing commands go
 * through that downlink only while it is attached, either as raw bytes or as CRC commands built by
 * the module.
 */
package de.jallefen.plugins.feature;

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
import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.swt.graphics.Rectangle;

public class FFeatureControl extends FSingleViewControl {

	private final FFeaturePlugin mPlugin;
	private FLink mDownLink;
	private FCommandHandlerModule mConfigModule;

	public FFeatureControl(final FPlugin pPlugin, final FNode pNode) {
		super(pPlugin, pNode);
		// initialize runs first, so mDownLink and mConfigModule are set before the view that holds
		// this control is created.
		initialize();
		mPlugin = (FFeaturePlugin) pPlugin;
		
		this.setView(new FFeatureView(FFeatureControl.this,pNode));
		final FView tView = this.getView();
		
		try {
			// The plugin's running counter is appended to the caption, so caption "X" with counter
			// 3 becomes "X 3", and the counter then moves to 4.
			tView.setCaption(tView.getCaption() + " " + mPlugin.getViewCounter());
			final Rectangle tBounds = this.getView().getBounds();
			mPlugin.setViewCounter(mPlugin.getViewCounter() + 1);
			// A null node means a fresh view placed by the manager, while a saved node puts the
			// view at the x/y of its bounds.
			if (pNode == null) {
				FViewManager.getManager().addView(tView);
			} else {
				FViewManager.getManager().addView(this.getView(), tBounds.x, tBounds.y);
			}
		} catch (Exception tE) {
			tE.printStackTrace();
		}
	}

	/**
	 * Splits on any delimiter character and drops the delimiters. Each token is trimmed, and runs
	 * of delimiters yield no empty token, so "a; b;;c" with ";" gives [a, b, c].
	 */
	public static final Vector<String> parseStringToVectorNewNoDelim(String pString, String pDelimiter) {
		final Vector<String> tRetVector = new Vector<String>();
		final StringTokenizer tTokenizer = new StringTokenizer(pString, pDelimiter, false);
		while (tTokenizer.hasMoreTokens()) {
			tRetVector.add(tTokenizer.nextToken().trim());
		}
		return tRetVector;
	}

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

	public FCmdObject writeBinCommand(byte[] pBytes) {
        if (mDownLink.isAttached()) {
            try {
                mDownLink.send(pBytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Always returns null, and an IOException from send is only printed.
        return null;
    }

	public FCmdObject writeCrcCommand(String pCmd) {
		if (mDownLink.isAttached()) {
			return mConfigModule.writeCrcCommand(mDownLink, pCmd, true);
		}
		// Returns null when no link is attached.
		return null;
	}

}
