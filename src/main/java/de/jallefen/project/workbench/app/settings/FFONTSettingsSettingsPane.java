/*
 * Builds a settings pane for the terminal options kept in the settings node "plugins"/"terminal":
 * the line and character limits, a console name, a simple-mode flag and a console font.
 * createContent first reads any stored values into the widgets and then attaches listeners. From
 * then on every edit writes its property straight back to the node and saves the whole settings
 * store at once, so there is no separate apply step. The font button opens a dialog through
 * showFontDialog, which stores the chosen font's name, height and style in the same way.
 */
package de.jallefen.project.workbench.app.settings;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.object.tree.FNode;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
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
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Widget;

public class FFONTSettingsSettingsPane extends FAbstractSettingsPane {

    // -----------------------------------------------------------------------
    // M e m b e r V a r i a b l e s                                         -
    // -----------------------------------------------------------------------
    private FNode mNode    = FApp.AppDb.getSettings().node("plugins", "terminal");
    /**
     * Limits shown when the node holds no "maxLines" or "maxChars" property yet.
     */
    private int   MAX_LINES=250, MAX_CHARS=50000; 
    // -----------------------------------------------------------------------
    // C o n s t r u c t o r                                                 -
    // -----------------------------------------------------------------------
    public FFONTSettingsSettingsPane(final Composite pParent) {
        super(pParent);
        // Must run after super(pParent), so that this composite exists as the parent of every
        // child widget.
        createContent();
    }


