/*
 * Registers the "gsensor_show" action when started and removes it when stopped. Each action call
 * creates a new FGsensorControl through the factory, and loadView rebuilds one from a saved node.
 * The plugin keeps a view counter, starting at 1, that each new control reads for its caption and
 * then increments.
 */
package de.jallefen.plugins.gsensor;

import de.jallefen.app.swt.FSwtAction;
import de.jallefen.app.swt.FSwtActionManager;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.view.widgets.FView;

public class FGsensorPlugin extends FPlugin {
	
	FGsensorControlFactory mFactory = new FGsensorControlFactory();

	private int mViewCounter = 1;
	
	public int getViewCounter() {
		return mViewCounter;
	}
	
	public void setViewCounter(int pViewCounter) {
		mViewCounter = pViewCounter;
	}
	
	@Override
	public boolean init(FNode pTree) {
		
		boolean tRet;
		
		tRet = super.init(pTree);
		return tRet;
	}
	
	@Override
	public boolean start() {
		FSwtActionManager.getManager().addCallback("gsensor_show", this, "showControl");
		return true;
	}

	@Override
	public boolean stop() {
		FSwtActionManager.getManager().removeCallback(this, "showControl");
		return true;
	}
		
	public void showControl (FSwtAction pAction) {
		mFactory.getControl(this);
	}

	@Override
	public FView loadView(FNode pSaved) {
		return mFactory.getControl(this, pSaved).getView();
	}
}
