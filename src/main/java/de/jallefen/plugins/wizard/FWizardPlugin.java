/*
 * Plugin entry point. While the plugin is started, the wizard_show action calls showControl, which
 * builds a new control and view each time. loadView rebuilds a view from a saved node, and the
 * plugin holds the counter that numbers views.
 */
package de.jallefen.plugins.wizard;

import de.jallefen.app.swt.FSwtAction;
import de.jallefen.app.swt.FSwtActionManager;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.view.widgets.FView;

public class FWizardPlugin extends FPlugin
{

	// Control Factory to create all requested GUI objects
	FWizardControlFactory mFactory			= new FWizardControlFactory();

	// Global ViewCounter to create only unique GUI objects
	private int mViewCounter		= 1;

	public int getViewCounter() {
		return mViewCounter;
	}
	public void setViewCounter(int pViewCounter) {
		this.mViewCounter = pViewCounter;
	}

	@Override
	public boolean init(FNode pTree) {
		return super.init(pTree);
	}

	@Override
	public boolean start() {
		FSwtActionManager.getManager().addCallback("wizard_show", this, "showControl");
		return true;
	}

	@Override
	public boolean stop() {
		// Removes the callback that start registered, matched by owner and method name.
		FSwtActionManager.getManager().removeCallback(this,"showControl");
		return true;
	}

	public void showControl(FSwtAction pAction) {
		mFactory.getControl(this);
	}

	@Override
	public FView loadView(FNode pSaved) {
		return mFactory.getControl(this,pSaved).getView();
	}
}
