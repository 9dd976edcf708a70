/*
 * Creates an FControl for a parent plugin, optionally with a node.
 */
package de.jallefen.plugins;

import de.jallefen.object.tree.FNode;

public interface IControlFactory
{
	public FControl getControl(FPlugin pParent);
	public FControl getControl(FPlugin pParent, FNode pNode);
}
