package de.jallefen.plugins.gnss;

import de.jallefen.app.swt.FSwtAction;
import de.jallefen.app.swt.FSwtActionManager;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.view.widgets.FView;

/**
 * The GNSS details plugin: opens a {@link FGNSSView} (position, fix, DOP, satellites of all constellations)
 * on the action "gnss_show" and restores the saved ones.
 */
public class FGNSSPlugin extends FPlugin
{
	private int mViewCounter = 1;
	FGNSSControlFactory mFactory = new FGNSSControlFactory();

	/**
	 * @return the number the next view gets in its caption.
	 */
	public int getViewCounter()
	{
		return mViewCounter;
	}

	/**
	 * @param pViewCounter the number the next view gets in its caption.
	 */
	public void setViewCounter( int pViewCounter )
	{
		mViewCounter = pViewCounter;
	}

	@Override
	public boolean init ( final FNode pTree )
	{
		return super.init(pTree);
	}

	@Override
	public boolean start()
	{
		FSwtActionManager.getManager().addCallback("gnss_show", this, "showControl");
		return true;
	}

	@Override
	public boolean stop()
	{
		FSwtActionManager.getManager().removeCallback(this, "showControl");
		return true;
	}

	/**
	 * Opens a new view (callback of the action "gnss_show").
	 * @param pAction the action.
	 */
	public void showControl(FSwtAction pAction)
	{
		mFactory.getControl(this);
	}

	@Override
	public FView loadView( FNode pTree )
	{
		return mFactory.getControl(this, pTree).getView();
	}
}
