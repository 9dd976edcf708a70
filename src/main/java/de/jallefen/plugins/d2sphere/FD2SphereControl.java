/*
 * Controls one d2sphere view and links it to a device through a downlink. initialize creates the
 * command module and a link whose parser passes each received string to that module, so incoming
 * data is handled as ASCII. The link exists before the view, which the constructor then titles,
 * numbers and registers. The write methods send only while the link is attached and return null
 * otherwise. A static helper splits a delimited string into trimmed tokens.
 */
package de.jallefen.plugins.d2sphere;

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

public class FD2SphereControl extends FSingleViewControl {

	private FD2SpherePlugin mPlugin;
	private FLink mDownLink;
	private FCommandHandlerModule mConfigModule;

	public FD2SphereControl(FPlugin pPlugin, FNode pNode) {
		super(pPlugin, pNode);

		initialize();

		mPlugin = (FD2SpherePlugin) pPlugin;

		// The caption number comes from the plugin's counter, which is raised right after, so
		// views are numbered 1, 2, 3 in order of creation.
		setView(new FD2SphereView(this, pNode));

		FView tView = getView();
		tView.setCaption(tView.getCaption() + " " + mPlugin.getViewCounter());

		Rectangle tBounds = getView().getBounds();

		mPlugin.setViewCounter(mPlugin.getViewCounter() + 1);
		// A null node means a new view with default placement; a saved node reopens the view at
		// its stored x and y.
		if (pNode == null)
			FViewManager.getManager().addView(tView);
		else
			FViewManager.getManager().addView(getView(), tBounds.x, tBounds.y);
	}

	private void initialize() {
		mConfigModule = new FCommandHandlerModule();
		// Each string the separator produces goes to parseAsciiData, so replies are read as ASCII,
		// not bytes.
		mDownLink = new FLink(new FParserSeparator() {

			@Override
			public void useString(String pString) {
				mConfigModule.parseAsciiData(pString);

			}
		});

		addDownlink(mDownLink);

	}

	/**
	 * Send failures are only printed; the method returns null in every case.
	 */
	public FCmdObject writeBinCommand(byte[] pBytes) {

		if (mDownLink.isAttached()) {

			try {
				mDownLink.send(pBytes);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Returns null when the link is not attached; otherwise it returns the module's command
	 * object.
	 */
	public FCmdObject writeCrcCommand(String pCmd) {
		if (mDownLink.isAttached()) {

			return mConfigModule.writeCrcCommand(mDownLink, pCmd, true);
		}
		return null;
	}

	public static final Vector<String> parseStringToVectorNewNoDelim(String pString, String pDelimiter) {
		Vector<String> tRetVector = new Vector<String>();

		// Any single character of pDelimiter splits the string, and empty runs are dropped: "a ;
		// b;;c" with ";" gives "a", "b", "c".
		StringTokenizer tTokenizer = new StringTokenizer(pString, pDelimiter, false);

		while (tTokenizer.hasMoreTokens()) {
			tRetVector.add(tTokenizer.nextToken().toString().trim());
		}

		return tRetVector;
	}
}
