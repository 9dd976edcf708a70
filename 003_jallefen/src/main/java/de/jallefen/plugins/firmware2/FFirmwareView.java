/*
 * Shows a dialog-style SWT view that opens a resource package file, lists each resource it
 * contains as an item, and uploads one chosen resource through the plugin control's upload object.
 * The view also observes that upload. The transmission settings are packet size, timeout, retries,
 * slots and channel. They live in spinners and a combo, are saved to the config node, and are
 * copied into the upload config just before the upload starts. start() hides every item except the
 * active one and locks some settings. Progress and packet callbacks then go to mActiveResourceItem
 * until onUploadCompleted calls finishUpdate to restore the view. Dialogs are run through the
 * display's syncExec so they open on the UI thread whichever thread reports.
 */
package de.jallefen.plugins.firmware2;

import de.jallefen.app.FApp;
import de.jallefen.app.i18n.FLocalizer;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.com.FLink;
import de.jallefen.module.deviceserver.FDeviceServerException;
import de.jallefen.module.deviceserver.command.transmitter.ETransmissionMode;
import de.jallefen.module.deviceserver.resources.data.FResourceData;
import de.jallefen.module.deviceserver.resources.resource.FPackageResource;
import de.jallefen.module.deviceserver.resources.resourcepackage.FResourcePackage;
import de.jallefen.module.deviceserver.resources.resourcepackage.reader.FResourceReader;
import de.jallefen.module.deviceserver.upload.FUpload;
import de.jallefen.module.deviceserver.upload.job.EUploadState;
import de.jallefen.module.deviceserver.upload.observer.IUploadObserver;
import de.jallefen.module.deviceserver.upload.observer.message.EUserResponse;
import de.jallefen.module.deviceserver.upload.observer.message.FUploadMessage;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FControl;
import de.jallefen.project.workbench.util.FFonts;
import de.jallefen.util.FFileUtils;
import de.jallefen.util.FImageRegistry;
import de.jallefen.view.widgets.FGroup;
import de.jallefen.view.widgets.FSimpleView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Widget;

public class FFirmwareView extends FSimpleView implements IUploadObserver {
	/**
	 * Defaults used when the saved config property is missing or cannot be parsed. MAX_PACKETSIZE
	 * is 3 * 1024 + 512 = 3584 bytes, which sits inside the packet spinner's 256..4096 range, and
	 * MAX_TIMEOUT (10000 ms) sits inside the timeout spinner's 2000..120000 range.
	 */
	private static final int		MAX_RETRIES				= 3;
	private static final int		MAX_PACKETSIZE			= 1024 * 3 + 512;
	private static final int		MAX_SLOTS				= 12;
	private static final int		MAX_TIMEOUT				= 10000;
	/**
	 * One localizer shared by all instances; it turns upload message and response keys into
	 * display text.
	 */
	private static final FLocalizer	sLocalizer				= new FLocalizer("i18n.workbench");
	FGroup							mGrpOptions;
	CLabel							mLblOptions;
	Composite						mComOptions;
	Label							mLblSummary;
	Spinner							mSpinPacketSize;
	Spinner							mSpinTimeout;
	Spinner							mSpinMaxRetries;
	Spinner							mSpinMaxSlots;
	Combo							mCbPortName;
	Composite						mCompResourceItems;
	Label							mLblHint;

	private FImageRegistry			mImageRegistry;

	/**
	 * Reset to PROGRESS_PACKETS and pushed to every item on each load.
	 */
	private EViewMode				mViewMode				= EViewMode.PROGRESS_PACKETS;
	private List<FResourceItem>		mResourceItems;
	/**
	 * The item being uploaded; set by start() and set back to null by finishUpdate(), so progress
	 * callbacks arriving after that are ignored by onProgress.
	 */
	private FResourceItem			mActiveResourceItem;
	/**
	 * Created by the no-argument loadResources(); loadResources(null) opens this dialog, so that
	 * overload must run first.
	 */
	private FileDialog				mDialog;
	/**
	 * Shown only until a package yields at least one item, then disposed; later loads go through
	 * each item's own load button.
	 */
	private Button					mBtnLoadResource;

