package de.jallefen.plugins.editor;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.IControlFactory;

/**
 * Makes the controls of the editor plugin, each with its {@link FEditorView}.
 */
public class FEditorControlFactory implements IControlFactory
{
	/**
	 * Makes a control with a new view.
	 *
	 * @param pPlugin the editor plugin.
	 * @return the control.
	 */
	public FEditorControl getControl(final FPlugin pPlugin)
	{
		return getControl(pPlugin, null);
	}

	/**
	 * Makes a control with a view restored from its saved node.
	 *
	 * @param pPlugin the editor plugin.
	 * @param pNode the saved node of the view, or <code>null</code> for a new one.
	 * @return the control.
	 */
	public synchronized FEditorControl getControl(final FPlugin pPlugin, final FNode pNode)
	{
		return new FEditorControl(pPlugin, pNode);
	}
}
