package de.jallefen.plugins.framework;

import de.jallefen.project.workbench.app.settings.FAbstractSettingsPane;

import org.eclipse.swt.widgets.Composite;

/**
 * The "General" section of the older settings dialog
 * ({@link de.jallefen.project.workbench.app.settings.FConfigurationDialog}).
 */
public class FGeneralSettingsPane extends FAbstractSettingsPane
{
    /**
     * Creates the pane in the settings container of the dialog.
     * 
     * @param pParent the settings container.
     */
    public FGeneralSettingsPane(Composite pParent)
    {
        super(pParent);
    }
}