	public FFirmwareView(FControl pControl, FNode pSaved) {
		super(pControl, pSaved, SWT.DIALOG_TRIM);
		setText("Resource upload");
		// Without a saved node the view is new, so the plugin name and the creation key are
		// written into its fresh config node.
		if (pSaved == null) {
			// no config node available ( new )
			getConfigNode().putProperty("plugin", pControl.getPlugin().getName());
			getConfigNode().putProperty("create", "firmware_show");
		}

		// A path saved by an earlier load reloads the same package directly, without a file
		// dialog.
		String tPath = getConfigNode().property("path");
		if (tPath != null) {
			loadResources(tPath);
		}
		FSwtApp.SwtApp.getShell().forceFocus();
		FSwtApp.SwtApp.getShell().forceActive();
		// A height of 1 leaves the height free, so only a 280-pixel minimum width applies.
		setMinimumSize(280, 1);
	}

	public static final synchronized FLocalizer getLocalizer() {
		return sLocalizer;
	}

	@Override
	protected void createContents() {
		// The list must exist before any loadResources call, because both load branches iterate
		// and clear it.
		mResourceItems = new ArrayList<FResourceItem>();
		mImageRegistry = FImageRegistry.getInstance();
		// These two keys are the images collapseOptions swaps on the options label.
		mImageRegistry.addImage("hideOptions", FApp.App.getPath("data") + "images/arrow_down_black.gif");
		mImageRegistry.addImage("showOptions", FApp.App.getPath("data") + "images/arrow_right_black.gif");
		GridLayout tGridLayout = new GridLayout(1, false);
		GridData tGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tGridData.widthHint = 220;
		setLayout(tGridLayout);
		setLayoutData(tGridData);
		setFont(FFonts.getDefaultFont(7, SWT.NORMAL));
		createContentUpload();
		createContentOptions();
		// Closing the shell is refused while an upload runs: setting doit to false cancels the
		// close event.
		addShellListener(new ShellListener() {
			@Override
			public void shellClosed(ShellEvent pE) {
				if (getControl().getUpload().isRunning()) {
					MessageDialog.openInformation(getShell(), "Error", "Please stop all running update processes before closing.");
					pE.doit = false;
				}
			}

			@Override
			public void shellActivated(ShellEvent pE) {
			}

			@Override
			public void shellDeactivated(ShellEvent pE) {
			}

			@Override
			public void shellDeiconified(ShellEvent pE) {
			}

			@Override
			public void shellIconified(ShellEvent pE) {
			}
		});
		// One listener serves every control and dispatches on pEvent.widget. A spinner change is
		// written to the live upload config and to the saved config node, and then the summary is
		// refreshed. A channel change is only saved here; the mode is passed to the upload in
		// start().
		Listener tListener = new Listener() {

			@Override
			public void handleEvent(Event pEvent) {
				Widget tComp = pEvent.widget;
				if (tComp == mSpinMaxRetries) {
					// user change max retries input
					byte tValue = (byte) mSpinMaxRetries.getSelection();
					FFirmwareControl tControl = getControl();
					FUpload tUpload = tControl.getUpload();
					tUpload.getConfig();
					// The byte cast is safe because the retries spinner stops at 100.
					getControl().getUpload().getConfig().setMaxRetries((byte) mSpinMaxRetries.getSelection());
					getConfigNode().putProperty("maxretries", mSpinMaxRetries.getSelection());
					updateOptions();
				} else if (tComp == mSpinTimeout) {
					// user change timeout value
					byte tValue = (byte) mSpinTimeout.getSelection();
					getControl().getUpload().getConfig().setTimeout(mSpinTimeout.getSelection());
					getConfigNode().putProperty("timeout", mSpinTimeout.getSelection());

					updateOptions();
				} else if (tComp == mSpinPacketSize) {
					// user change packet size
					getControl().getUpload().getConfig().setPacketSize(mSpinPacketSize.getSelection());
					getConfigNode().putProperty("packetsize", mSpinPacketSize.getSelection());

					// A new packet size changes how many packets each resource splits into, so
					// every item's count is recomputed.
					adjustPacketCount();
					updateOptions();
				} else if (tComp == mSpinMaxSlots) {
					// user change max slots
					getConfigNode();
					getControl().getUpload().getConfig().setSlots((byte) mSpinMaxSlots.getSelection());
					getConfigNode().putProperty("maxslots", mSpinMaxSlots.getSelection());

					updateOptions();
				} else if (tComp == mCbPortName) {
					// user change transmission mode
					getConfigNode().putProperty("transmissionmode", ETransmissionMode.values()[mCbPortName.getSelectionIndex()]);
					updateOptions();
				}
				// A separate chain handles the clickable widgets. A click on the label collapses
				// the options when they are visible and expands them when they are hidden.
				if (tComp == mLblOptions) {
					collapseOptions(mComOptions.isVisible());
				} else if (tComp == mBtnLoadResource) {
					loadResources();
				}
			}
		};
		// The options label is a CLabel with no selection event, so it listens for MouseDown; the
		// other controls listen for Selection.
		mLblOptions.addListener(SWT.MouseDown, tListener);
		mSpinMaxSlots.addListener(SWT.Selection, tListener);
		mSpinPacketSize.addListener(SWT.Selection, tListener);
		mSpinTimeout.addListener(SWT.Selection, tListener);
		mSpinMaxRetries.addListener(SWT.Selection, tListener);
		mCbPortName.addListener(SWT.Selection, tListener);
		mBtnLoadResource.addListener(SWT.Selection, tListener);
		// Starts collapsed, so only the one-line summary shows below the options label.
		collapseOptions(true);
		pack();
	}

