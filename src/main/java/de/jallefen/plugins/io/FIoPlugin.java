package de.jallefen.plugins.io;

import de.jallefen.app.swt.FSwtAction;
import de.jallefen.app.swt.FSwtActionManager;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.view.widgets.FView;

/**
 * I/O and cellular info plugin: opens {@link FIoControl} views (action <code>io_show</code>).
 *
 * @see de.jallefen.plugins.FPlugin
 */
public class FIoPlugin extends FPlugin
{
	private int mViewCounter = 1;

	FIoControlFactory mFactory = new FIoControlFactory();

	/**
	 * @return the number the next view gets in its caption
	 */
	public int getViewCounter()
	{
		return mViewCounter;
	}

	/**
	 * @param pViewCounter the number the next view gets in its caption
	 */
	public void setViewCounter( int pViewCounter )
	{
		mViewCounter = pViewCounter;
	}

	@Override
	public boolean start()
	{
		FSwtActionManager.getManager().addCallback("io_show", this, "showControl");
		return true;
	}

	@Override
	public boolean stop()
	{
		FSwtActionManager.getManager().removeCallback(this, "showControl");
		return true;
	}

	/**
	 * Opens a new I/O view.
	 *
	 * @param pAction the triggering action
	 */
	public void showControl( FSwtAction pAction )
	{
		mFactory.getControl(this);
	}

	@Override
	public FView loadView( FNode pTree )
	{
		return mFactory.getControl(this, pTree).getView();
	}
}