    /**
     * Create the containing widgets. 
     */
    private void createContent() {

    	// Setup the viewers layout
        setLayout(new GridLayout(1, true));
        setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));	
        
        // create Layout info object for wrappers
		GridLayout tLayout = new GridLayout();
		tLayout.marginWidth = 0;
		tLayout.marginHeight = 0;
		tLayout.horizontalSpacing = 0;
		tLayout.verticalSpacing = 10;
		tLayout.marginTop = 0;
		tLayout.marginBottom = 0;
		
		Composite tInfoWrapper = new Composite(this, SWT.NONE);
        GridData tData = new GridData(SWT.FILL, SWT.FILL, true, true);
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
		// Two columns: each row puts a label on the left and its input on the right, so widgets
		// must be added in label/input pairs to keep the rows aligned.
		tGroupLayout.numColumns = 2;
		tGroup.setLayout(tGroupLayout);
		tGroup.setLayoutData(tData);
		
		// Max lines
		Label tLabel = new Label(tGroup, SWT.NONE);
		tLabel.setText("  Number of Lines: ");
		// Labels do not grab extra width, while the input beside each one does
		// (grabExcessHorizontalSpace true), so only the right column stretches.
		tData = new GridData(SWT.FILL, GridData.CENTER, false, false);
		tLabel.setLayoutData(tData);
		
		final Spinner tLineSpinner = new Spinner(tGroup, SWT.BORDER | SWT.SINGLE);
		tData = new GridData(SWT.FILL, GridData.CENTER, true, false);
		tLineSpinner.setMinimum(1);
		tLineSpinner.setMaximum(2184);
		tLineSpinner.setSelection(250);
		tLineSpinner.setIncrement(10);
		tLineSpinner.setLayoutData(tData);		
		
		Label tCharLabel = new Label(tGroup, SWT.NONE);
		tCharLabel.setText("  Number of Chars: ");
		tData = new GridData(SWT.FILL, GridData.CENTER, false, false);
		tCharLabel.setLayoutData(tData);	
		
        final Spinner mCharSpinner = new Spinner(tGroup, SWT.BORDER | SWT.SINGLE);
        tData = new GridData(SWT.FILL, GridData.CENTER, true, false);
        mCharSpinner.setMinimum(1);
        mCharSpinner.setIncrement(100);
		mCharSpinner.setSelection(200000);
		mCharSpinner.setMaximum(1000000);
        mCharSpinner.setLayoutData(tData);
        
        // A stored value is trimmed before parsing, so " 300 " gives 300; a value that is not an
        // integer makes parseInt throw NumberFormatException and the pane is not built.
        tLineSpinner.setSelection(mNode.containsPropertyName("maxLines") ? Integer.parseInt(mNode.property("maxLines").trim()) : MAX_LINES);
        mCharSpinner.setSelection(mNode.containsPropertyName("maxChars") ? Integer.parseInt(mNode.property("maxChars").trim()) : MAX_CHARS);
        
        // Terminal Name
        Label tConsoleLabel = new Label(tGroup, SWT.NONE);
        tConsoleLabel.setText("  Console Name: ");
        tData = new GridData(SWT.FILL, GridData.CENTER, false, false);
        tConsoleLabel.setLayoutData(tData);
        
        final StyledText tName = new StyledText(tGroup, SWT.BORDER | SWT.SINGLE);
        tData = new GridData(SWT.FILL, GridData.CENTER, true, false);
        tName.setLayoutData(tData);
        
        Label temptyLabel = new Label(tGroup, SWT.NONE);
        tData = new GridData(SWT.FILL, GridData.CENTER, false, false);
        temptyLabel.setText("  Simple Mode: ");
        temptyLabel.setLayoutData(tData);
        
        // Simple mode
        final Button tConsoleMode = new Button(tGroup, SWT.CHECK);
        tData = new GridData(SWT.FILL, GridData.CENTER, true, false);
        tConsoleMode.setLayoutData(tData);
        
        // Load Parameters
        if (this.mNode.containsPropertyName("consoleMode"))
            tConsoleMode.setSelection(this.mNode.property("consoleMode").equals("1"));
        
        // The caption is loaded before the modify listener below is attached, since
        // StyledText.setText fires a Modify event and would otherwise write the just-read value
        // back and save it.
        if (this.mNode.containsPropertyName("caption"))
            tName.setText(this.mNode.property("caption"));
        
        // create wrapper for the buttons
        Composite tButtonWrapper = new Composite(tGroup, SWT.BORDER);
		tData = new GridData(SWT.FILL, GridData.CENTER, true, false);
		// create Layout info object for wrappers
		GridLayout tButtonWrapperLayout = new GridLayout();
		tButtonWrapperLayout.marginWidth = 0;
		tButtonWrapperLayout.marginHeight = 0;
		tButtonWrapperLayout.horizontalSpacing = 5;
		tButtonWrapperLayout.verticalSpacing = 5;
		tInfoWrapperLayout.numColumns = 1;
		tButtonWrapper.setLayout(tButtonWrapperLayout);
		tButtonWrapper.setLayoutData(tData);
        
		// Fonts Buttons
		final Button tFontButton = new Button(tButtonWrapper, SWT.PUSH);
		tFontButton.setText("Fonts");
		tData = new GridData(SWT.FILL, GridData.CENTER, true, false);
		tFontButton.setLayoutData(tData);
		
		// Runs on every text change, so each keystroke stores the caption and saves the whole
		// settings store.
		tName.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent pEvent) {
				mNode.putProperty("caption", tName.getText());
				FApp.AppDb.getSettings().save();		        
		    }		
		});
		
		tFontButton.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent event) {
					((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable() {
						@Override
						public void run() { 
							showFontDialog(); 
						}
					});
				}
			});
		
		// One listener serves the line spinner, the char spinner and the check box; it tells them
		// apart by event.widget, and only the matching branch writes its property.
		Listener tSelection = new Listener() {
			@Override
			public void handleEvent(Event event) {
			    Widget tComp = event.widget;
			    if(tComp == tLineSpinner) {
			        if(tLineSpinner.getSelection()>tLineSpinner.getMaximum()){
			            event.doit=false;
			            tLineSpinner.setSelection(tLineSpinner.getMaximum());
                    }
			        // The integer is read back as a string at load time, which is why loading
			        // trims and parses it.
			        mNode.putProperty("maxLines", tLineSpinner.getSelection());	
	                FApp.AppDb.getSettings().save();
			    }
			    if(tComp == mCharSpinner) {
                    mNode.putProperty("maxChars", mCharSpinner.getSelection());  
                    FApp.AppDb.getSettings().save();
                }
			    // Stored as "1" or "0"; loading treats only "1" as checked, so any other stored
			    // text shows the box unchecked.
			    if(tComp == tConsoleMode) {
                    boolean tSel = tConsoleMode.getSelection();
                    mNode.putProperty("consoleMode", tSel?"1":"0");                    
                    FApp.AppDb.getSettings().save();
                }
			}
		};
		// Listeners are attached only after every initial value is set, so loading the stored
		// values does not write them back.
		mCharSpinner.addListener(SWT.Selection, tSelection);
		tLineSpinner.addListener(SWT.Selection, tSelection);
		tConsoleMode.addListener(SWT.Selection, tSelection);
        
        // Sizes the pane to the preferred size of its content.
        pack();
    }
    
    /**
     * show and handle font dialog
     */
	private void showFontDialog() {
		// The dialog opens modally; open returns null when it is cancelled, and in that case
		// nothing is changed or saved.
		FontDialog fd = new FontDialog(getShell(), SWT.NONE);
		fd.setText("Select Font");
		FontData newFont = fd.open();
		if (newFont == null) return;
		// The chosen font is applied to this pane, then the three font properties are written
		// under the keys used here and saved once.
		setFont(new Font(((FSwtApp)FApp.App).getDisplay(), newFont));
		mNode.putProperty("consolefontname", newFont.getName());  
		mNode.putProperty("consolefontheigt", newFont.getHeight());  
		mNode.putProperty("consolefontstyle", newFont.getStyle());  
        FApp.AppDb.getSettings().save();
	}
}