	/**
	 * Builds the empty column that receives resource items, with the Browse button below it,
	 * stretched to full width.
	 */
	private void createContentUpload() {
		mCompResourceItems = new Composite(this, SWT.NONE);
		GridLayout tGridLayout = new GridLayout(1, false);
		tGridLayout.verticalSpacing = 0;
		tGridLayout.horizontalSpacing = 0;
		tGridLayout.marginWidth = 0;
		tGridLayout.marginHeight = 0;
		mCompResourceItems.setLayout(tGridLayout);
		mCompResourceItems.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		mBtnLoadResource = new Button(this, SWT.PUSH);
		mBtnLoadResource.setText("Browse");
		GridData tGridData = new GridData(SWT.FILL, SWT.CENTER, true, true);
		tGridData.verticalSpan = 1;
		mBtnLoadResource.setLayoutData(tGridData);
	}

	/**
	 * Builds the options area. A clickable label heads a group that holds a two-column grid of
	 * caption and control pairs, plus a summary label that replaces the grid when collapsed. Each
	 * spinner starts from its saved config value, or from the class default when none is saved.
	 */
	private void createContentOptions() {
		Composite tOptionArea = new Composite(this, SWT.NONE);
		tOptionArea.setFont(FFonts.getDefaultFont(7, SWT.NORMAL));
		GridLayout tGridLayout = new GridLayout();
		tGridLayout.verticalSpacing = 0;
		tGridLayout.marginBottom = 0;
		tGridLayout.marginHeight = 0;
		tOptionArea.setLayout(tGridLayout);
		GridData tGridData = new GridData(SWT.FILL, SWT.TOP, true, false);
		tGridData.widthHint = 220;
		tOptionArea.setLayoutData(tGridData);
		mLblOptions = new CLabel(tOptionArea, SWT.NONE);
		mLblOptions.setText("Transmission options");
		mGrpOptions = new FGroup(tOptionArea, SWT.SHADOW_IN);
		tGridLayout = new GridLayout(1, false);
		mGrpOptions.setLayout(tGridLayout);
		mGrpOptions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		mComOptions = new Composite(mGrpOptions, SWT.NONE);
		tGridLayout = new GridLayout(2, false);
		tGridLayout.verticalSpacing = 3;
		tGridLayout.horizontalSpacing = 10;
		tGridLayout.marginWidth = 0;
		tGridLayout.marginHeight = 0;
		mComOptions.setLayout(tGridLayout);
		mComOptions.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		new Label(mComOptions, SWT.NONE).setText("Packet size [byte]");
		mSpinPacketSize = new Spinner(mComOptions, SWT.BORDER);
		mSpinPacketSize.setMaximum(1024 * 4);
		mSpinPacketSize.setIncrement(32);
		mSpinPacketSize.setMinimum(256);
		mSpinPacketSize.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		try {
			// A missing or non-numeric property makes parseInt throw, and the catch falls back to
			// the default. SWT clamps a saved value that lies outside the spinner range.
			mSpinPacketSize.setSelection(Integer.parseInt(getConfigNode().property("packetsize")));
		} catch (Exception e) {
			mSpinPacketSize.setSelection(MAX_PACKETSIZE);
		}
		new Label(mComOptions, SWT.NONE).setText("Timeout [ms]");
		mSpinTimeout = new Spinner(mComOptions, SWT.BORDER);
		mSpinTimeout.setMaximum(1000 * 120);
		mSpinTimeout.setIncrement(1000);
		mSpinTimeout.setMinimum(1000 * 2);
		mSpinTimeout.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		try {
			mSpinTimeout.setSelection(Integer.parseInt(getConfigNode().property("timeout")));
		} catch (Exception e) {
			mSpinTimeout.setSelection(MAX_TIMEOUT);
		}
		new Label(mComOptions, SWT.NONE).setText("Maximum retries");
		mSpinMaxRetries = new Spinner(mComOptions, SWT.BORDER);
		mSpinMaxRetries.setMinimum(0);
		mSpinMaxRetries.setMaximum(100);
		mSpinMaxRetries.setIncrement(1);
		mSpinMaxRetries.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		try {
			mSpinMaxRetries.setSelection(Integer.parseInt(getConfigNode().property("maxretries")));
		} catch (Exception e) {
			mSpinMaxRetries.setSelection(MAX_RETRIES);
		}
		new Label(mComOptions, SWT.NONE).setText("Maximum slots");
		mSpinMaxSlots = new Spinner(mComOptions, SWT.BORDER);
		mSpinMaxSlots.setMinimum(1);
		mSpinMaxSlots.setMaximum(50);
		mSpinMaxSlots.setIncrement(1);
		mSpinMaxSlots.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		try {
			mSpinMaxSlots.setSelection(Integer.parseInt(getConfigNode().property("maxslots")));
		} catch (Exception e) {
			mSpinMaxSlots.setSelection(MAX_SLOTS);
		}
		new Label(mComOptions, SWT.NONE).setText("Channel");
		mCbPortName = new Combo(mComOptions, SWT.FLAT | SWT.READ_ONLY);
		mCbPortName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		for (ETransmissionMode tMode : ETransmissionMode.values()) {
			mCbPortName.add(tMode.toString());
		}
		// A saved mode name is mapped back to its index through valueOf, and SERIAL is the
		// default. An unknown stored name makes valueOf throw IllegalArgumentException, which is
		// not caught here.
		mCbPortName.select(getConfigNode().containsPropertyName("transmissionmode") ?
			ETransmissionMode.valueOf(getConfigNode().property("transmissionmode")).ordinal() : ETransmissionMode.SERIAL.ordinal());
		mLblSummary = new Label(mGrpOptions, SWT.NONE);
		mLblSummary.setFont(FFonts.getDefaultFont(7, SWT.NORMAL));
		tGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		mLblSummary.setLayoutData(tGridData);
	}

