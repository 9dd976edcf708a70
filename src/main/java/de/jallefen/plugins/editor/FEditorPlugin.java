package de.jallefen.plugins.editor;

import de.jallefen.app.swt.FSwtAction;
import de.jallefen.app.swt.FSwtActionManager;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.view.widgets.FView;

/**
 * The configuration editor plugin: the action <code>editor_show</code> opens a new {@link FEditorView}.
 */
public class FEditorPlugin extends FPlugin
{
	private int mViewCounter = 1;
	private final FEditorControlFactory mFactory = new FEditorControlFactory();

	/**
	 * @return the number the next editor view is captioned with.
	 */
	public int getViewCounter()
	{
		return mViewCounter;
	}

	/**
	 * @param pViewCounter the number the next editor view is captioned with.
	 */
	public void setViewCounter(int pViewCounter)
	{
		mViewCounter = pViewCounter;
	}

	@Override
	public boolean start()
	{
		FSwtActionManager.getManager().addCallback("editor_show", this, "showControl");
		return true;
	}

	@Override
	public boolean stop()
	{
		FSwtActionManager.getManager().removeCallback(this, "showControl");
		return true;
	}

	/**
	 * Opens a new editor view (callback of the action <code>editor_show</code>).
	 *
	 * @param pAction the action.
	 */
	public void showControl(FSwtAction pAction)
	{
		mFactory.getControl(this);
	}

	@Override
	public FView loadView(FNode pTree)
	{
		return mFactory.getControl(this, pTree).getView();
	}
}
