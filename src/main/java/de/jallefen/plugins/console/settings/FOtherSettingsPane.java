/*
 * Builds an empty settings pane: it sets a one-column grid layout and layout data that fills and
 * grabs space in both directions, then packs itself to its preferred size.
 */
package de.jallefen.plugins.console.settings;

import de.jallefen.project.workbench.app.settings.FAbstractSettingsPane;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class FOtherSettingsPane extends FAbstractSettingsPane {

	public FOtherSettingsPane(Composite pParent) {
		super(pParent);
		this.setLayout(new GridLayout(1, false));
		this.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		pack();
	}
}
