package de.jallefen.plugins;

import de.jallefen.object.tree.FNode;

/**
 * Implemented by plugin controls. FControl stores the node given to init.
 */
public interface IControl {
	// -- Methoden -----------------------------------------------------------
	/**
	 * This method is used to initialize a control.
	 *
	 * @param pNode the configuration for this control.
	 * @return true on success, false otherwise.
	 */
	boolean init(FNode pNode);
}