	/**
	 * Builds the collapsed summary from the live control values. With the defaults it reads
	 * "<mode> mode 12 slots 3584 byte 10000 ms 3 retries".
	 */
	void updateOptions() {
		String tS = ETransmissionMode.values()[mCbPortName.getSelectionIndex()] +
			" mode " + mSpinMaxSlots.getSelection() + " slots " +
			mSpinPacketSize.getSelection() + " byte " +
			mSpinTimeout.getSelection() + " ms " +
			mSpinMaxRetries.getSelection() + " retries";
		mLblSummary.setText(tS);
	}

	/**
	 * collapse=true hides the option grid and shows the summary; false does the reverse. Setting
	 * exclude together with visibility makes GridLayout give back the hidden widget's space, and
	 * pack() then resizes the shell to fit.
	 */
	void collapseOptions(boolean collapse) {
		mLblOptions.setImage(mImageRegistry.getImage(collapse ? "showOptions" : "hideOptions"));
		((GridData) mComOptions.getLayoutData()).exclude = collapse;
		mComOptions.setVisible(!collapse);
		((GridData) mLblSummary.getLayoutData()).exclude = !collapse;
		mLblSummary.setVisible(collapse);
		updateOptions();
		pack();
	}

	/**
	 * A group counts as collapsed exactly when it is not visible.
	 */
	boolean isGroupCollapsed(Composite pGroup) {
		return !pGroup.isVisible();
	}

