/*
 * Builds a single-view plugin control that opens a feature view and registers it with the view
 * manager. It also attaches one downlink whose parsed strings go into a command handler module.
 * Outgoing data takes one of two paths: raw bytes go straight over the downlink, and CRC commands
 * go through the handler module. A static helper splits a delimited string into trimmed tokens.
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

public class FFeatureControl extends FSingleViewControl  
{

	private FFeaturePlugin mPlugin;

	private FLink mDownLink;
	private FCommandHandlerModule mConfigModule;

	
	

	public FFeatureControl(FPlugin pPlugin, FNode pNode) {
		super(pPlugin, pNode);

		// The link and module are created before the view exists, so the downlink is registered
		// even if building the view later fails.
		this.initialize();
		
		
		this.mPlugin = (FFeaturePlugin)pPlugin;

		this.setView(new FFeatureView(this, pNode));
		FView tView = this.getView();
		try {

			// The caption gets the plugin's current counter before it is incremented, so the first
			// view is numbered with the counter's starting value.
			tView.setCaption(tView.getCaption() + " " + this.mPlugin.getViewCounter());

			Rectangle tBounds = this.getView().getBounds();
			this.mPlugin.setViewCounter(this.mPlugin.getViewCounter() + 1);

			// With no node the manager chooses the placement, and with a node the view is placed
			// at its own bounds.
			if (pNode == null) {
				FViewManager.getManager().addView(tView);
			} else {
				FViewManager.getManager().addView(this.getView(), tBounds.x, tBounds.y);
			}
			
		} catch (Exception tE) {
			tE.printStackTrace();
		}
	}

	private void initialize() {
		
		// create link and configuration module, received strings go to the module
		this.mConfigModule = new FCommandHandlerModule();
		// Every string the separator parser produces is handed to the config module, which is also
		// what writeCrcCommand uses to send.
		this.mDownLink = new FLink(new FParserSeparator()
		{
			@Override
			public void useString(String pString)
			{
				mConfigModule.parseAsciiData(pString);
			}
		});
		this.addDownlink(this.mDownLink);
	
	}

	
	
	
	/**
	 * Sends only while the downlink is attached, otherwise the bytes are dropped silently. It
	 * returns null on every path, and an IOException is only printed.
	 */
	public FCmdObject writeBinCommand(byte[] pBytes) {
		
		if (this.mDownLink.isAttached()) {
			try {
				this.mDownLink.send(pBytes);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}	
		
		return null;
	}
	
	

	/**
	 * Returns the module's command object only when the link is attached. Otherwise it returns
	 * null without sending anything.
	 */
	public FCmdObject writeCrcCommand(String pCmd) {

		if (this.mDownLink.isAttached()) {
			FCmdObject tCmdObj = this.mConfigModule.writeCrcCommand(this.mDownLink, pCmd, true);
			return tCmdObj;
		}	

		return null;
	}

	
	
	
	
	/**
	 * Parse string to vector of trimmed tokens, delimiters are dropped
	 * 
	 * @param pString		input string
	 * @param pDelimiter	delimiters
	 */
	public static final Vector<String> parseStringToVectorNewNoDelim(String pString, String pDelimiter) {
		Vector<String>	tRetVector = new Vector<String>();
        
		// Empty fields between adjacent delimiters are skipped, but whitespace-only fields survive
		// as empty strings after trim. With "," the input "a, ,b,,c" yields "a", "", "b", "c".
		StringTokenizer tTokenizer = new StringTokenizer(pString, pDelimiter, false);
        while (tTokenizer.hasMoreTokens()) {
        	
        	tRetVector.add(tTokenizer.nextToken().toString().trim());
        }

        return tRetVector;
	}
	
	
	
}
