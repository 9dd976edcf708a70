/*
 * Shows a script console inside a bordered view. Once the parent has built its contents, the inner
 * composite gets a gap-free grid layout that fills all space, and the console widget is created
 * inside it.
 */
package de.jallefen.plugins.script;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FControl;
import de.jallefen.view.widgets.FBorderView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class FScripConsoleView extends FBorderView
{
	private Composite mComposite;

	public FScripConsoleView(FControl control, String caption, FNode saved)
	{
		// The caption argument is not passed on, so the title is always "Script".
		super(control, "Script", saved, 0);
	}

	@Override
	protected void createContents()
	{
		// Runs first so that getComposite has a composite to return.
		super.createContents();
		mComposite = getComposite();
		GridLayout tLayout = new GridLayout();
		tLayout.marginHeight = 0;
		tLayout.marginWidth = 0;
		tLayout.horizontalSpacing = 0;
		tLayout.verticalSpacing = 0;
		mComposite.setLayout(tLayout);
		setColors(mComposite);
		setLayout(tLayout);
		// This one GridData is set on both the view and its composite.
		GridData tData =
			new GridData(SWT.FILL, SWT.FILL, true, true);
		setLayoutData(tData);
		mComposite.setLayoutData(tData);

		@SuppressWarnings("unused")
		FScriptConsole tConsole =
			new FScriptConsole(mComposite, SWT.BORDER, this, "Script", null, null);
	}

	@Override
	public void clear() {}

}
