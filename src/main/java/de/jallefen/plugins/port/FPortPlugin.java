package de.jallefen.plugins.port;

import de.jallefen.app.swt.FSwtAction;
import de.jallefen.app.swt.FSwtActionManager;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.view.widgets.FView;

/**
 * Plugin of the port views: each <code>portview_show</code> action opens a new port view
 * ({@link FPortView}) holding one port item; a saved port view is restored with its ports.
 */
public class FPortPlugin extends FPlugin 
{
	private int mViewCounter = 1;
	FPortControlFactory mFactory = new FPortControlFactory();
	/**
	 * @return the number shown in the caption of the next port view
	 */
	public int getViewCounter() 
	{
		return mViewCounter;
	}
	/**
	 * @param pViewCounter the number shown in the caption of the next port view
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
		FSwtActionManager.getManager().addCallback("portview_show", this, "showControl");
		return true;
	}
	@Override
	public boolean stop() 
	{
		FSwtActionManager.getManager().removeCallback(this, "showControl");
		return true;
	}
	/**
	 * Callback of the action <code>portview_show</code>: opens a new port view with one port in it.
	 * 
	 * @param pAction the action
	 */
	public void showControl(FSwtAction pAction) 
	{
		final FPortControl tControl = mFactory.getControl(this);
		tControl.addPort();
		final FPortView tView = tControl.getView();
		// the view is already shown when the port is added; pack it again once the window system has shown it
		tView.getDisplay().asyncExec(() -> { if (!tView.isDisposed()) tView.pack(); });
	}
	@Override
	public FView loadView( FNode pTree ) 
	{
		return mFactory.getControl(this, pTree).getView();
	}
}
