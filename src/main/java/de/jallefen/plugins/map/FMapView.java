/*
 * Abstract map window that keeps received positions in an FMapCache and leaves drawing to
 * subclasses. addPosition stores a position first and then calls notifyPosition, so the cache
 * already holds it when the subclass reacts.
 */
package de.jallefen.plugins.map;

import de.jallefen.object.gps.FGpsGprmc;
import de.jallefen.object.tree.FNode;
import de.jallefen.view.widgets.FSimpleView;

import java.util.List;

public abstract class FMapView extends FSimpleView
{
	private FMapCache mCache;

	public FMapView(FMapControl pControl, FNode pSaved)
	{
		this(pControl, pSaved, 0);
	}
	
	public FMapView(FMapControl pControl, FNode pSaved, int pStyle)
	{
		super(pControl, pSaved, 2144);
		// A fresh view with no saved node records the plugin's name, and that name followed by
		// "_show", as its plugin and create properties.
		if (pSaved == null)
		{
			this.getConfigNode()
				.putProperty("plugin", pControl.getPlugin().getName());
			this.getConfigNode()
					.putProperty("create",
							 pControl.getPlugin().getName() + "_" + "show");
		}
		// getWindowTitle runs inside this constructor, before the subclass's own fields are
		// assigned.
		this.getShell().setText(this.getWindowTitle());
		this.getShell().forceFocus();
		this.getShell().forceActive();
		mCache = new FMapCache();
	}
	
	protected void addPosition(FGpsGprmc pGprmc)
	{
		mCache.add(pGprmc);
		this.notifyPosition(pGprmc);
	}
	
	protected FMapCache getMapCache()
	{ 
		return mCache;
	}
	
	@Override
	protected abstract void createContents();
	
	protected abstract void notifyPosition(FGpsGprmc pGprmc);
	
	protected abstract String getWindowTitle();
	
	protected abstract void showSinglePosition(FGpsGprmc pGprmc);
	
	protected abstract void showMultiPositions(List<FGpsGprmc> pPositions);
	
	protected abstract void showTrace(List<FGpsGprmc> pPositions);
}