	public enum EViewMode {
		PROGRESS_SIMPLE, PROGRESS_PACKETS
	};

	/**
	 * Makes a new open dialog on each call, then delegates with a null path so the dialog is
	 * shown.
	 */
	public void loadResources() {
		mDialog = new FileDialog(getShell(), SWT.OPEN);
		loadResources(null);
	}

	/**
	 * A null pPath means ask the user. The dialog starts in the folder of the last saved path,
	 * e.g. "C:\fw\a.frp" gives "C:\fw". A separator at index 0 or 1 is not treated as a folder
	 * split, so "/a.frp" is passed on whole.
	 */
	void loadResources(String pPath) {
		String tPath = pPath;
		if (tPath == null) {
			String tResPath = "";
			if (getConfigNode().containsPropertyName("path")) {
				tResPath = getConfigNode().getProperty("path").toString();
			}
			if (tResPath.lastIndexOf("\\") > 1) {
				tResPath = tResPath.substring(0, tResPath.lastIndexOf("\\"));
			} else if (tResPath.lastIndexOf("/") > 1) {
				tResPath = tResPath.substring(0, tResPath.lastIndexOf("/"));
			}

			mDialog.setFilterExtensions(new String[] { "*.frp", "*.*" });
			// Falls back to the application's user folder when no usable saved folder exists.
			mDialog.setFilterPath(tResPath.length() == 0 || !FFileUtils.fileExist(tResPath) ? FApp.App.getPath("user_app") : tResPath);
			// open() returns null when the user cancels, which leads to the else branch that
			// clears all items.
			tPath = mDialog.open();
		}
		if (tPath != null) {
			// remove old resource items
			for (FResourceItem tItem : mResourceItems) {
				tItem.dispose();
			}
			mResourceItems.clear();
			// create resource package
			try {
				File tFile = new File(tPath);
				FResourcePackage tPackage = FResourcePackage.createResourcePackage(tFile);
				// create resource reader
				FResourceReader tReader = FResourceReader.getReader(tPackage);
				// create resource items
				for (FPackageResource tResource : tReader.readResources()) {
					// A resource whose data fails to load is reported in a dialog and skipped, and
					// the remaining resources are still added.
					try {
						FResourceData tData = tResource.getResourceData();
						FResourceItem tItem = new FResourceItem(this, mCompResourceItems, SWT.NONE);
						tItem.setResource(tResource, tData);
						tItem.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
						mResourceItems.add(tItem);
					} catch (Exception e1) {
						// error reading resource data
						showDialog("Error occured while reading resource data: \r\n" + e1);
					}
				}
			} catch (FDeviceServerException e) {
			}
			// New items get packet counts for the packet size currently selected.
			adjustPacketCount();
			getConfigNode().putProperty("path", tPath);
		} else {
			// --- remove all resource items ---
			for (FResourceItem tItem : mResourceItems) {
				tItem.dispose();
			}
			mResourceItems.clear();
		}
		mViewMode = EViewMode.PROGRESS_PACKETS;
		// apply the default view mode
		for (FResourceItem tItem : mResourceItems) {
			tItem.setViewMode(mViewMode);
		}
		// Once items exist, the Browse button is disposed. A later load finds it already disposed,
		// and setVisible on a disposed widget throws SWTException, which this catch absorbs.
		try {
			if (!mResourceItems.isEmpty()) {
				mBtnLoadResource.setVisible(false);
				mBtnLoadResource.setSize(0, 0);
				mBtnLoadResource.dispose();
			}
		} catch (Exception e) {
		}
		// Relayout and repack so the shell fits the new item list.
		layout(true);
		pack(true);
	}

	// --- adjust resource packet counter ---
	public void adjustPacketCount() {
		for (FResourceItem tItem : mResourceItems) {
			try {
				int tCnt = tItem.getResourceData().computePacketCount(mSpinPacketSize.getSelection());
				tItem.setPacketCount(tCnt);
			} catch (Exception e) {
				// error reading resource data
				e.printStackTrace();
			}
		}
		pack();
	}

