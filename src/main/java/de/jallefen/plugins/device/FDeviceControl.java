/*
 * Ties one device simulator view to its plugin. Construction builds a downlink that feeds each
 * incoming string to a command handler, then creates the FDeviceView, numbers its caption from the
 * plugin's counter and registers it with the view manager. Outgoing commands go through the same
 * downlink, and only while it is attached.
 */
package de.jallefen.plugins.device;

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

public class FDeviceControl extends FSingleViewControl
{
	private final FDevicePlugin mPlugin;
	private FLink mDownLink;
	private FCommandHandlerModule mConfigModule;
	/**
	 * 
	 * @param pPlugin
	 * @param pSaved
	 */
	public FDeviceControl(final FPlugin pPlugin, final FNode pSaved) 
	{
		super(pPlugin, pSaved);
		initialize();
		mPlugin = (FDevicePlugin) pPlugin;
		setView(new FDeviceView(this, pSaved));
		FView tView = getView();
		// add number to caption
		tView.setCaption(tView.getCaption()
				+ " " + mPlugin.getViewCounter());
		Rectangle tBounds = getView().getBounds();
		// The counter is read for the caption and then incremented; the plugin starts it at 1, so
		// views are numbered 1, 2, 3 and so on.
		mPlugin.setViewCounter(mPlugin.getViewCounter() + 1);
		// A new view gets default placement, while a restored view is placed at the x and y of the
		// bounds read above.
		if (pSaved==null)
			FViewManager.getManager().addView(tView);
		else
			FViewManager.getManager().addView(getView(),tBounds.x,tBounds.y);
	}
	/**
	 * 
	 * @param pString
	 * @param pDelimiter
	 * @return
	 */
	public final static Vector<String> parseStringToVectorNewNoDelim(String pString, String pDelimiter) 
	{
		Vector<String> tRetVector = new Vector<String>();
		// Delimiters are not returned as tokens and empty tokens are skipped, so "a, b,,c" split
		// on "," gives [a, b, c].
		StringTokenizer tTokenizer = new StringTokenizer(pString, pDelimiter, false);
		while (tTokenizer.hasMoreTokens()) {
			tRetVector.add((tTokenizer.nextToken()).trim());
		}
		return tRetVector;
	}
	private void initialize() 
	{
		// EMPFANGEN
		mConfigModule = new FCommandHandlerModule();
		mDownLink = new FLink(new FParserSeparator()
		{
			public void useString(final String pString) 
			{
				mConfigModule.parseAsciiData(pString);
			}
		});
		addDownlink(mDownLink);
	}
	/**
	 * 
	 * @param pBytes
	 * @return
	 */
	public FCmdObject writeBinCommand(final byte [] pBytes) 
	{
		// Returns null in every case; nothing is sent when the link is detached, and an
		// IOException is printed and not rethrown.
		if (mDownLink.isAttached()) 
		{
			try 
			{
				mDownLink.send(pBytes);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		return null;		
	}	
	/**
	 * 
	 * @param pCmd
	 * @return
	 */
	public FCmdObject writeCrcCommand(final String pCmd) 
	{
		if (mDownLink.isAttached()) 
		{
			return mConfigModule.writeCrcCommand(mDownLink,pCmd,true);
		}
		return null;		
	}
}
