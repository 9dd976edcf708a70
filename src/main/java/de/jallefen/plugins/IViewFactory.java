/*
 * Supplies an FView through its single method, getControl.
 */
package de.jallefen.plugins;

import de.jallefen.view.widgets.FView;

public interface IViewFactory
{
	public FView getControl();
}
