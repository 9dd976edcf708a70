/*
 * Builds a script editor: a toolbar above a CTabFolder whose tabs each hold a StyledText coloured
 * by its own FLineStyler. One shared toolbar listener acts only on the new-tab, open and save
 * items. Each tab's file is kept as the CTabItem's data. Open and save copy it through the single
 * mScriptFile field, so that field holds whichever tab was used last. Toolbar images come from a
 * static FImageRegistry that loadImages fills once per class. Widget updates from open, save and
 * setTabTitle run through the application display's syncExec.
 */
package de.jallefen.plugins.script;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.util.FFileUtils;
import de.jallefen.util.FImageRegistry;
import de.jallefen.view.widgets.FBorderView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabFolder2Adapter;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ExtendedModifyEvent;
import org.eclipse.swt.custom.ExtendedModifyListener;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.TextChangeListener;
import org.eclipse.swt.custom.TextChangedEvent;
import org.eclipse.swt.custom.TextChangingEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Tabbed editor for script files.
 */
public class FEditor extends Composite implements ExtendedModifyListener,
		TextChangeListener, MouseTrackListener {
	/**
	 * The serial Version UID
	 */
	private static final long serialVersionUID = -6398246931274944967L;

	FLogger mLogger = FLoggerFactory.getLogger(this.getClass());

	/**
	 * Holds the editor tabs; each CTabItem's control is a StyledText and its data is the File it
	 * was opened from or saved to, or null for a tab never opened or saved.
	 */
	public CTabFolder mTabFolder;

	private ToolItem mNewTab;

	private ToolItem mOpen;

	private ToolItem mClear;

	private ToolItem mSave;

	private ToolItem mSaveAs;

	private ToolItem mCut;

	private ToolItem mCopy;

	private ToolItem mPaste;

	/**
	 * Static registry reference, assigned both in loadImages and in createContents, so it is set
	 * even when loadImages returns early.
	 */
	private static FImageRegistry tRegistry;

	/**
	 * Read and set only inside the lock in loadImages, so the images are registered once no matter
	 * how many editors are built.
	 */
	private static boolean sImagesInitialized = false;

	private ToolItem mHelp;

	private ToolItem mLoad;

	/**
	 * One file field for the whole editor rather than one per tab; the save handler and openScript
	 * reload it from tab data before use.
	 */
	private File mScriptFile;

	/**
	 * Set only by parseFileName, and only to LUA; otherwise it keeps its previous value, which
	 * starts as null.
	 */
	private EScriptTypes mScriptTypes;

	/**
	 * Creates a new view.
	 * 
	 * @param pComp
	 *            the parent composite
	 * @param pStyle
	 *            the style
	 */
	public FEditor(Composite pComp, int pStyle) {
		super(pComp, pStyle);
		createContents();
	}

	/**
	 * 
	 * Creates the GUI.
	 */
	private void createContents() {
		// Must run before the getImage calls below, because every toolbar item fetches its images
		// by key from the registry.
		loadImages();
		tRegistry = FImageRegistry.getInstance();

		// Set the layout for this instance.
		this.setLayout(new GridLayout(1, true));
		this.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true,
				true));

		// the toolbar for the editor
		ToolBar tToolbar = new ToolBar(this, SWT.FLAT);

		mNewTab = new ToolItem(tToolbar, SWT.PUSH);
		mNewTab.setToolTipText("Open new editor");
		// These data strings are not read by the toolbar listener, which tells items apart by
		// object identity.
		mNewTab.setData("new_tab");
		mNewTab.setImage(tRegistry.getImage("new_editor"));
		mNewTab.setHotImage(tRegistry.getImage("new_editor_act"));

		mOpen = new ToolItem(tToolbar, SWT.PUSH);
		mOpen.setToolTipText("Open configuration file");
		mOpen.setImage(tRegistry.getImage("open_file"));
		mOpen.setHotImage(tRegistry.getImage("open_file_act"));
		mOpen.setData("open_file");

		mLoad = new ToolItem(tToolbar, SWT.PUSH);
		mLoad.setImage(tRegistry.getImage("send_config"));
		mLoad.setToolTipText("Start sending configuration");
		mLoad.setHotImage(tRegistry.getImage("send_config_act"));

		mClear = new ToolItem(tToolbar, SWT.PUSH);
		mClear.setToolTipText("Clear the current editor");
		mClear.setImage(tRegistry.getImage("clear"));
		mClear.setHotImage(tRegistry.getImage("clear_act"));

		mSave = new ToolItem(tToolbar, SWT.PUSH);
		mSave.setToolTipText("Save current editor content");
		mSave.setImage(tRegistry.getImage("save"));
		mSave.setHotImage(tRegistry.getImage("save_act"));

		mSaveAs = new ToolItem(tToolbar, SWT.PUSH);
		mSaveAs.setToolTipText("Save current editor content as...");
		mSaveAs.setImage(tRegistry.getImage("save_as"));
		mSaveAs.setHotImage(tRegistry.getImage("save_as_act"));

		mCut = new ToolItem(tToolbar, SWT.PUSH);
		mCut.setToolTipText("Cut selection");
		mCut.setImage(tRegistry.getImage("cut"));
		mCut.setHotImage(tRegistry.getImage("cut_act"));

		mCopy = new ToolItem(tToolbar, SWT.PUSH);
		mCopy.setToolTipText("Copy selection");
		mCopy.setImage(tRegistry.getImage("copy"));
		mCopy.setHotImage(tRegistry.getImage("copy_act"));

		mPaste = new ToolItem(tToolbar, SWT.PUSH);
		mPaste.setToolTipText("Paste");
		mPaste.setImage(tRegistry.getImage("paste"));
		mPaste.setHotImage(tRegistry.getImage("paste_act"));

		mHelp = new ToolItem(tToolbar, SWT.PUSH);
		mHelp.setToolTipText("Help for BeanShell Scripting");
		mHelp.setImage(tRegistry.getImage("help_no"));
		mHelp.setHotImage(tRegistry.getImage("help_act"));

		// add the Listeners
		Listener toolbarListener = new Listener() {
			public void handleEvent(Event event) {
				// The cast holds because this listener is only added to the ToolItems below; each
				// branch compares the source against a field.
				ToolItem tToolItem = (ToolItem) event.widget;
				if (tToolItem == mNewTab) {
					addNewTab();
				}
				if (tToolItem == mOpen) {
					openScript();
				}
				if (tToolItem == mLoad) {
				}
				if (tToolItem == mSave) {
					((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable() {
						public void run() {
							// Uses the selected tab, so the save applies to whichever editor is
							// showing when the button is pressed.
							StyledText tItem = (StyledText) mTabFolder
									.getSelection().getControl();
							// Loads this tab's file into the shared field; a null here makes save
							// ask for a file name through a dialog.
							setScriptFile((File) mTabFolder.getSelection()
									.getData());
							save(tItem);
							// Stores the chosen file back on the tab so later saves of this tab
							// skip the dialog; if the dialog was cancelled the field is still null
							// and so is the data.
							mTabFolder.getSelection().setData(getScriptFile());
						}
					});
				}
			}

		};

		mNewTab.addListener(SWT.Selection, toolbarListener);
		mOpen.addListener(SWT.Selection, toolbarListener);
		mLoad.addListener(SWT.Selection, toolbarListener);
		mClear.addListener(SWT.Selection, toolbarListener);
		mSave.addListener(SWT.Selection, toolbarListener);
		mSaveAs.addListener(SWT.Selection, toolbarListener);
		mCut.addListener(SWT.Selection, toolbarListener);
		mCopy.addListener(SWT.Selection, toolbarListener);
		mPaste.addListener(SWT.Selection, toolbarListener);
		mHelp.addListener(SWT.Selection, toolbarListener);

		// SWT.CLOSE gives every tab a close button, and setUnselectedCloseVisible below shows it
		// on inactive tabs as well.
		mTabFolder = new CTabFolder(this, SWT.MULTI | SWT.CLOSE);
		mTabFolder.setSimple(false);
		mTabFolder.setUnselectedImageVisible(false);
		mTabFolder.setUnselectedCloseVisible(true);
		mTabFolder.setLayoutData(new GridData(GridData.FILL, GridData.FILL,
				true, true));
		mTabFolder.setSelection(0);
		// Minimize, maximize and restore only set the folder state, reapply the fill layout data
		// and lay this composite out again.
		mTabFolder.addCTabFolder2Listener(new CTabFolder2Adapter() {

			public void minimize(CTabFolderEvent event) {
				mTabFolder.setMinimized(true);
				mTabFolder.setLayoutData(new GridData(GridData.FILL,
						GridData.FILL, true, true));
				layout(true);
			}

			public void maximize(CTabFolderEvent event) {
				mTabFolder.setMaximized(true);
				mTabFolder.setLayoutData(new GridData(GridData.FILL,
						GridData.FILL, true, true));
				layout(true);
			}

			public void restore(CTabFolderEvent event) {
				mTabFolder.setMinimized(false);
				mTabFolder.setMaximized(false);
				mTabFolder.setLayoutData(new GridData(GridData.FILL,
						GridData.FILL, true, true));
				layout(true);
			}

		});
		// Creates the first, empty tab, so the folder has a selection that the save handler and
		// openScript can rely on.
		addNewTab();
		this.pack();

	}

	/**
	 * Writes the given editor's text to mScriptFile. If no file is set, a save dialog chooses one,
	 * and cancelling returns without writing anything. The caller must already have set
	 * mScriptFile from the tab's data, as the toolbar save handler does.
	 */
	public void save(StyledText pEditor) {

		if (getScriptFile() == null) {
			FileDialog tDialog = new FileDialog(this.getShell(), SWT.SAVE);
			String tFileName = tDialog.open();
			if (tFileName == null) {
				return;
			}
			setScriptFile(new File(tFileName));
		}
		try {
			PrintWriter tWriter = new PrintWriter(new BufferedWriter(
					new FileWriter(getScriptFile())));
			String tText = pEditor.getText();
			// println appends the platform line separator after the editor text.
			tWriter.println(tText);
			tWriter.flush();
			tWriter.close();
			// PrintWriter does not throw on write failures but records them, so checkError turns a
			// recorded failure into an IOException that reaches the error dialog below.
			if (tWriter.checkError()) {
				throw new IOException("Error writing file");
			}
		} catch (IOException e) {
			e.printStackTrace();
			MessageDialog.openError(this.getShell(), "Error",
					"Error writing file:\n" + getScriptFile().getPath());
		}

	}

	/**
	 * Asks for a file, loads its whole content into a tab on the display thread, then titles that
	 * tab after the file. A cancelled dialog does nothing.
	 */
	protected void openScript() {

		FileDialog tDialog = new FileDialog(this.getShell());
		String tFileName = tDialog.open();
		if (tFileName != null) {
			// Runs before reading, so the script type is updated even if reading then fails.
			parseFileName(tFileName);
			setScriptFile(new File(tFileName));
			try {
				FileInputStream tStream = new FileInputStream(getScriptFile()
						.getPath());
				// Read the file with the default charset into a StringBuffer.
				Reader tIn = new BufferedReader(new InputStreamReader(tStream));

				final char[] tReadBuffer = new char[2048];
				int n;
				// The file length in bytes is only an initial capacity; the buffer still grows if
				// the decoded text is longer.
				final StringBuffer tBuffer = new StringBuffer((int) getScriptFile().length());
				// Reads 2048-char chunks until read returns -1 at end of file; a 5000-char file
				// takes three reads of 2048, 2048 and 904 chars.
				while ((n = tIn.read(tReadBuffer)) > 0) {
					tBuffer.append(tReadBuffer, 0, n);
				}
				((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable() {
					public void run() {
						// Reuses the selected tab only when it is empty. At start-up the first
						// file goes into the initial tab, and a second open creates a new tab
						// because that tab now has text.
						if (mTabFolder.getSelection()==null||((StyledText)mTabFolder.getSelection().getControl()).getText().length()>0) {
							addNewTab();
						}
						StyledText tItem = (StyledText) mTabFolder
								.getSelection().getControl();
						if (tItem != null) {
							tItem.setText(tBuffer.toString());
							// Records the file on the tab so a later save writes back to it
							// without a dialog.
							mTabFolder.getSelection().setData(getScriptFile());
						}
					}
				});
				// Closing the underlying stream is enough to release the file, since the reader
				// holds no other resource.
				tStream.close();
				String tTitel = FFileUtils.parseFileName(getScriptFile()
						.getPath());
				// The title goes to the selected tab, which is the one just filled because
				// addNewTab selects the tab it creates.
				setTabTitle(tTitel);

			} catch (IOException e) {
				MessageDialog.openError(this.getShell(), "Error",
						"Error reading file:\n" + tFileName);
				return;
			}

		}

	}

	/**
	 * The match is case-sensitive and needs no dot, so both "a.lua" and "mylua" set LUA, while
	 * "a.LUA" leaves the type unchanged.
	 */
	private void parseFileName(String pFile) {
		if (pFile.endsWith("lua")) {
			setScriptTypes(EScriptTypes.LUA);
		}

	}

	/**
	 * Renames the selected tab on the display thread, blocking until done; exceptions from the
	 * call are printed rather than passed on.
	 */
	public void setTabTitle(final String pTitel) {
		try {
			((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable() {
				public void run() {
					CTabItem tItem = mTabFolder.getSelection();
					if (tItem != null) {
						tItem.setText(pTitel);
					}

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Loads all images used at this view if necessary.
	 */
	private static void loadImages() {
		// The check and set of the flag share one lock on FBorderView.class, so editors built at
		// the same time on different threads register the images only once.
		synchronized (FBorderView.class) {
			if (sImagesInitialized) {
				return;
			}
			// The flag is set before the images are added, so a failure partway through is not
			// retried by later editors.
			sImagesInitialized = true;
			// Load images
			String tPath = FApp.App.getPath("data") + "images/";
			tRegistry = FImageRegistry.getInstance();
			// Normal
			tRegistry.addImage("new_editor", tPath + "new_no.png");
			tRegistry.addImage("open_file", tPath + "open_no.png");
			tRegistry.addImage("send_config", tPath + "upload_no.png");
			tRegistry.addImage("read_user", tPath + "user_download_no.png");
			tRegistry.addImage("read_all", tPath + "download_no.png");
			tRegistry.addImage("clear", tPath + "delete_no.png");
			tRegistry.addImage("save", tPath + "save_no.png");
			tRegistry.addImage("save_as", tPath + "save_as_no.png");
			tRegistry.addImage("cut", tPath + "cut_no.png");
			tRegistry.addImage("copy", tPath + "copy_no.png");
			tRegistry.addImage("paste", tPath + "paste_no.png");
			tRegistry.addImage("undo", tPath + "undo_no.png");
			tRegistry.addImage("redo", tPath + "redo_no.png");
			tRegistry.addImage("stop_loading", tPath + "stop_upload_not.png");

			// hot images
			tRegistry.addImage("new_editor_act", tPath + "new_act.png");
			tRegistry.addImage("open_file_act", tPath + "open_act.png");
			tRegistry.addImage("send_config_act", tPath + "upload_act.png");
			tRegistry.addImage("read_user_act", tPath
					+ "user_download_act.png");
			tRegistry.addImage("read_all_act", tPath + "download_act.png");
			tRegistry.addImage("clear_act", tPath + "delete_act.png");
			tRegistry.addImage("save_act", tPath + "save_act.png");
			tRegistry.addImage("save_as_act", tPath + "save_as_act.png");
			tRegistry.addImage("cut_act", tPath + "cut_act.png");
			tRegistry.addImage("copy_act", tPath + "copy_act.png");
			tRegistry.addImage("paste_act", tPath + "paste_act.png");
			tRegistry.addImage("undo_act", tPath + "undo_act.png");
			tRegistry.addImage("redo_act", tPath + "redo_act.png");
			tRegistry
					.addImage("stop_loading_act", tPath + "stop_upload_act.png");
			tRegistry.addImage("color_no", tPath + "color_no.png");
			tRegistry.addImage("color_act", tPath + "color_act.png");
			// End Load images
		}

	}
	/**
	 * 
	 * Adds a new tab.
	 */
	public void addNewTab() {
		// Needs mTabFolder to exist already, so createContents calls this only after creating the
		// folder.
		CTabFolder tTabFolder = getTabFolder();
		// Each tab gets its own styler instance rather than sharing one.
		FLineStyler tStyler = new FLineStyler();
		StyledText tStyledText = new StyledText(tTabFolder, SWT.MULTI
				| SWT.H_SCROLL | SWT.V_SCROLL);
		// Add Listener for this editor
		tStyledText.getContent().addTextChangeListener(this);
		tStyledText.addMouseTrackListener(this);
		CTabItem tItem = new CTabItem(mTabFolder, SWT.BORDER);
		// Every new tab starts with this title until openScript renames it after a loaded file.
		tItem.setText("Lua");
		tStyledText.addLineStyleListener(tStyler);
		tItem.setControl(tStyledText);
		// Selecting the new tab makes it the target of the next getSelection in openScript and the
		// save handler.
		tTabFolder.setSelection(tItem);
	}



	public CTabFolder getTabFolder() {
		return mTabFolder;
	}

	/**
	 * Only replaces the reference; existing tabs and the toolbar handlers then act on the new
	 * folder.
	 */
	public void setTabFolder(CTabFolder pTabFolder) {
		mTabFolder = pTabFolder;
	}

	/**
	 * These empty methods fulfil the listener interfaces; notifications from the tab editors are
	 * received and ignored.
	 */
	public void modifyText(ExtendedModifyEvent pEvent) {
	}

	public void textChanged(TextChangedEvent pEvent) {
	}

	public void textChanging(TextChangingEvent pEvent) {
	}

	public void textSet(TextChangedEvent pEvent) {
	}

	public void mouseEnter(MouseEvent pE) {
	}

	public void mouseExit(MouseEvent pE) {
	}

	public void mouseHover(MouseEvent pE) {
	}

	/**
	 * Shared by every tab, so this is not a per-tab setting; each tab's own file lives in its
	 * CTabItem data.
	 */
	public void setScriptFile(File scriptFile) {
		mScriptFile = scriptFile;
	}

	public File getScriptFile() {
		return mScriptFile;
	}

	public EScriptTypes getScriptTypes() {
		return mScriptTypes;
	}

	public void setScriptTypes(EScriptTypes pScriptTypes) {
		mScriptTypes = pScriptTypes;
	}

}
