package de.jallefen.project.workbench.app.settings;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Base of the panes shown on the right of the settings dialog ({@link FConfigurationDialog2}).
 * <p>
 * A pane is named in a settings category of a plugin configuration (<code>pane</code>) and made by
 * reflection through a public constructor taking the parent {@link Composite}. It builds its
 * widgets in that constructor and stores each change in the settings at once
 * (<code>FApp.AppDb.getSettings()</code>, <code>FApp.AppDb.save(4)</code>); the dialog does not
 * collect the values. The pane starts with a one-column {@link GridLayout} that fills the parent;
 * subclasses may set their own.
 */
public abstract class FAbstractSettingsPane extends Composite
{
	/**
	 * Creates the pane in the settings container of the dialog.
	 *
	 * @param pParent the settings container.
	 */
	protected FAbstractSettingsPane(Composite pParent)
	{
		super(pParent, SWT.NONE);

		setLayout(new GridLayout(1, false));
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	}
}
