/*
 * Registers the "device_show" action on start, so each trigger calls showControl and opens a new
 * device control, and rebuilds a control from a saved tree in loadView. It also holds the view
 * counter that each FDeviceControl reads for its caption and then increments.
 */
package de.jallefen.plugins.device;

import de.jallefen.app.swt.FSwtAction;
import de.jallefen.app.swt.FSwtActionManager;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.view.widgets.FView;

public class FDevicePlugin extends FPlugin 
{
	private int mViewCounter = 1;
	FDeviceControlFactory mFactory = new FDeviceControlFactory();
	public int getViewCounter() 
	{
		return mViewCounter;
	}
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
		FSwtActionManager.getManager().addCallback("device_show", this, "showControl");
		return true;
	}
	@Override
	public boolean stop() 
	{
		FSwtActionManager.getManager().removeCallback(this, "showControl");
		return true;
	}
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