	/**
	 * Checks run in order and any failure returns before anything changes. The view must have
	 * attached links, only one attached link is allowed, the link caption must match the channel,
	 * an exclusive sender must be possible, and the item must have data. Only then is the item
	 * made active, the settings copied, the link made sender-only and the upload started.
	 */
	public synchronized void start(FResourceItem pItem) {
		if (isConnected()) {
			if (getControl().getLink().getAttachedLinks().size() > 1) {
				final StringBuffer tMessage = new StringBuffer("The Resource uploader is connected with ");
				tMessage.append(getControl().getLink().getAttachedLinks().size());
				tMessage.append("views.\nPlease connect the Resource uploader only with the Port View.");
				MessageDialog.openWarning(getShell(), "Information", tMessage.toString());
				return;
			} else if (getControl().getLink().getAttachedLinks().size() != 0) {
				// Mismatch rule: a caption containing "com" with TCP selected, or a caption
				// containing "tcp" with a non-TCP mode selected, blocks the start. For example,
				// "COM3" with TCP blocks, while "COM3" with SERIAL passes.
				if ((((FLink) getControl().getLink().getAttachedLinks().get(0)).getCaption().toLowerCase().contains("COM".toLowerCase()) &&
					mCbPortName.getText().toLowerCase().contains(ETransmissionMode.TCP.name().toLowerCase())) ||
					(((FLink) getControl().getLink().getAttachedLinks().get(0)).getCaption().toLowerCase().
						contains("TCP".toLowerCase()) &&
						!mCbPortName.getText().toLowerCase().contains(ETransmissionMode.TCP.name().toLowerCase()))) {
					MessageDialog.openWarning(getShell(), "Information", "Selected transmission mode does't match with the selected port !");
					return;
				}
			}
			if (!getControl().getLink().canMakeOnlySender()) {
				showDialog("Updater has problems to establish an exclusive connection.");
				return;
			}
			if (pItem.getResourceData() == null) {
				showDialog("No resource data found.");
				return;
			}
			mActiveResourceItem = pItem;
			// -- update all items accordingly ---
			for (FResourceItem tItem : mResourceItems) {
				tItem.setRunning(tItem.equals(mActiveResourceItem));
				tItem.setActive(tItem.equals(mActiveResourceItem));
				GridData tData = (GridData) tItem.getLayoutData();
				tData.exclude = !tItem.equals(pItem);
				tItem.setVisible(tItem.equals(pItem));
			}
			// --- set progress settings ---
			mSpinMaxSlots.setEnabled(false);
			mSpinPacketSize.setEnabled(false);
			mCbPortName.setEnabled(false);
			mActiveResourceItem.mBtnLoadResource.setEnabled(false);
			pack();
			// --- setup upload configuration ---
			getControl().getUpload().getConfig().setPacketSize(mSpinPacketSize.getSelection());
			getControl().getUpload().getConfig().setTimeout(mSpinTimeout.getSelection());
			getControl().getUpload().getConfig().setMaxRetries((byte) mSpinMaxRetries.getSelection());
			getControl().getUpload().getConfig().setSlots((byte) mSpinMaxSlots.getSelection());
			// The link is made sender-only before startUpload, and finishUpdate undoes this when
			// the upload completes.
			getControl().getLink().makeOnlySender();
			// --- start update ---
			getControl().getUpload().startUpload(pItem.getResourceData(), ETransmissionMode.values()[mCbPortName.getSelectionIndex()]);
			return;
		} else {
			showDialog("Updater is not connected. please check connections");
		}
	}

	/**
	 * Only interrupts the upload; the view reacts solely through the observer callbacks.
	 */
	public synchronized void abort() {
		getControl().getUpload().interrupt();
	}

	// --- check if a connection...
	// ...exists.
	private boolean isConnected() {
		return getControl().getLink().getAttachedLinks().size() > 0;
	}

