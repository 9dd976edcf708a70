package de.jallefen.plugins.gnss;

import de.jallefen.app.swt.FSwtApp;
import de.jallefen.com.FLink;
import de.jallefen.com.FParserSeparator;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.object.gnss.FGNSS;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.FSingleViewControl;
import de.jallefen.view.FViewManager;
import de.jallefen.view.widgets.FView;

import org.eclipse.swt.graphics.Rectangle;

/**
 * Reads the NMEA sentences (RMC, GGA, GSA, GSV of all constellations) coming up its downlink into an
 * {@link FGNSS} and shows them in its {@link FGNSSView}, on each RMC sentence. Lines with a wrong checksum
 * are dropped and logged.
 */
public class FGNSSControl extends FSingleViewControl
{
	private final FLogger mLogger = FLoggerFactory.getLogger(getClass());

	private final FGNSS mGNSS = new FGNSS();

	/**
	 * Makes the control and its view and adds the view to the view manager.
	 * @param pPlugin the GNSS plugin.
	 * @param pNode the saved view, null for a new one.
	 */
	public FGNSSControl(FPlugin pPlugin, FNode pNode)
	{
		super(pPlugin, pNode);
		this.addDownlink(new FLink(new FParserSeparator()
		{
			@Override
			public void useString(final String pString)
			{
				if(FGNSS.isSentence(pString))
				{
					FSwtApp.SwtApp.getDisplay().asyncExec(() -> use(pString));
				}
			}
		}));
		FGNSSPlugin tPlugin = (FGNSSPlugin) pPlugin;
		setView(new FGNSSView(this, pNode));
		FView tView = getView();
		tView.setCaption(tView.getCaption() + " " + tPlugin.getViewCounter());
		Rectangle tBounds = tView.getBounds();
		tPlugin.setViewCounter(tPlugin.getViewCounter() + 1);
		if(pNode == null)
			FViewManager.getManager().addView(tView);
		else
			FViewManager.getManager().addView(tView, tBounds.x, tBounds.y);
	}

	/* on the UI thread: read a sentence and show it */
	private void use(String pSentence)
	{
		FGNSSView tView = (FGNSSView) getView();
		if(tView == null || tView.isDisposed())
			return;
		if(!mGNSS.parse(pSentence))
		{
			mLogger.warn("bad NMEA line (checksum): {}", pSentence.trim());
			return;
		}
		if(pSentence.trim().toUpperCase().startsWith("RMC", 3))
		{
			tView.updateSat(mGNSS.getLast());
			tView.updateDetails();
			tView.updateCanvas();
			tView.updateGlobCanvas();
		}
	}

	/**
	 * @return the receiver state the view shows.
	 */
	public FGNSS getGNSS()
	{
		return mGNSS;
	}
}
