/*
 * Builds a settings pane for application profiles: two startup checkboxes, a table with one row
 * per profile, and a field plus Browse button for the profile folder. Every edit is written
 * straight away. Description edits and readonly toggles save the profile, while the checkboxes and
 * the default radio update the FProfileManager singleton and save FApp.AppDb. Location changes are
 * written to a properties file through Commons Configuration. The profile list is read once, when
 * the pane is built, and table row i always stands for mProfiles.get(i).
 */
package de.jallefen.plugins.framework;

import de.jallefen.app.FApp;
import de.jallefen.app.FAppProfile;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.project.workbench.app.profile.FProfileManager;
import de.jallefen.project.workbench.app.settings.FAbstractSettingsPane;

import java.util.List;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.FileBasedConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class FProfileManagerSettingsPane extends FAbstractSettingsPane	{

	FLogger mLogger = FLoggerFactory.getLogger(this.getClass());

	/**
	 * Read once during construction; the description editor maps a table row back to its profile
	 * by index, so rows must be created in this list's order.
	 */
	private List<FAppProfile> mProfiles = FProfileManager.getInstance().getProfiles();  
	private FAppProfile mSelectedProfile = new FAppProfile();

	Table mTable;	
	StyledText mTxtDescription;
	Button mBtnReadonly;	
	Button mBtnHideProfileDialog;	
	Button mBtnUseLastProfile;
	
	/**
	 * Stays null until the user changes the location in this pane, because the initial fill of the
	 * location field happens before its modify listener is attached.
	 */
	private String mUserProfileDir;
	
	public FProfileManagerSettingsPane(Composite pParent)	{
		super(pParent);	
		// Field initializers run after super(pParent) returns, so mProfiles is already filled when
		// createContent reads it.
		createContent();
	}

	  private void createContent() {
		    // Container 
		    Composite tComp = new Composite(this, SWT.NONE);		    
		    // Two columns, but both checkboxes span two, so each sits on its own row.
		    GridLayout tGridLayout = new GridLayout(2, false);
		    tGridLayout.marginWidth = 5;
		    tGridLayout.marginHeight = 5;		    
		    tComp.setLayout(tGridLayout);	    
		    GridData tGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		    tGridData.grabExcessHorizontalSpace = true;
		    tGridData.grabExcessVerticalSpace = false;		    
		    tComp.setLayoutData(tGridData);
		    		    		    
		    mBtnHideProfileDialog = new Button(tComp, SWT.CHECK);			
			mBtnHideProfileDialog.setText("Hide profile dialog at startup");			  
			mBtnHideProfileDialog.setSelection(FProfileManager.getInstance().useAutoload());
			tGridData = new GridData(SWT.LEFT, SWT.TOP, true, false);
			tGridData.horizontalSpan = 2;			
			mBtnHideProfileDialog.setLayoutData(tGridData);
										
		    mBtnUseLastProfile = new Button(tComp, SWT.CHECK);			
		    mBtnUseLastProfile.setText("Use always last profile at startup");			  
		    mBtnUseLastProfile.setSelection(FProfileManager.getInstance().useLastActive());  			 
		    tGridData = new GridData(SWT.LEFT, SWT.TOP, true, false);
		    tGridData.horizontalSpan = 2;			
		    mBtnUseLastProfile.setLayoutData(tGridData);
											    
		    // Parented to the pane itself rather than tComp, so it lays out below the checkbox
		    // container.
		    mTable = new Table(this, SWT.SINGLE | SWT.MULTI | SWT.BORDER
		        | SWT.FULL_SELECTION | SWT.FLAT);
		    mTable.setLinesVisible(true);
		    mTable.setHeaderVisible(true);			    
		    // Disabled while last-active mode is on; the shared listener further down re-applies
		    // this whenever that checkbox changes.
		    mTable.setEnabled(!FProfileManager.getInstance().useLastActive());
		    
		    // Set column titles
		    String[] titles = { "Name", "Description", "Default", "Readonly"};
		    TableColumn column = new TableColumn(mTable, SWT.NONE);
		    column.setText(titles[0]);
		    column.setWidth(100);
		    column = new TableColumn(mTable, SWT.NONE);
		    column.setText(titles[1]);
		    column.setWidth(250);
		    column = new TableColumn(mTable, SWT.CHECK);
		    column.setText(titles[2]);
		    column.setWidth(50);
		    column = new TableColumn(mTable, SWT.NONE);
		    column.setText(titles[3]);
		    column.setWidth(50);
		    
		    // Matched against rows by id, not by reference, in the row loop.
		    FAppProfile tDefaultProfile = FProfileManager.getInstance().getDefaultProfile();
		    boolean tDefaultMatch = false;
		    
		    Button[] tDefaultProfileButtons = new Button[mProfiles.size()];	    
		    Button[] tReadonlyButtons = new Button[mProfiles.size()];	    
		   
		    // For the editable colum		    
			final TableEditor tableeditor = new TableEditor(mTable);
			tableeditor.horizontalAlignment = SWT.LEFT;
			tableeditor.grabHorizontal = true;
			tableeditor.minimumWidth = 50;
			
			// The desired column
			final int EDITABLECOLUMN = 1; // The Description Column
			
			
			// Add a selectionlistener to the table			
			mTable.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// Clean up first of any old editor (only 1 is possible at a time)					
					Control oldEditor = tableeditor.getEditor();
					// Disposing the previous Text first keeps at most one editing overlay on the
					// table.
					if (oldEditor != null)
						oldEditor.dispose();

					// Identify and select destination row:
					final TableItem item = (TableItem) e.item;

					if (item == null)
						return;

					// Create a new text editor, with desirable parameters for
					// the
					// content:
					final Text newEditor = new Text(mTable, SWT.NONE);
					newEditor.setText(item.getText(EDITABLECOLUMN));
					newEditor.addModifyListener(new ModifyListener() {
						// Runs on every keystroke: the text is copied into the cell and the
						// profile at the row's index gets the new long description and is saved,
						// so typing five characters saves five times.
						public void modifyText(ModifyEvent me) {							 
							Text text = (Text) tableeditor.getEditor();
							tableeditor.getItem().setText(EDITABLECOLUMN, text.getText());
							// Correct only while table rows and mProfiles share the same order,
							// which the loop below guarantees.
							FAppProfile tEditProfile = mProfiles.get(mTable.indexOf(tableeditor.getItem()));
							tEditProfile.setLongDescription(text.getText());
							tEditProfile.save();
						}
					});
					newEditor.selectAll();
					newEditor.setFocus();

					// Bind the text-editor with the table-cell:
					tableeditor.setEditor(newEditor, item, EDITABLECOLUMN);
				}
			});
			  
		    // Each profile gets one row, plus two extra TableEditors that float a radio button
		    // over column 2 and a checkbox over column 3.
		    for (int i = 0; i < mProfiles.size(); i++) {		    	
		    	final FAppProfile tProfile = mProfiles.get(i);
		    	String tSDesc = tProfile.getShortDescription(); 
		    	String tLDesc = tProfile.getLongDescription();
				
					TableItem item = new TableItem(mTable, SWT.NONE);
			        item.setText(0, tSDesc);
			        item.setText(1, tLDesc);			    
			    
			        item.setText(2, "");
			        item.setText(3, "");
			        
			        // Default Profile Button
		    	    TableEditor editor = new TableEditor(mTable);
		        	// All radios share mTable as parent, so SWT treats them as one group and
		        	// selecting one clears the others.
		        	tDefaultProfileButtons[i] = new Button(mTable, SWT.RADIO);	
		        	tDefaultProfileButtons[i].addListener(SWT.Selection, new Listener() {
		        		
		        		public void handleEvent(Event pEvent) {
		        			switch(pEvent.type)	{

		        			case SWT.Selection:
		        				updateDefaultProfile(tProfile);
		        				break;							
		        			}		        			
		        		}});

			        // A null default leaves every radio unselected here; the fallback after the
			        // loop then picks row 0.
			        if (tDefaultProfile != null && tProfile.getId().equals(tDefaultProfile.getId()))	{
			        	tDefaultProfileButtons[i].setSelection(true);
			        	tDefaultMatch = true;
			        }		        		        	
		        	// pack gives the button its preferred size, which becomes the editor's minimum
		        	// width so the control is not squeezed below it.
		        	tDefaultProfileButtons[i].pack();
		        	editor.minimumWidth = tDefaultProfileButtons[i].getSize().x;		        	
		        	editor.horizontalAlignment = SWT.CENTER;
		        	editor.setEditor(tDefaultProfileButtons[i], item, 2);

		            // Readonly Button
		    	    editor = new TableEditor(mTable);
		        	tReadonlyButtons[i] = new Button(mTable, SWT.CHECK);
		        	
					// A final copy so the listener reads the state of this row's button.
					final Button tButton = tReadonlyButtons[i];
		        	tReadonlyButtons[i].addListener(SWT.Selection, new Listener() {
		        		
		        		public void handleEvent(Event pEvent) {
		        			switch(pEvent.type)	{

		        			case SWT.Selection:
		        				updateReadonly(tProfile, tButton);
		        				break;							
		        			}		        			
		        		}});
		        	
		        	
		        	// Readonly level 0 shows unchecked, 1 shows checked and toggleable, and 2 or
		        	// more shows checked but disabled; for example, level 2 gives a checked box
		        	// the user cannot change.
		        	int tReadonly = tProfile.getReadonly(); 
		        	tReadonlyButtons[i].setSelection(tReadonly > 0);
		        	tReadonlyButtons[i].setEnabled(tReadonly < 2 ? true : false);
		        	tReadonlyButtons[i].pack();
		        	editor.minimumWidth = tReadonlyButtons[i].getSize().x;		        	
		        	editor.horizontalAlignment = SWT.CENTER;
		        	editor.setEditor(tReadonlyButtons[i], item, 3); 
			    }

		    // The fallback selection only changes the UI; the manager's default is not updated
		    // until the user clicks a radio.
		    if (!tDefaultMatch)
		    	tDefaultProfileButtons[0].setSelection(true);
		    
		    GC gc = new GC (mTable);
		    gc.getFontMetrics ();
		    // The same 200-pixel height is used both for the initial size and as the layout height
		    // hint.
		    int ttHeight = 200;
		    mTable.setSize (450, ttHeight);
			tGridData = new GridData(SWT.LEFT, SWT.TOP, false, true);
			tGridData.heightHint = ttHeight;
			tGridData.widthHint = 460;		    
		    mTable.setLayoutData(tGridData);		    		     
		    gc.dispose ();
		    		    
			// Shared by the table and both checkboxes and dispatched by widget; table selections
			// match neither branch and do nothing here.
			Listener tListener = new Listener() {
				@Override
				public void handleEvent(Event pEvent) {					
					switch(pEvent.type)	{
					case SWT.Selection:
						if (pEvent.widget.equals(mBtnHideProfileDialog))	{
							FProfileManager.getInstance().useAutoload(mBtnHideProfileDialog.getSelection());
							// Each toggle takes effect in the manager and is persisted at once.
							FApp.AppDb.save(4);							
						}
						else if (pEvent.widget.equals(mBtnUseLastProfile))	{
							FProfileManager.getInstance().useLastActive(mBtnUseLastProfile.getSelection());
							// Reads the flag back from the manager rather than from the checkbox
							// to decide whether the table is editable.
							mTable.setEnabled(! FProfileManager.getInstance().useLastActive());
							FApp.AppDb.save(4);							
						}
						break;							
					}
				}
			};
			
			mTable.addListener(SWT.Selection, tListener);			
			mBtnHideProfileDialog.addListener(SWT.Selection, tListener);
			mBtnUseLastProfile.addListener(SWT.Selection, tListener);

			// New Container
		    Composite tWrapperLabel = new Composite(this, SWT.WRAP);			
			GridData tData = new GridData(SWT.FILL, GridData.CENTER, true, false);
			tData.verticalIndent = 20;

			GridLayout tLabelLayout = new GridLayout();	
			tLabelLayout.marginWidth = 0;
			tLabelLayout.marginHeight = 0;
			tLabelLayout.horizontalSpacing = 5;
			tLabelLayout.marginLeft = 5;
			tLabelLayout.marginRight = 5;
			tLabelLayout.verticalSpacing = 0;
			tLabelLayout.marginTop = 5;

			tWrapperLabel.setLayout(tLabelLayout);
			tWrapperLabel.setLayoutData(tData);

			Label tLabel = new Label(tWrapperLabel, SWT.NONE);
			tLabel.setText("By Default, user Profiles are saved in User's Home Directory. "
					+ "\nIf you want to change the location for user profilse, please choose a directory.");
			tLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

			// New Container
		    Composite tWrapper = new Composite(this, SWT.WRAP);			
			tData = new GridData(SWT.FILL, GridData.CENTER, true, true);
			tData.verticalIndent = 20;

			tLabelLayout = new GridLayout();				
			tLabelLayout.marginWidth = 0;
			tLabelLayout.marginHeight = 0;
			tLabelLayout.horizontalSpacing = 5;
			tLabelLayout.marginLeft = 5;
			tLabelLayout.marginRight = 5;
			tLabelLayout.verticalSpacing = 0;
			tLabelLayout.marginTop = 5;
			tLabelLayout.numColumns = 3;
			
			tWrapper.setLayout(tLabelLayout);
			tWrapper.setLayoutData(tData);
			
			Label tProfileLabel = new Label(tWrapper, SWT.NONE);			
			tProfileLabel.setText("Current Location");			
			tData = new GridData(SWT.FILL, GridData.CENTER, false, false);
			tProfileLabel.setLayoutData(tData);			
			
			final StyledText tText = new StyledText(tWrapper, SWT.CENTER | SWT.BORDER);
			tData = new GridData(SWT.FILL, GridData.CENTER, true, false);
			tText.setLayoutData(tData);			
			// Pre-fills from the stored details/path setting; null or empty leaves the field
			// blank.
			String tProfilePath = FApp.AppDb.getSettings().property("details", "path"); 
			if (tProfilePath != null && !tProfilePath.equals("")) {
				tText.setText(tProfilePath);
			}

			Button tProfileButton = new Button(tWrapper, SWT.PUSH);
			tProfileButton.setText("Browse...");
			tProfileButton.setToolTipText("Choose a Directory to save your profiles");			
			tData = new GridData(GridData.END, GridData.END, false, false);		    
			tProfileButton.setLayoutData(tData);		    
			tProfileButton.addSelectionListener(new SelectionAdapter () {

				public void widgetSelected(SelectionEvent event) {
					DirectoryDialog tDlg = new DirectoryDialog(getShell());
					// The dialog opens at whatever path is currently typed in the field.
					tDlg.setFilterPath(tText.getText());
					tDlg.setText("Choose a Directory to save your profiles");		
					tDlg.setMessage("Select a directory");
					String tDir = tDlg.open();
					// open returns null on cancel, so the field and the saved location stay
					// unchanged.
					if (tDir != null)	{
						// Setting the text also fires the modify listener below, so the path is
						// stored and written once from there and once from the next line.
						tText.setText(tDir);						
						setUserProfileDir(tDir);
					}						
		        }});
			
			tText.addModifyListener(new ModifyListener() {				
				@Override
				public void modifyText(ModifyEvent event) {					
					// Fires on every keystroke, so each partial path typed is stored and written
					// to the file as well.
					setUserProfileDir(tText.getText());
				}
			});
			
		    pack();

	  }
	  
	  /**
	   * Stores the path and writes it to the properties file immediately; the path is not checked
	   * before it is written.
	   */
	  public void setUserProfileDir(String pUserProfileDir) {
		
		  mUserProfileDir = pUserProfileDir;
		  saveConfiguration(pUserProfileDir);		  
	}
	  
	/**
	 * Loads ./etc/profiles.properties relative to the working directory, sets the one property and
	 * saves the file back; any exception from building, loading or saving is only printed, and the
	 * caller is not told.
	 */
	private void saveConfiguration(String pUserProfileDir) {
		try {
			Parameters params = new Parameters();
			FileBasedConfigurationBuilder<FileBasedConfiguration> builder =
			    new FileBasedConfigurationBuilder<FileBasedConfiguration>(PropertiesConfiguration.class)
			    .configure(params.properties()
			        .setFileName("./etc/profiles.properties"));
			Configuration tConfig = builder.getConfiguration();
			// A trailing slash is always appended, so "/home/u/profiles" is stored as
			// "/home/u/profiles/"; a null argument would be stored as "null/".
			tConfig.setProperty("workbench.user.profile.location", pUserProfileDir+"/");
			builder.save();
		}
		catch (Exception e){
			e.printStackTrace();			
		}
		
	}

	/** Getter & Setters **/
	public String getUserProfileDir()	{
		// Returns the last value passed to setUserProfileDir, not the value read from the
		// properties file.
		return mUserProfileDir;
	}
	  protected void updateProfileFromCombo() {
			
		}

		protected void deleteProfile() {
			
		}

		protected void updateProfileDescription(FAppProfile pProfile) {
			pProfile.setLongDescription(mTxtDescription.getText());
			pProfile.save();		
		}

		/**
		 * Maps the checkbox to 0 or 1; levels of 2 and above never reach this method because their
		 * buttons are disabled.
		 */
		protected void updateReadonly(FAppProfile pProfile, Button pButton) {
			pProfile.setReadonly(pButton.getSelection() ? 1 : 0);
			pProfile.save();		
		}

		/**
		 * Only the manager's default and the app database are saved; the profile itself is not
		 * saved here.
		 */
		protected void updateDefaultProfile(FAppProfile tProfile) {			
			FProfileManager.getInstance().setDefaultProfile(tProfile);		
			FApp.AppDb.save(4);	
		}

}
