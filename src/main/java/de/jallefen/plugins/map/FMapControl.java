/*
 * Base control for map windows. Its down link hands each received string to the SWT display thread
 * asynchronously, and only sentences starting with $GPRMC, in any case, are parsed into a new
 * position object and added to the view. Subclasses supply the view, while caption numbering and
 * placement follow the plugin's shared view counter and the saved node.
 */
package de.jallefen.plugins.map;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.com.FLink;
import de.jallefen.com.FParserSeparator;
import de.jallefen.object.gps.FGpsGprmc;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.FSingleViewControl;
import de.jallefen.plugins.map.google.FGoogleMapsPlugin;
import de.jallefen.util.FUtil;
import de.jallefen.view.FViewManager;
import de.jallefen.view.widgets.FView;

import org.eclipse.swt.graphics.Rectangle;

public abstract class FMapControl extends FSingleViewControl
{

	private FGpsGprmc mGpsRmc;

	private FGoogleMapsPlugin mPlugin;

	public FMapControl(FPlugin pPlugin, FNode pNode)
	{
		super(pPlugin, pNode);
		this.initialize();
		mPlugin = (FGoogleMapsPlugin) pPlugin;
		// getMapView is called from this constructor, so a subclass's implementation runs before
		// that subclass's own fields are assigned.
		this.setView(this.getMapView(pNode));
		FView tView = (FView) this.getView();
		tView.setCaption(tView.getCaption() + " "
		   + mPlugin.getViewCounter());
		Rectangle tBounds = this.getView().getBounds();
		mPlugin.setViewCounter((mPlugin.getViewCounter() + 1));
		if(pNode == null)
		{
			FViewManager.getManager().addView(tView);
		}
		else
		{
			FViewManager.getManager().addView(this.getView(), tBounds.x,
			   tBounds.y);
		}
	}

	protected abstract FMapView getMapView(FNode pNode);
	
	private void initialize()
	{
		mGpsRmc = new FGpsGprmc();
		this.addDownlink(new FLink(new FParserSeparator()
		{
			@Override
			public void useString(final String pString)
			{
				((FSwtApp) FApp.App).getDisplay()
				   .asyncExec(new Runnable()
				   {
					   public void run()
					   {
							if(pString.toUpperCase().startsWith("$GPRMC"))
							{
								((FMapView) FMapControl.this.getView())
								   .addPosition(parseRmc(pString));
							}
						}
				   });
			}
		}));
	}

	
	/**
	 * Fills a fresh object from the part of the sentence that FUtil.getDelimitString selects using
	 * the comma and asterisk delimiters.
	 */
	private FGpsGprmc parseRmc(String pSentence)
	{
		mGpsRmc = new FGpsGprmc(); // each position its own object: the cache keeps them all
		FGpsGprmc.parse(mGpsRmc,
		   FUtil.getDelimitString(pSentence, ",", "*"));
		return mGpsRmc;
	}

}