	/**
	 * A null message is ignored, e.g. when a localization lookup gives nothing. syncExec blocks
	 * the caller until the dialog closes, and no dialog opens once the view is disposed.
	 */
	private void showDialog(final String pMessage) {
		if (pMessage == null) {
			return;
		}
		try {
			((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable() {
				public void run() {
					if (!FFirmwareView.this.isDisposed()) {
						MessageDialog.openInformation(getShell(), "Information", pMessage);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Frees the link from sender-only mode and returns every item to an idle, visible state with
	 * zero progress. The settings are re-enabled later through asyncExec on the display thread,
	 * while mActiveResourceItem is cleared at once so later progress calls are ignored.
	 */
	private void finishUpdate() {
		getControl().getLink().unsetOnlySender();
		// --- update items ---
		for (FResourceItem tItem : mResourceItems) {
			tItem.setRunning(false);
			tItem.setActive(true);
			tItem.show(true);
			tItem.setProgress(0);
		}
		FSwtApp.SwtApp.getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (!FFirmwareView.this.isDisposed()) {
					// --- setback progress bar settings ---
					mSpinMaxSlots.setEnabled(true);
					mSpinPacketSize.setEnabled(true);
					mCbPortName.setEnabled(true);
					for (FResourceItem tItem : mResourceItems) {
						tItem.mBtnLoadResource.setEnabled(true);
					}
					pack();
				}
			}
		});
		mActiveResourceItem = null;
	}

	@Override
	public void onUploadAborted() {
	}

	/**
	 * Only completion restores the view; the other upload callbacks do nothing.
	 */
	@Override
	public void onUploadCompleted() {
		finishUpdate();
	}

	@Override
	public void onUploadFailed() {
	}

	@Override
	public void onUploadStarted() {
	}

	@Override
	public void onUploadSucceed() {
	}

	@Override
	public void onStateChange(EUploadState pState) {
	}

	/**
	 * Converts the 0..1 fraction to a whole percent by truncation, e.g. 0.456 becomes 45.
	 */
	@Override
	public void onProgress(FUploadMessage pMessage, double pProgress) {
		onProgress(pMessage);
		int tProgress = (int) (pProgress * 100.0d);
		if (mActiveResourceItem != null) {
			mActiveResourceItem.setProgress(tProgress);
		}
	}

	public void onProgress(FUploadMessage pMessage) {
		if (pMessage == null) {
			return;
		} else if (mActiveResourceItem != null) {
			mActiveResourceItem.setState(pMessage);
		}
	}

	/**
	 * Messages flagged to suppress dialogs are dropped; all others are localized by key and shown.
	 */
	@Override
	public void onMessage(FUploadMessage pMessage) {
		if (pMessage == null || pMessage.getUploadMessage().isSuppressDialog()) {
			return;
		}
		String tKey = pMessage.getUploadMessage().getLocalizationKey();
		showDialog(sLocalizer.getL10nValue(tKey));
	}

	/**
	 * Blocks the caller until the user answers. The button labels are the localized response keys,
	 * and the pressed button's index picks the matching entry in pResponses. UNDEFINED is returned
	 * if the view is disposed or the dialog throws.
	 */
	@Override
	public EUserResponse onRequest(final FUploadMessage pMessage, final EUserResponse[] pResponses) {
		final FResponse tResponse = new FResponse(EUserResponse.UNDEFINED);
		try {
			((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable() {
				public void run() {
					if (!FFirmwareView.this.isDisposed()) {
						String[] tButtons = new String[pResponses.length];
						for (int i = 0; i < pResponses.length; i++) {
							tButtons[i] = getLocalizer().getL10nValue(pResponses[i].getLocalizationKey());
						}
						MessageDialog tDialog = new MessageDialog(getShell(), "Question", null,
								sLocalizer.getL10nValue(pMessage.getUploadMessage().getLocalizationKey()),
								MessageDialog.QUESTION, tButtons, MessageDialog.NONE);
						tResponse.value = pResponses[tDialog.open()];
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tResponse.value;
	}

	@Override
	public void setPackets(int[] pPackets) {
		mActiveResourceItem.setPackets(pPackets);
	}

	@Override
	public void setPacket(int pPacketNo, int pState) {
		mActiveResourceItem.setPacket(pPacketNo, pState);
	}

	@Override
	public FFirmwareControl getControl() {
		return (FFirmwareControl) super.getControl();
	}

	@Override
	public void clear() {
	}

	/**
	 * Mutable holder that lets the anonymous Runnable in onRequest pass its answer back, because
	 * it can only capture final locals.
	 */
	private class FResponse {
		public EUserResponse	value;

		public FResponse(EUserResponse pDefault) {
			value = pDefault;
		}
	}
}
