/*
 * Settings page with a single button for choosing the console font. The button's listener runs
 * showFontDialog, which opens a font dialog and applies the chosen font to this pane. It then
 * writes the font's name, height and style into the settings node plugins/terminal and saves the
 * application settings. Cancelling the dialog changes nothing.
 */
package de.jallefen.plugins.console.settings;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.object.tree.FNode;
import de.jallefen.project.workbench.app.settings.FAbstractSettingsPane;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Widget;

public class FFONTSettingsSettingsPane extends FAbstractSettingsPane {

	/**
	 * Settings node resolved once, when the pane is constructed; showFontDialog writes the font
	 * properties into it.
	 */
	private final FNode mNode = FApp.AppDb.getSettings().node("plugins", "terminal");

	public FFONTSettingsSettingsPane(Composite pParent) {
		super(pParent);
		createContent();
	}

	private void createContent() {
		this.setLayout(new GridLayout(1, true));
		this.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		GridLayout tLayout = new GridLayout();
		tLayout.marginWidth = 0;
		tLayout.marginHeight = 0;
		tLayout.horizontalSpacing = 0;
		tLayout.verticalSpacing = 10;
		tLayout.marginTop = 0;
		tLayout.marginBottom = 0;

		GridData tData;
		
		Composite tInfoWrapper = new Composite(this, SWT.NONE);
		tData = new GridData(SWT.FILL, SWT.FILL, true, true);
		GridLayout tInfoWrapperLayout = new GridLayout();
		tInfoWrapperLayout.marginWidth = 0;
		tInfoWrapperLayout.marginHeight = 0;
		tInfoWrapperLayout.horizontalSpacing = 5;
		tInfoWrapperLayout.verticalSpacing = 5;
		tInfoWrapper.setLayout(tInfoWrapperLayout);
		tInfoWrapper.setLayoutData(tData);

		Group tGroup = new Group(tInfoWrapper, SWT.NONE);
		tGroup.setText("Content");
		GridLayout tGroupLayout = new GridLayout();
		tGroupLayout.marginWidth = 0;
		tGroupLayout.marginHeight = 0;
		tGroupLayout.horizontalSpacing = 5;
		tGroupLayout.verticalSpacing = 5;
		tGroupLayout.numColumns = 2;
		tGroup.setLayout(tGroupLayout);
		tGroup.setLayoutData(tData);
		
		Label tFontLabel = new Label(tGroup, SWT.NONE);
		tData = new GridData(SWT.FILL, GridData.CENTER, false, false);	
		tFontLabel.setText("  Set Font : ");
		tFontLabel.setLayoutData(tData);
		
		Button tFontButton = new Button(tGroup, SWT.PUSH);
		tFontButton.setText("Select Font");
		tData = new GridData(SWT.FILL, GridData.CENTER, true, false);	
		tFontButton.setLayoutData(tData);
		
		tFontButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						showFontDialog();		
					}
				});
			}
		});

		Listener tListener = new Listener() {
			
			public void handleEvent(Event event) {
				Widget tComp = event.widget;
			}
		};

		pack();
	}

	private void showFontDialog() {
		FontDialog fd = new FontDialog(getShell(), SWT.NONE);
		fd.setText("Select Font");
		// open blocks and returns null on cancel, which leaves both the font and the stored
		// settings as they were.
		FontData newFont = fd.open();
		if (newFont == null)
			return;
		setFont(new Font(((FSwtApp) FApp.App).getDisplay(), newFont));
		// Height and style are stored as ints; all three properties are written before the single
		// save call below.
		mNode.putProperty("consolefontname", newFont.getName());
		mNode.putProperty("consolefontheigt", newFont.getHeight());
		mNode.putProperty("consolefontstyle", newFont.getStyle());
		FApp.AppDb.getSettings().save();
	}
}
