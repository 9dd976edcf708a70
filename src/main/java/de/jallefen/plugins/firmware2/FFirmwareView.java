/*
 * Builds a dialog-trimmed SWT view that sets transmission options, loads a resource package file
 * as one item per resource, and uploads a chosen item through the control's upload object. Options
 * are read from the config node at creation and written back whenever a control changes. The view
 * also acts as the upload observer: progress, packet, message and request callbacks are routed to
 * the single active item, or shown as dialogs on the display thread. start() locks the options and
 * marks one item active, and finishUpdate() (reached from onUploadCompleted) releases the link and
 * unlocks the options again.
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
import de.jallefen.project.workbench.util.FColors;
import de.jallefen.project.workbench.util.FFonts;
import de.jallefen.util.FFileUtils;
import de.jallefen.util.FImageRegistry;
import de.jallefen.view.widgets.FCompoundGroup;
import de.jallefen.view.widgets.FGroup;
import de.jallefen.view.widgets.FSimpleView;
import de.jallefen.view.widgets.FToolTip;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StyledText;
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
	 * Shared localizer for the "l10n.deviceserver" keys; it supplies the window title, message
	 * dialog texts and the button labels built in onRequest.
	 */
	private static FLocalizer sLocalizer = new FLocalizer("l10n.deviceserver");

	public static final synchronized FLocalizer getLocalizer()
	{
		return sLocalizer;
	}

	private static final int MAX_RETRIES = 2;
	private static final int MAX_TIMEOUT = 10000;

	private FImageRegistry mImageRegistry;

	public static enum EViewMode {
		PROGRESS_SIMPLE, PROGRESS_PACKETS
	}

	/**
	 * Mutable holder for the answer in onRequest: the anonymous Runnable can only capture
	 * effectively final locals, so it writes the chosen response into this field instead.
	 */
	private class FResponse
	{
		public EUserResponse value;

		public FResponse(EUserResponse pDefault)
		{
			value = pDefault;
		}
	}

	/**
	 * Starts in packet mode; toogleViewMode flips it and pushes the new mode to every item.
	 */
	private EViewMode mViewMode = EViewMode.PROGRESS_PACKETS;

	/**
	 * One item per resource of the most recently loaded package; loadResources disposes and
	 * replaces them all on each load or cancel.
	 */
	private List<FResourceItem> mResourceItems;
	/**
	 * Item receiving all upload callbacks; set in start() and reset to null in finishUpdate(), so
	 * progress updates are dropped while it is null.
	 */
	private FResourceItem mActiveResourceItem;

	FGroup mGrpOptions;
	CLabel mLblOptions;
	Composite mComOptions;
	Label mLblSummary;
	Spinner mSpinPacketSize;
	Spinner mSpinTimeout;
	Spinner mSpinMaxRetries;
	Spinner mSpinMaxSlots;
	Combo mCbPortName;

	FGroup mGrpUploads;
	Composite mCompResourceItems;
	CLabel mLblUpload;
	CLabel mLblPercent;
	Button mBtnLoadResource;
	Label mLblHint;

	/**
	 * Held only through getStatusText/setStatusText; nothing in this class displays it, unlike
	 * mStatusLine.
	 */
	String mStatusText;
	Label mStatusLine;

	private FileDialog mDialog;

	/**
	 * Relies on the widgets and mResourceItems from createContents already existing when
	 * loadResources runs here.
	 */
	public FFirmwareView( FControl pControl, FNode pSaved )
	{
		super( pControl, pSaved, SWT.DIALOG_TRIM );

		setText( sLocalizer.getL10nValue( "Resource upload" ) );
		// A view with no saved node gets the plugin name and the "firmware_show2" create key
		// written into its new config node.
		if( pSaved == null )
		{
			getConfigNode().putProperty( "plugin", pControl.getPlugin().getName() );
			getConfigNode().putProperty( "create", "firmware_show2" );
		}

		// Reopens the package loaded last time, so the item list is restored without showing the
		// file dialog.
		String tPath = getConfigNode().property( "path" );
		if( tPath != null )
			loadResources( tPath );

		FSwtApp.SwtApp.getShell().forceFocus();
		FSwtApp.SwtApp.getShell().forceActive();
	}

	@Override
	protected void createContents()
	{
		// Created here rather than at the field, because loadResources and adjustPacketCount
		// iterate it and need it once the widgets exist.
		mResourceItems = new ArrayList<FResourceItem>();
		mImageRegistry = FImageRegistry.getInstance();
		// The down arrow marks an expanded section and the right arrow a collapsed one;
		// collapseOptions and collapseGroup pick "showOptions" when pCollapse is true.
		mImageRegistry.addImage( "hideOptions", FApp.App.getPath( "data" ) + "images/arrow_down_black.gif" );
		mImageRegistry.addImage( "showOptions", FApp.App.getPath( "data" ) + "images/arrow_right_black.gif" );
		
		/*
		 * Basic layout
		 */
		setLayout( new GridLayout( 1, false ) );
		setLayoutData( new GridData( GridData.FILL, GridData.FILL, true, true ) );

		/*
		 * Options
		 */
		Composite tOptionArea = new Composite(this, SWT.NONE);
		GridLayout tGridLayout = new GridLayout();
		tGridLayout.verticalSpacing = 0;
		tGridLayout.marginBottom = 0;
		tGridLayout.marginHeight = 0;
		tOptionArea.setLayout(tGridLayout);

		GridData tGridData = new GridData( GridData.FILL, SWT.TOP,	true, false );
		tGridData.minimumWidth = 300;
		tGridData.minimumHeight = 300;
		tOptionArea.setLayoutData(tGridData);

		mLblOptions = new CLabel( tOptionArea, SWT.NONE );
		mLblOptions.setText( "Transmission options" );

		mGrpOptions = new FGroup( tOptionArea, SWT.FILL );
		tGridLayout = new GridLayout( 1, false );
		mGrpOptions.setLayout( tGridLayout );
		mGrpOptions.setLayoutData( new GridData( GridData.FILL, GridData.CENTER, true, false ) );

		mComOptions = new Composite( mGrpOptions, SWT.NONE );
		tGridLayout = new GridLayout( 2, false );
		tGridLayout.verticalSpacing = 3;
		tGridLayout.horizontalSpacing = 10;
		tGridLayout.marginWidth = 0;
		tGridLayout.marginHeight = 0;
		mComOptions.setLayout( tGridLayout );
		mComOptions.setLayoutData( new GridData( GridData.FILL, GridData.FILL,	true, true ) );

		new Label( mComOptions, SWT.NONE ).setText( "Packet size [ byte ]" );
		mSpinPacketSize = new Spinner( mComOptions, SWT.BORDER );
		// The maximum is raised before the minimum is set: SWT ignores a minimum above the current
		// maximum (100 by default), so setting 256 first would not take effect.
		mSpinPacketSize.setMaximum( 4096 );
		mSpinPacketSize.setIncrement( 32 );
		mSpinPacketSize.setMinimum( 256 );
		mSpinPacketSize.setLayoutData( new GridData( GridData.FILL, GridData.CENTER, true,	false ) );
		// A missing property makes Integer.parseInt(null) throw, so an unset or non-numeric value
		// falls back to 2048 in the catch; SWT adjusts out-of-range selections into 256..4096.
		try
		{
			mSpinPacketSize.setSelection(Integer.parseInt(getConfigNode().property("packetsize")));
		}
		catch(Exception e)
		{
			mSpinPacketSize.setSelection( 2048 );
		}

		new Label( mComOptions, SWT.NONE ).setText( "Timeout [ ms ]" );
		mSpinTimeout = new Spinner( mComOptions, SWT.BORDER );
		// Same ordering reason as the packet size: maximum 120000 first, so the minimum of 2000 is
		// accepted.
		mSpinTimeout.setMaximum( 120000 );
		mSpinTimeout.setIncrement( 1000 );
		mSpinTimeout.setMinimum( 2000 );
		mSpinTimeout.setLayoutData( new GridData( GridData.FILL, GridData.CENTER, true, false ) );
		// Timeout is in milliseconds; it falls back to 10000 when unset or unparsable.
		try
		{
			mSpinTimeout.setSelection(Integer.parseInt(getConfigNode().property("timeout")));
		}
		catch(Exception e)
		{
			mSpinTimeout.setSelection( 10000 );
		}
		
		new Label( mComOptions, SWT.NONE ).setText( "Maximum retries" );
		mSpinMaxRetries = new Spinner( mComOptions, SWT.BORDER );
		mSpinMaxRetries.setMinimum( 0 );
		mSpinMaxRetries.setMaximum( 100 );
		mSpinMaxRetries.setIncrement( 1 );
		mSpinMaxRetries.setLayoutData( new GridData( GridData.FILL, GridData.CENTER, true, false ) );
		try
		{
			// Falls back to 2 retries; the range 0..100 fits the byte cast applied when the value
			// reaches the upload config.
			mSpinMaxRetries.setSelection( Integer.parseInt(getConfigNode().property("maxretries")) );
		}
		catch(Exception e)
		{
			mSpinMaxRetries.setSelection( 2 );
		}

		new Label( mComOptions, SWT.NONE ).setText( "Maximum slots" );
		mSpinMaxSlots = new Spinner( mComOptions, SWT.BORDER );
		mSpinMaxSlots.setMinimum( 1 );
		mSpinMaxSlots.setMaximum( 50 );
		mSpinMaxSlots.setIncrement( 1 );
		mSpinMaxSlots.setLayoutData( new GridData( GridData.FILL, GridData.CENTER, true, false ) );
		try
		{
			// Falls back to a single slot; the range 1..50 also fits the byte cast used in
			// setSlots.
			mSpinMaxSlots.setSelection(Integer.parseInt(getConfigNode().property("maxslots")));
		}
		catch(Exception e)
		{
			mSpinMaxSlots.setSelection( 1 );
		}

		new Label( mComOptions, SWT.NONE ).setText( "Transmission channel" );
		mCbPortName = new Combo( mComOptions, SWT.READ_ONLY | SWT.FLAT );
		mCbPortName.setLayoutData( new GridData( GridData.FILL, GridData.CENTER, true, false ) );
		// Entries are added in enum order, so a combo index equals the constant's ordinal;
		// select(ordinal) and values()[getSelectionIndex()] elsewhere both depend on this.
		for(ETransmissionMode tMode : ETransmissionMode.values())
		{
			mCbPortName.add(tMode.toString());
		}
		ETransmissionMode tTransmissionMode = ETransmissionMode.SERIAL;
		if(getConfigNode().containsPropertyName("transmissionmode"))
		{
			// The stored name must match a constant exactly; valueOf throws
			// IllegalArgumentException for any other string, and nothing here catches it.
			tTransmissionMode = ETransmissionMode.valueOf(getConfigNode().property("transmissionmode"));
		}
		mCbPortName.select(tTransmissionMode.ordinal());

		// One-paragraph summary of the options, made visible only while the options composite is
		// collapsed.
		mLblSummary = new Label( mGrpOptions, 0 );
		mLblSummary.setFont( FFonts.Default_7 );
		tGridData = new GridData( GridData.FILL, GridData.FILL, true,
				true );
		mLblSummary.setLayoutData( tGridData );

		/*
		 * Upload section
		 */
		Composite tUploadArea = new Composite( this, SWT.NONE );
		tGridLayout = new GridLayout( 2, false );
		tGridLayout.verticalSpacing = 0;
		tGridLayout.marginBottom = 0;
		tGridLayout.marginHeight = 0;
		tUploadArea.setLayout( tGridLayout );
		tUploadArea.setLayoutData( new GridData( GridData.FILL, SWT.TOP,	true, true ) );

		mLblUpload = new CLabel( tUploadArea, SWT.NONE );
		mLblUpload.setText( "Current uploads" );
		mLblUpload.setImage( mImageRegistry.getImage( "hideOptions" ) );

		// widthHint 50 keeps room for a text such as "43%" so the row does not reflow while
		// progress changes.
		mLblPercent = new CLabel( tUploadArea, SWT.RIGHT_TO_LEFT );
		mLblPercent.setLayoutData( new GridData( SWT.RIGHT, SWT.TOP, false, false ) );
		GridData tData = (GridData) mLblPercent.getLayoutData();
		tData.widthHint = 50;

		mGrpUploads = new FGroup( tUploadArea, SWT.FILL );
		tGridLayout = new GridLayout( 1, false );
		tGridData = new GridData( GridData.FILL, GridData.CENTER, true, true );
		tGridData.horizontalSpan = 2;
		mGrpUploads.setLayout( tGridLayout );
		mGrpUploads.setLayoutData( tGridData );
		// The uploads group starts expanded; unlike the options section, this state is not
		// persisted.
		collapseGroup( mGrpUploads, mLblUpload, false );
		
		
		mCompResourceItems = new Composite( mGrpUploads, SWT.NONE );
		tGridLayout = new GridLayout( 1, false );
		tGridLayout.verticalSpacing = 0;
		tGridLayout.horizontalSpacing = 0;
		tGridLayout.marginWidth = 0;
		tGridLayout.marginHeight = 0;
		mCompResourceItems.setLayout( tGridLayout );
		mCompResourceItems.setLayoutData( new GridData( GridData.FILL, GridData.FILL, true, true ) );

		// Placeholder shown only while no resource items exist; loadResources excludes or restores
		// it after each load.
		mLblHint = new Label( mCompResourceItems, SWT.NONE );
		mLblHint.setText( "no uploads available" );
		mLblHint.setFont( FFonts.Default_8 );
		mLblHint.setForeground( FColors.DARK_GRAY );
		tGridData = new GridData( SWT.CENTER, SWT.CENTER, true, true );
		mLblHint.setLayoutData( tGridData );

		mBtnLoadResource = new Button( mGrpUploads, SWT.PUSH );
		mBtnLoadResource.setText( "Browse" );
		mBtnLoadResource.setLayoutData( new GridData( SWT.RIGHT, SWT.BOTTOM, false, false ) );

		addShellListener( new ShellListener()
		{

			// Setting doit to false cancels the close, so the window cannot be closed while the
			// upload reports it is running.
			public void shellClosed( ShellEvent tEvent )
			{
				if( getControl().getUpload().isRunning() )
				{
					MessageDialog.openInformation( getShell(), "Error", "Please stop all running update processes before closing." );
					tEvent.doit = false;
				}
			}

			public void shellActivated( ShellEvent pE )
			{

			}

			public void shellDeactivated( ShellEvent pE )
			{

			}

			public void shellDeiconified( ShellEvent pE )
			{

			}

			public void shellIconified( ShellEvent pE )
			{

			}
		} );

		Listener tListener = new Listener()
		{

			// One listener serves every control and dispatches on the event's widget. Spinner
			// changes go straight into the upload config, are persisted in the config node, and
			// refresh the summary text.
			public void handleEvent( Event pEvent )
			{
				Widget tComp = pEvent.widget;
				// //////////////////////////////////////////-
				// MaxRetries
				// /////////////////////////////////////////-
				if( tComp == mSpinMaxRetries )
				{
					byte tRetries = (byte) mSpinMaxRetries.getSelection();

					FFirmwareControl tControl = ((FFirmwareControl)getControl()); 
					FUpload tUpload = tControl.getUpload();
					tUpload.getConfig();
					
					// Timeout and retries stay editable during an upload (start() disables only
					// slots, packet size, port and Browse), so these assignments also change a
					// running upload's config.
					getControl().getUpload().getConfig().setMaxRetries( (byte) mSpinMaxRetries.getSelection() );
					getConfigNode().putProperty( "maxretries",
							mSpinMaxRetries.getSelection() );
					updateOptions();

				}
				// //////////////////////////////////////////-
				// Timeout
				// ///////////////////////////////////////////
				else if( tComp == mSpinTimeout )
				{
					byte tRetries = (byte) mSpinTimeout.getSelection();
					getControl().getUpload().getConfig().setTimeout( mSpinTimeout.getSelection() );
					getConfigNode().putProperty( "timeout",
							mSpinTimeout.getSelection() );
					updateOptions();

				}
				// //////////////////////////////////////////-
				// PacketSize
				// ///////////////////////////////////////////
				else if( tComp == mSpinPacketSize )
				{
					// A new packet size changes how many packets each resource splits into, so the
					// counts are recomputed before the summary refresh.
					getControl().getUpload().getConfig().setPacketSize( mSpinPacketSize.getSelection() );
					getConfigNode().putProperty( "packetsize",
							mSpinPacketSize.getSelection() );
					adjustPacketCount();
					updateOptions();
				}
				// //////////////////////////////////////////-
				// Slots
				// ///////////////////////////////////////////
				else if( tComp == mSpinMaxSlots )
				{
					getControl().getUpload().getConfig().setSlots( (byte) mSpinMaxSlots.getSelection() );
					getConfigNode().putProperty( "maxslots",
							mSpinMaxSlots.getSelection() );
					updateOptions();
				}
				// //////////////////////////////////////////-
				// Ports
				// ///////////////////////////////////////////
				else if( tComp == mCbPortName )
				{
					// The mode is only persisted here; the upload receives it as an argument in
					// start().
					getConfigNode()
							.putProperty(
									"transmissionmode",
									ETransmissionMode.values()[mCbPortName.getSelectionIndex()] );
					updateOptions();
				}
				// //////////////////////////////////////////-
				// Add Button
				// ///////////////////////////////////////////
				else if( tComp == mBtnLoadResource )
				{
					loadResources();
				}
				// //////////////////////////////////////////-
				// Option collapsed
				// ///////////////////////////////////////////
				else if( tComp == mLblOptions )
				{
					// A visible options composite means it is expanded, so the click collapses it,
					// and vice versa.
					collapseOptions( mComOptions.isVisible() );
				}
				else if( tComp == mLblUpload )
				{
					collapseGroup( mGrpUploads, mLblUpload, !isGroupCollapsed( mGrpUploads ) );
				}
			}
		};

		// The labels and the button react to MouseDown, while the spinners and the combo react to
		// Selection, which fires on value changes.
		mLblOptions.addListener( SWT.MouseDown, tListener );
		mLblUpload.addListener( SWT.MouseDown, tListener );
		mBtnLoadResource.addListener( SWT.MouseDown, tListener );
		mSpinMaxSlots.addListener( SWT.Selection, tListener );
		mSpinPacketSize.addListener( SWT.Selection, tListener );
		mSpinTimeout.addListener( SWT.Selection, tListener );
		mSpinMaxRetries.addListener( SWT.Selection, tListener );
		mCbPortName.addListener( SWT.Selection, tListener );

		mStatusLine = new Label( this, SWT.FLAT );
		tData = new GridData( SWT.FILL, SWT.FILL, true, true );
		tData.horizontalIndent = 7;
		mStatusLine.setLayoutData( tData );
		mStatusLine.setForeground( FColors.BLACK );
		mStatusLine.setText( "No Resource selected" );
		// Boolean.parseBoolean(null) is false, so options start expanded when no state was ever
		// stored.
		boolean tCollapse = Boolean.parseBoolean( getConfigNode().property( "collapsedoptions" ) );

		collapseOptions( tCollapse );
		pack();
	}

	/**
	 * Rebuilds the summary from the current widget values rather than the upload config; '\r'
	 * splits it into two lines.
	 */
	void updateOptions()
	{

		StringBuilder tS = new StringBuilder();

		tS.append( "Use " ); //$NON-NLS-1$
		tS.append( ETransmissionMode.values()[mCbPortName.getSelectionIndex()] );
		tS.append( " with " ); //$NON-NLS-1$
		tS.append( mSpinMaxSlots.getSelection() );
		tS.append( " concurrent data packets. Packet size is " ); //$NON-NLS-1$
		tS.append( mSpinPacketSize.getSelection() );
		tS.append( " bytes." ).append( '\r' ); //$NON-NLS-1$
		tS.append( "Error handling: " ); //$NON-NLS-1$
		tS.append( mSpinTimeout.getSelection() );
		tS.append( " seconds until timeout, " ); //$NON-NLS-1$
		tS.append( mSpinMaxRetries.getSelection() );
		tS.append( " retries." );

		mLblSummary.setText( tS.toString() );
	}

	/**
	 * Setting exclude removes the widget from GridLayout's size calculation while setVisible hides
	 * it; both are needed, otherwise a hidden widget still takes up space. The details and the
	 * summary always have opposite states.
	 */
	void collapseOptions( boolean pCollapse )
	{
		mLblOptions.setImage( mImageRegistry.getImage( pCollapse ? "showOptions" : "hideOptions" ) );
		( (GridData) mComOptions.getLayoutData() ).exclude = pCollapse;
		mComOptions.setVisible( !pCollapse );
		( (GridData) mLblSummary.getLayoutData() ).exclude = !pCollapse;
		mLblSummary.setVisible( pCollapse );
		// Persisted so the constructor path restores the same collapsed state next time.
		getConfigNode().putProperty( "collapsedoptions", pCollapse );

		updateOptions();
		pack();

	}

	boolean isGroupCollapsed( Composite pGroup )
	{
		return !pGroup.isVisible();
	}

	/**
	 * Same exclude-plus-visibility toggle as collapseOptions, for any group and header label, but
	 * without persisting the state.
	 */
	void collapseGroup( Composite pGroup, CLabel pLabel, boolean pCollapse )
	{
		pLabel.setImage( mImageRegistry.getImage( pCollapse ? "showOptions" : "hideOptions" ) );
		( (GridData) pGroup.getLayoutData() ).exclude = pCollapse;
		pGroup.setVisible( !pCollapse );
		pack();
	}

	public void loadResources()
	{
		// The dialog is created only here, so loadResources(null) must be reached through this
		// method; the constructor passes a non-null path and skips the dialog.
		mDialog = new FileDialog( getShell(), SWT.OPEN );
		loadResources( null );
	}

	/**
	 * With a path it loads directly; with null it asks for a file and starts in the directory of
	 * the last stored path. Example: stored "C:\fw\pkg.frp" has its last backslash at index 5, so
	 * the filter path becomes "C:\fw".
	 */
	void loadResources( String pPath )
	{
		String tPath = pPath;
		if ( tPath == null )
		{
			String tResPath = "";
			if ( getConfigNode().containsPropertyName( "path" ) )
				tResPath = getConfigNode().getProperty( "path" ).toString();
	
			if ( tResPath.lastIndexOf( "\\" ) > 1 )
				tResPath = tResPath.substring( 0, tResPath.lastIndexOf( "\\" ) );
			else if ( tResPath.lastIndexOf( "/" ) > 1 )
				tResPath = tResPath.substring( 0, tResPath.lastIndexOf( "/" ) );

			mDialog.setFilterExtensions( new String[] { "*.frp", "*.*", } );
			// Falls back to the application's "user_app" directory when no usable directory was
			// derived or it does not exist.
			mDialog.setFilterPath( ( tResPath.length() != 0 && FFileUtils.fileExist( tResPath ) ) ? tResPath
					: FApp.App.getPath( "user_app" ) );

			// open() returns null when the user cancels, which leads to the else branch below and
			// clears the list.
			tPath = mDialog.open();
		}

		if( tPath != null )
		{
			for( FResourceItem tItem : mResourceItems )
			{
				// Old item widgets are disposed before the list is cleared, so they disappear from
				// mCompResourceItems.
				tItem.dispose();
			}
			mResourceItems.clear();

			/* try to load all resources from file */
			try
			{
				File tFile = new File( tPath );
				FResourcePackage tPackage = FResourcePackage.createResourcePackage(tFile);
				FResourceReader tReader = FResourceReader.getReader(tPackage);

				List<FPackageResource> tResources = tReader.readResources();
				for(FPackageResource tResource : tResources)
				{
					// A failure on one resource shows a dialog and moves on, so the other
					// resources are still listed.
					try
					{
						FResourceData tData = tResource.getResourceData();
						
						FResourceItem tItem = new FResourceItem( this, mCompResourceItems, SWT.NONE );
						tItem.setResource( tResource, tData);
						tItem.setLayoutData( new GridData( GridData.FILL, SWT.TOP, true, false ) );
						mResourceItems.add( tItem );
						
						// Overwritten for each resource read, so the status line ends up naming
						// the last one read.
						mStatusLine.setText(tResource.getResourceInfo().getResourceType() + ": " + tResource.getSimpleName());
					}
					catch(Exception e )
					{
						showDialog("Error occured while reading resource data: \r\n" + e );
					}
				}
			}
			catch(FDeviceServerException e)
			{
				// ignore.
			}
			
			// Counts use the current packet-size spinner. The path is stored even when reading
			// failed, so the constructor will retry it next time.
			adjustPacketCount();
			getConfigNode().putProperty( "path", (String) tPath );
		}
		else
		{
			for( FResourceItem tItem : mResourceItems )
			{
				tItem.dispose();
			}
			mResourceItems.clear();
		}
		( (GridData) mLblHint.getLayoutData() ).exclude = mResourceItems.size() > 0;
		mLblHint.setVisible( mResourceItems.size() <= 0 );
		mGrpUploads.layout( true, true );
		layout( true );
		pack( true );
	}

	public EViewMode getViewMode()
	{
		return mViewMode;
	}

	/**
	 * Switches between the two modes and applies the result to every loaded item before repacking.
	 */
	public void toogleViewMode()
	{
		if( mViewMode == EViewMode.PROGRESS_PACKETS )
			mViewMode = EViewMode.PROGRESS_SIMPLE;
		else
			mViewMode = EViewMode.PROGRESS_PACKETS;

		for( FResourceItem tItem : mResourceItems )
		{
			tItem.setViewMode( mViewMode );
		}

		pack();
	}

	/**
	 * For each item, asks its resource data how many packets the current packet size yields and
	 * shows that count; a failing item is printed and skipped, so the others are still updated.
	 */
	public void adjustPacketCount()
	{
		for( FResourceItem tItem : mResourceItems )
		{
			try
			{
				int tCnt = tItem.getResourceData().computePacketCount( mSpinPacketSize.getSelection() );
				tItem.setPacketCount(tCnt);
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}
		pack();
	}

	/**
	 * Builds a tooltip shell with a compound group labelled by the resource's toString and a
	 * read-only, scrollable text area 50 pixels high below a "Description" label.
	 */
	public void showResourceInfo( FPackageResource pResource )
	{
		FToolTip tTip = new FToolTip();
		Composite tShell = tTip.getInfoShell();

		GridData tGrid = new GridData( GridData.FILL, GridData.FILL, true, false );
		FCompoundGroup tCComp = new FCompoundGroup( tShell, SWT.NONE );

		new Label( tCComp.getCompositeExpanded(), SWT.NONE ).setText( pResource.toString() );

		Composite tComp = new Composite( tShell, SWT.NONE );
		GridLayout tLayout = new GridLayout( 1, false );
		tLayout.marginLeft = 10;
		tComp.setLayout( tLayout );
		tComp.setLayoutData( tGrid );
		Label tLblDiscription = new Label( tComp, SWT.NONE );
		tLblDiscription.setText( "Description" );
		tLblDiscription.setLayoutData( tGrid );
		tGrid = new GridData( GridData.FILL, GridData.FILL, true, true );

		StyledText mText = new StyledText( tComp, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI );
		mText.setEditable( false );
		mText.setFont( FFonts.Default_7B );
		tGrid.heightHint = 50;
		mText
				.setText( "FCompoundGroup tCComp = new FCompoundGroup( tShell, SWT.NONE )\n"
						+ "FCompoundGroup tCComp = new FCompoundGroup( tShell, SWT.NONE )\n"
						+ "FCompoundGroup tCComp = new FCompoundGroup( tShell, SWT.NONE )\n"
						+ "FCompoundGroup tCComp = new FCompoundGroup( tShell, SWT.NONE )\n"
						+ "FCompoundGroup tCComp = new FCompoundGroup( tShell, SWT.NONE )\n" );
		mText.setLayoutData( tGrid );

		tTip.setVisible();
		tTip.pack();
		tCComp.getCompositeExpanded().pack();

	}

	/**
	 * The checks run in order and each failure shows a message and returns before any state
	 * changes: connection, at most one attached link, mode matching the port, exclusive sender
	 * possible, resource data present. Only then are the controls locked, the config filled, the
	 * link made sole sender and the upload started.
	 */
	public synchronized void start( FResourceItem pItem )
	{
		if( !isConnected() )
		{
			showDialog( "Updater is not connected. please check connections" );
			return;
		}

		// More than one attached link is refused, so the upload never shares its port with other
		// views.
		if(getControl().getLink().getAttachedLinks().size()>1)
		{
			MessageDialog.openWarning( getShell(), "Information", "The Resource uploader is connected with "+getControl().getLink().getAttachedLinks().size()+"views.\nPlease connect the Resource uploader only with the Port View." );
			return;
		}
		// Rejects a mismatch between the first link's caption and the selected mode. Example:
		// caption "COM3" with a mode text containing "tcp" warns; caption "TCP 1" with SERIAL
		// selected warns too. The size check guards get(0).
		if(getControl().getLink().getAttachedLinks().size()!=0
				&&(((FLink)getControl().getLink().getAttachedLinks().get(0)).getCaption().toLowerCase().contains("COM".toLowerCase())
				&&mCbPortName.getText().toLowerCase().contains(ETransmissionMode.TCP.name().toLowerCase())
				||((FLink)getControl().getLink().getAttachedLinks().get(0)).getCaption().toLowerCase().contains("TCP".toLowerCase())
				&&!mCbPortName.getText().toLowerCase().contains(ETransmissionMode.TCP.name().toLowerCase())))
				{
					MessageDialog.openWarning( getShell(), "Information", "Selected transmission mode does't match with the selected port !" );
					return;
				}

		// Checked here so that makeOnlySender later is only called once the link has reported it
		// can grant exclusive sending.
		if( !getControl().getLink().canMakeOnlySender() )
		{
			showDialog("Updater has problems to establish an exclusive connection.");
			return;
		}

		if( pItem.getResourceData() == null )
		{
			showDialog( "No resource data found." );
			return;
		}

		mActiveResourceItem = pItem;
		// Only the item being uploaded stays laid out and visible; all others are excluded until
		// finishUpdate shows them again.
		for( FResourceItem tItem : mResourceItems )
		{
			tItem.setRunning( tItem.equals( mActiveResourceItem ) );
			tItem.setActive( tItem.equals( mActiveResourceItem ) );
			GridData tData = (GridData) tItem.getLayoutData();
			tData.exclude = !tItem.equals( pItem );
			tItem.setVisible( tItem.equals( pItem ) );
		}
		mSpinMaxSlots.setEnabled( false );
		mSpinPacketSize.setEnabled( false );
		mCbPortName.setEnabled( false );
		mBtnLoadResource.setEnabled( false );
		mBtnLoadResource.setVisible( false );
		( (GridData) mBtnLoadResource.getLayoutData() ).exclude = true;
		pack();

		// populate config
		getControl().getUpload().getConfig().setPacketSize( mSpinPacketSize.getSelection() );
		getControl().getUpload().getConfig().setTimeout( mSpinTimeout.getSelection() );
		getControl().getUpload().getConfig().setMaxRetries( (byte) mSpinMaxRetries.getSelection() );
		getControl().getUpload().getConfig().setSlots( (byte) mSpinMaxSlots.getSelection() );
		getControl().getLink().makeOnlySender();
		getControl().getUpload().startUpload( pItem.getResourceData(),
				ETransmissionMode.values()[mCbPortName.getSelectionIndex()] );
	}

	public synchronized void abort()
	{
		// Only asks the upload to interrupt; the controls are unlocked through finishUpdate, not
		// here.
		getControl().getUpload().interrupt();
	}

	private boolean isConnected()
	{
		// Counts as connected when at least one link is attached to the control's link.
		return  getControl().getLink().getAttachedLinks().size() > 0;
	}

	/**
	 * A null message, for example from a localizer lookup, is ignored. syncExec runs the dialog on
	 * the display thread and blocks the caller until it is closed; the isDisposed check skips the
	 * dialog once the view is gone.
	 */
	private void showDialog( final String pMessage )
	{
		if( pMessage == null )
			return;
		try
		{
			( (FSwtApp) FApp.App ).getDisplay().syncExec( new Runnable()
			{
				public void run()
				{
					if( !isDisposed() )
					{
						MessageDialog.openInformation( getShell(), "Information", pMessage );
					}
				}
			} );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	private void finishUpdate()
	{
		// Releases the exclusive sender taken in start() before the items are reset.
		getControl().getLink().unsetOnlySender();

		mActiveResourceItem = null;

		// Every item becomes visible, inactive-to-active and idle again with zero progress,
		// undoing the single-item view set up in start().
		for( FResourceItem tItem : mResourceItems )
		{
			tItem.setRunning( false );
			tItem.setActive( true );
			tItem.show( true );
			tItem.setProgress( 0 );
		}

		// The controls are re-enabled through asyncExec, so this method does not wait for the
		// display thread.
		FSwtApp.SwtApp.getDisplay().asyncExec( new Runnable()
		{

			public void run()
			{
				if( !isDisposed() )
				{
					mSpinMaxSlots.setEnabled( true );
					mSpinPacketSize.setEnabled( true );
					mCbPortName.setEnabled( true );
					mBtnLoadResource.setEnabled( true );
					mBtnLoadResource.setVisible( true );
					( (GridData) mBtnLoadResource.getLayoutData() ).exclude = false;
					pack();
				}
			}
		} );
	}

	@Override
	public void onUploadAborted()
	{

	}

	@Override
	public void onUploadCompleted()
	{
		finishUpdate();
	}

	@Override
	public void onUploadFailed()
	{

	}

	@Override
	public void onUploadStarted()
	{

	}

	@Override
	public void onUploadSucceed()
	{

	}

	@Override
	public void onStateChange( EUploadState pState )
	{

	}

	@Override
	public void onProgress( FUploadMessage pMessage, double pProgress )
	{
		onProgress( pMessage );
		final int tProgress = (int) ( pProgress * 100 );
		if( mActiveResourceItem != null )
		{
			mActiveResourceItem.setProgress( tProgress );
			FSwtApp.SwtApp.getDisplay().asyncExec( new Runnable()
			{
				public void run()
				{
					if( !isDisposed() )
						mLblPercent.setText( tProgress > 0 && tProgress < 100 ? ( tProgress + "%" ) : "" );
				}
			} );

		}

	}
	/**
	 * Passes each non-null message to the active item's state; with no active item it is dropped.
	 */
	public void onProgress( FUploadMessage pMessage )
	{
		if( pMessage == null )
			return;
		if( mActiveResourceItem != null )
			mActiveResourceItem.setState( pMessage );
		return;
	}

	@Override
	public void onMessage( FUploadMessage pMessage )
	{
		if( pMessage != null && !pMessage.getUploadMessage().isSuppressDialog() )
		{
			String tKey = pMessage.getUploadMessage().getLocalizationKey();
			showDialog( sLocalizer.getL10nValue( tKey ) );
		}
	}

	@Override
	public EUserResponse onRequest( final FUploadMessage pMessage, final EUserResponse[] pResponses )
	{
		final FResponse tResponse = new FResponse( EUserResponse.UNDEFINED );
		try
		{
			((FSwtApp) FApp.App).getDisplay().syncExec( new Runnable()
			{
				public void run()
				{
					if( !isDisposed() )
					{
						
					String[] tButtons = new String[pResponses.length];
					for( int i=0;i<pResponses.length;i++)
					{
						tButtons[i] = getLocalizer().getL10nValue( pResponses[i].getLocalizationKey() );
					}
					
					
					MessageDialog tDialog = new MessageDialog( getShell(),
							"Question",
							null,
							getLocalizer().getL10nValue( pMessage.getUploadMessage().getLocalizationKey() ),
							MessageDialog.QUESTION, tButtons,
							0);
					tResponse.value = pResponses[tDialog.open()];
					}
				}
			} );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		return tResponse.value;
	}

	@Override
	public void setPackets( int[] pPackets )
	{
		mActiveResourceItem.setPackets( pPackets );

	}

	@Override
	public void setPacket( int pPacketNo, int pState )
	{
		mActiveResourceItem.setPacket( pPacketNo, pState );

	}

	@Override
	public FFirmwareControl getControl()
	{
		return (FFirmwareControl) super.getControl();
	}

	@Override
	public void clear()
	{
		// do nothing

	}

	/**
	 * Writes straight to the visible status line, unlike setStatusText, which only stores a
	 * string.
	 */
	public void setUpdateText(String pString)
	{
		mStatusLine.setText(pString);

	}

	public String getStatusText()
	{
		return mStatusText;
	}

	public void setStatusText( String pStatusText )
	{
		mStatusText = pStatusText;
		
	}
}
