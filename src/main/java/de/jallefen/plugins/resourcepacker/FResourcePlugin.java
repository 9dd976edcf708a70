/*
 * Registers showControl as the callback for the resource_show action on start and removes it on
 * stop. Each action opens a new resource control through the factory. loadView rebuilds a control
 * from a saved node and returns its view.
 */
package de.jallefen.plugins.resourcepacker;

import de.jallefen.app.swt.FSwtAction;
import de.jallefen.app.swt.FSwtActionManager;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.view.widgets.FView;

/**
 * Plugin which opens the resource packer view.
 * 
 */
public class FResourcePlugin extends FPlugin {

	FResourceControlFactory	mFactory		= new FResourceControlFactory();

	/**
	 * Starts at 1 and changes here only through setViewCounter.
	 */
	private int							mViewCounter	= 1;

	public FResourcePlugin() {
		super();
	}
	
	public int getViewCounter() {
		return this.mViewCounter;
	}

	public void setViewCounter(final int pViewCounter) {
		this.mViewCounter = pViewCounter;
	}

	@Override
	public boolean init(final FNode pTree) {
		return super.init(pTree);
	}

	@Override
	public boolean start() {
			FSwtActionManager.getManager().addCallback("resource_show", this, "showControl"); //$NON-NLS-1$ //$NON-NLS-2$
		return true;
	}

	@Override
	public boolean stop() {
		FSwtActionManager.getManager().removeCallback(this, "showControl"); //$NON-NLS-1$
		return true;
	}

	public void showControl(FSwtAction pAction) {
	      this.mFactory.getControl(this);
	}

	@Override
	public FView loadView(FNode pSaved) {
		return this.mFactory.getControl(this, pSaved).getView();
	}

}
