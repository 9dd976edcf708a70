/*
 * Builds and updates a window that shows digital inputs and outputs, analog readings and cellular
 * modem status for the device handled by an FIoControl. createContents lays out three collapsible
 * groups: digital, analog and cellular, the last built by createGsm. Callers on any thread push
 * new values through the set* methods and updateValues. Each of those posts its widget change to
 * the SWT display thread with asyncExec and skips it once the view is disposed. User actions go
 * back to the control: output checkboxes call toggleOutput, and double clicks in the cellular
 * group call requestState. Each group's collapsed state is saved to the view's config node and
 * restored on creation.
 */
package de.jallefen.plugins.io;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.object.gps.FGpsGpgsm;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FControl;
import de.jallefen.project.workbench.util.FColors;
import de.jallefen.project.workbench.util.FFonts;
import de.jallefen.util.FImageRegistry;
import de.jallefen.view.widgets.FCompoundGroup;
import de.jallefen.view.widgets.FSimpleView;
import de.jallefen.view.widgets.ICollapsedListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

/**
 * Registers itself as ICollapsedListener on its three groups, so that collapsing or expanding a
 * group lands in collapsed and expanded below.
 */
public class FIoView extends FSimpleView implements ICollapsedListener
{

    /**
     * pSaved is the stored config of an earlier instance, or null for a new view. getControl() is
     * cast to FIoControl throughout, so pControl must be an FIoControl.
     */
    public FIoView( FControl pControl, FNode pSaved )
    {
        super( pControl, pSaved, SWT.TITLE | SWT.CLOSE | SWT.BORDER );
        setText( "I/O & Cellular Info" );

        // A new view writes its plugin name and the "io_show" create key into its config node. A
        // restored view keeps the values already in pSaved.
        if ( pSaved == null )
        {
            getConfigNode().putProperty( "plugin", pControl.getPlugin().getName() );
            getConfigNode().putProperty( "create", "io_show" );
        }

        // Focus and activation go to the application's main shell, not to this view.
        // createContents ends by calling forceActive on the view itself.
        FSwtApp.SwtApp.getShell().forceFocus();
        FSwtApp.SwtApp.getShell().forceActive();
        // Fixes the minimum width at 230 pixels. A height of 1 leaves the height free, so it
        // follows pack() and the groups' collapsed state.
        setMinimumSize( 230, 1 );
    }

    /**
     * Creates the widgets once and leaves them in their "--"/"Unknown" starting state until a
     * setter runs. createGsm is called last because it packs the digital and analog groups and
     * restores their collapsed state, so both must exist first.
     */
    @Override
    protected void createContents()
    {
        GridLayout tGridLayout = new GridLayout();
        tGridLayout.numColumns = 1;
        tGridLayout.marginWidth = 3;
        tGridLayout.marginHeight = 3;
        tGridLayout.horizontalSpacing = 0;
        tGridLayout.verticalSpacing = 0;
        // FILL alignment with grab on both axes lets each group's content area take all the space
        // the view gives it.
        GridData tGridData = new GridData( GridData.FILL, GridData.FILL, true, true );
        setLayout( tGridLayout );

        // ****************************************************************
        // Digital I/Os
        // ****************************************************************
        
        mDigitalGroup = new FCompoundGroup( this, SWT.NONE );
        mDigitalGroup.setText( "Digital" );
        // This one-column layout is replaced a few lines later by the two-column layout built
        // next.
        mDigitalGroup.getCompositeExpanded().setLayout( tGridLayout );
        mDigitalGroup.getCompositeExpanded().setLayoutData( tGridData );
        
        // Two columns: name labels on the left, checkboxes on the right. verticalSpacing is
        // assigned twice, and the second value, 0, is the one that takes effect.
        tGridLayout = new GridLayout();
		tGridLayout.numColumns = 2;
		tGridLayout.marginWidth = 3;
		tGridLayout.marginHeight = 3;
		tGridLayout.verticalSpacing = 4;
		tGridLayout.horizontalSpacing = 0;
		tGridLayout.verticalSpacing = 0;
		tGridData = new GridData( GridData.FILL, GridData.FILL, true, true );
		mDigitalGroup.getCompositeExpanded().setLayout( tGridLayout );
		mDigitalGroup.getCompositeExpanded().setLayoutData( tGridData );

		// The four labels are stacked in the same order as the checkbox rows in the right pane:
		// In, Out, Ign., Charg.
		Composite tLeftPane = new Composite( mDigitalGroup.getCompositeExpanded(), SWT.NONE );
		tGridLayout = new GridLayout();
		tGridLayout.numColumns = 1;
		tGridLayout.marginWidth = 5;
		tGridLayout.marginHeight = 0;
		tGridLayout.horizontalSpacing = 0;
		tGridLayout.verticalSpacing = 4;
		tGridData = new GridData( SWT.LEFT, GridData.FILL, true, true );
		tLeftPane.setLayout( tGridLayout );
		tLeftPane.setLayoutData( tGridData );

		Label tLblName = new Label( tLeftPane, SWT.NONE );
		tLblName.setText( "In" );
		tLblName = new Label( tLeftPane, SWT.NONE );
		tLblName.setText( "Out" );
		tLblName = new Label( tLeftPane, SWT.NONE );
		tLblName.setText( "Ign." );
		tLblName = new Label( tLeftPane, SWT.NONE );
		tLblName.setText( "Charg." );

		// With four columns, the checkboxes fill rows in creation order. Row one holds In0–In3,
		// row two Out0–Out3, and the ignition and charging boxes each take a full row.
		Composite tRightPane = new Composite( mDigitalGroup.getCompositeExpanded(), SWT.NONE );
		tGridLayout = new GridLayout();
		tGridLayout.numColumns = 4;
		tGridLayout.marginWidth = 0;
		tGridLayout.marginHeight = 0;
		tGridLayout.horizontalSpacing = 1;
		tGridLayout.verticalSpacing = 0;
		tGridData = new GridData( SWT.RIGHT, GridData.FILL, true, true );
		tRightPane.setLayout( tGridLayout );
		tRightPane.setLayoutData( tGridData );

		mBtnIn0 = new Button( tRightPane, SWT.CHECK );
		mBtnIn1 = new Button( tRightPane, SWT.CHECK );
		mBtnIn2 = new Button( tRightPane, SWT.CHECK );
		mBtnIn3 = new Button( tRightPane, SWT.CHECK );

		// Input checkboxes are disabled because they only show state; setInputs drives them.
		mBtnIn0.setEnabled( false );
		mBtnIn1.setEnabled( false );
		mBtnIn2.setEnabled( false );
		mBtnIn3.setEnabled( false );

		mBtnOut0 = new Button( tRightPane, SWT.CHECK );
		mBtnOut1 = new Button( tRightPane, SWT.CHECK );
		mBtnOut2 = new Button( tRightPane, SWT.CHECK );
		mBtnOut3 = new Button( tRightPane, SWT.CHECK );
        mBtnOut0.setToolTipText( "Out 1" );
        mBtnOut1.setToolTipText( "Out 2" );
        mBtnOut2.setToolTipText( "Out 3" );
        mBtnOut3.setToolTipText( "Out 4" );

		// The one GridData instance is used by both mBtnIgn and mBtnExt. It spans all four columns
		// and aligns the box to the end, under the last In/Out column.
		tGridData = new GridData( GridData.HORIZONTAL_ALIGN_END );
		tGridData.horizontalSpan = 4;
		mBtnIgn = new Button( tRightPane, SWT.CHECK );
		mBtnIgn.setEnabled( false );
		mBtnIgn.setLayoutData( tGridData );

		mBtnExt = new Button( tRightPane, SWT.CHECK );
		mBtnExt.setEnabled( false );
		mBtnExt.setLayoutData( tGridData );

		// One listener serves all four output checkboxes. widgetDefaultSelected is left empty, so
		// only normal selection toggles an output.
		SelectionListener tListener = new SelectionListener()
		{

			@Override
            public void widgetDefaultSelected( SelectionEvent pEvent )
			{
			}


			@Override
            public void widgetSelected( SelectionEvent pEvent )
			{
				// The event source picks the output index, from 0 for mBtnOut0 to 3 for mBtnOut3.
				// The checkbox's new checked state is sent as the desired output level. The UI
				// does not wait for confirmation; setOutputs later overwrites the boxes with the
				// reported state.
				if ( pEvent.getSource().equals( mBtnOut0 ) )
				{
					( ( FIoControl ) getControl() ).toggleOutput( 0, mBtnOut0.getSelection() );
				}
				else if ( pEvent.getSource().equals( mBtnOut1 ) )
				{
					( ( FIoControl ) getControl() ).toggleOutput( 1, mBtnOut1.getSelection() );
				}
				else if ( pEvent.getSource().equals( mBtnOut2 ) )
				{
					( ( FIoControl ) getControl() ).toggleOutput( 2, mBtnOut2.getSelection() );
				}
				else if ( pEvent.getSource().equals( mBtnOut3 ) )
				{
					( ( FIoControl ) getControl() ).toggleOutput( 3, mBtnOut3.getSelection() );
				}
			}
		};

		mBtnOut0.addSelectionListener( tListener );
		mBtnOut1.addSelectionListener( tListener );
		mBtnOut2.addSelectionListener( tListener );
		mBtnOut3.addSelectionListener( tListener );

        // ****************************************************************
        // Analog I/Os
        // ****************************************************************
        mAnalogGroup = new FCompoundGroup( this, SWT.NONE );
        // The analog group uses the same two-pane pattern. Six name labels on the left match, in
        // order, the six value labels mLblIn0–mLblIn5 on the right.
        mAnalogGroup.setText( "Analog" );
        tGridLayout = new GridLayout();
		tGridLayout.numColumns = 2;
		tGridLayout.marginWidth = 3;
		tGridLayout.marginHeight = 3;
		tGridLayout.horizontalSpacing = 10;
		tGridLayout.verticalSpacing = 4;
		tGridData = new GridData( GridData.FILL, GridData.FILL, true, true );
		mAnalogGroup.getCompositeExpanded().setLayout( tGridLayout );
		mAnalogGroup.getCompositeExpanded().setLayoutData( tGridData );
		
		tLeftPane = new Composite( mAnalogGroup.getCompositeExpanded(), SWT.NONE );
		tGridLayout = new GridLayout();
		tGridLayout.marginWidth = 0;
		tGridLayout.marginHeight = 0;
		tGridLayout.horizontalSpacing = 0;
		tGridData = new GridData( SWT.LEFT, GridData.FILL, true, true );
		tLeftPane.setLayout( tGridLayout );
		tLeftPane.setLayoutData( tGridData );

		tLblName = new Label( tLeftPane, SWT.NONE );
		tLblName.setText( "In 1" );
		tLblName = new Label( tLeftPane, SWT.NONE );
		tLblName.setText( "In 2" );
		tLblName = new Label( tLeftPane, SWT.NONE );
		tLblName.setText( "In 3" );
		tLblName = new Label( tLeftPane, SWT.NONE );
		tLblName.setText( "In 4" );
		tLblName = new Label( tLeftPane, SWT.NONE );
		tLblName.setText( "Power ext." );
		tLblName = new Label( tLeftPane, SWT.NONE );
		tLblName.setText( "Power bat." );

		tRightPane = new Composite( mAnalogGroup.getCompositeExpanded(), SWT.NONE );
		tGridLayout = new GridLayout();
		tGridLayout.numColumns = 1;
		tGridLayout.marginWidth = 3;
		tGridLayout.marginHeight = 0;
		tGridLayout.marginRight = 0;
		tGridLayout.horizontalSpacing = 0;
		tGridData = new GridData( SWT.RIGHT, GridData.FILL, true, true );
		tRightPane.setLayout( tGridLayout );
		// The 40-pixel width hint keeps the value column narrow and right-aligned. The same
		// GridData is also given to each value label below.
		tGridData.widthHint = 40;
		tRightPane.setLayoutData( tGridData );

		// Each label starts as "--" until setAnalogInputs or setAnalogPower supplies a number.
		mLblIn0 = new Label( tRightPane, SWT.RIGHT_TO_LEFT );
		mLblIn0.setText( "--" );
		mLblIn0.setLayoutData( tGridData );

		mLblIn1 = new Label( tRightPane, SWT.RIGHT_TO_LEFT );
		mLblIn1.setText( "--" );
		mLblIn1.setLayoutData( tGridData );
		
		mLblIn2 = new Label( tRightPane, SWT.RIGHT_TO_LEFT );
		mLblIn2.setText( "--" );
		mLblIn2.setLayoutData( tGridData );
		
		mLblIn3 = new Label( tRightPane, SWT.RIGHT_TO_LEFT );
		mLblIn3.setText( "--" );
		mLblIn3.setLayoutData( tGridData );
		
		mLblIn4 = new Label( tRightPane, SWT.RIGHT_TO_LEFT );
		mLblIn4.setText( "--" );
		mLblIn4.setLayoutData( tGridData );
		
		mLblIn5 = new Label( tRightPane, SWT.RIGHT_TO_LEFT );
		mLblIn5.setText( "--" );
		mLblIn5.setLayoutData( tGridData );

        // pack() after createGsm sizes the shell to all three groups, taking into account any that
        // were just restored as collapsed.
        createGsm();
        pack();
        forceActive();
    }

	/**
	 * Maps the low four bits of pInputs to In0–In3, bit 0x40 to the charging box and bit 0x80 to
	 * the ignition box. Bits 0x10 and 0x20 are ignored.
	 */
	public void setInputs( byte pInputs )
	{
		// Checking before posting avoids queueing work for a view that is already gone. The check
		// is repeated inside the runnable because disposal can happen before the display thread
		// runs it.
		if( isDisposed() )
		{
			return;
		}
		
		FSwtApp.SwtApp.getDisplay().asyncExec( new Runnable(){
			@Override
            public void run()
			{
				if( isDisposed() )
				{
					return;
				}
				// Example: pInputs 0x85 checks In0 (0x01), In2 (0x04) and ignition (0x80), and
				// clears In1, In3 and charging.
				mBtnIn0.setSelection( ( pInputs & 0x01 ) != 0 );
				mBtnIn1.setSelection( ( pInputs & 0x02 ) != 0 );
				mBtnIn2.setSelection( ( pInputs & 0x04 ) != 0 );
				mBtnIn3.setSelection( ( pInputs & 0x08 ) != 0 );
				// pInputs is a signed byte, so 0x80 arrives as a negative value. Widening to int
				// keeps bit 7 set, and the mask test still reports it.
				mBtnIgn.setSelection( ( pInputs & 0x80 ) != 0 );
				mBtnExt.setSelection( ( pInputs & 0x40 ) != 0 );
			}
		} );
	}
	
	/**
	 * Only the low four bits are used, mapped to Out0–Out3. Unlike setInputs, this posts without
	 * first checking disposal, and relies on the check inside the runnable.
	 */
	public void setOutputs( byte pOutputs )
	{
		FSwtApp.SwtApp.getDisplay().asyncExec( new Runnable(){
			@Override
            public void run()
			{
				if( isDisposed() )
				{
					return;
				}
				mBtnOut0.setSelection( ( pOutputs & 0x01 ) != 0 );
				mBtnOut1.setSelection( ( pOutputs & 0x02 ) != 0 );
				mBtnOut2.setSelection( ( pOutputs & 0x04 ) != 0 );
				mBtnOut3.setSelection( ( pOutputs & 0x08 ) != 0 );
			}
		} );
	}
	
	/**
	 * The four values go to mLblIn0–mLblIn3 via String.valueOf, with no rounding. For example,
	 * 12.5 shows as "12.5" and 3.0 as "3.0".
	 */
	public void setAnalogInputs( final double pIn1, final double pIn2, final double pIn3, final double pIn4 )
	{
		FSwtApp.SwtApp.getDisplay().asyncExec( new Runnable(){
			@Override
            public void run()
			{
				if( isDisposed() )
				{
					return;
				}
				mLblIn0.setText( String.valueOf(pIn1) );
				mLblIn1.setText( String.valueOf(pIn2) );
				mLblIn2.setText( String.valueOf(pIn3) );
				mLblIn3.setText( String.valueOf(pIn4) );
			}
		} );
	}
	
	/**
	 * pIn1 goes to the "Power ext." row and pIn2 to the "Power bat." row.
	 */
	public void setAnalogPower( final double pIn1, final double pIn2 )
	{
		FSwtApp.SwtApp.getDisplay().asyncExec( new Runnable(){
			@Override
            public void run()
			{
				if( isDisposed() )
				{
					return;
				}
				mLblIn4.setText( String.valueOf(pIn1) );
				mLblIn5.setText( String.valueOf(pIn2) );
			}
		} );
	}

	/**
	 * Adds the five signal-strength icons to the shared image registry. It then builds the
	 * three-column cellular group, wires the double-click refresh and restores the saved collapsed
	 * state of every group. It is called from createContents, after the other two groups exist.
	 */
	public void createGsm()
    {
        FImageRegistry tRegistry = FImageRegistry.getInstance();
        // Icon files are loaded from images/icons/gsm/ under the application's "data" path.
        String tPath = FApp.App.getPath( "data" ) + "images/icons/gsm/";
        tRegistry.addImage( "gsm_signal_0", tPath + "strength-0.png" );
        tRegistry.addImage( "gsm_signal_25", tPath + "strength-25.png" );
        tRegistry.addImage( "gsm_signal_50", tPath + "strength-50.png" );
        tRegistry.addImage( "gsm_signal_75", tPath + "strength-75.png" );
        tRegistry.addImage( "gsm_signal_100", tPath + "strength-100.png" );

        GridLayout tLayout = new GridLayout();
        tLayout.numColumns = 1;
        // Sets a new one-column GridLayout with default margins and spacing on the view, in place
        // of the layout set at the start of createContents.
        setLayout( tLayout );

        mGsmGroup = new FCompoundGroup( this, SWT.NONE );
        mGsmGroup.setText( "Cellular" );
        tLayout = new GridLayout();
        // Each row is a name label followed by its value. The signal row uses all three columns
        // for name, icon and percent text. The other value labels span two columns to fill the
        // row.
        tLayout.numColumns = 3;
        tLayout.horizontalSpacing = 25;
        GridData tGridData = new GridData( GridData.FILL, GridData.FILL, true, true );
        mGsmGroup.getCompositeExpanded().setLayout( tLayout );
        mGsmGroup.getCompositeExpanded().setLayoutData( tGridData );

        Label tLabel = new Label( mGsmGroup.getCompositeExpanded(), SWT.FILL );
        tLabel.setText( "Signal" );
        mGsmStrengthImg = new Label( mGsmGroup.getCompositeExpanded(), SWT.FILL );
        mGsmStrengthImg.setImage( tRegistry.getImage( "gsm_signal_0" ) );
        tGridData = new GridData( GridData.FILL_HORIZONTAL );
        tGridData.widthHint = 20;
        mGSMStrengthTxt = new Label( mGsmGroup.getCompositeExpanded(), SWT.FILL );
        mGSMStrengthTxt.setText( "--" );
        mGSMStrengthTxt.setLayoutData( tGridData );

        // This two-column GridData is used by all the value labels from Provider to TCPState.
        tGridData = new GridData( GridData.FILL_HORIZONTAL );
        tGridData.horizontalSpan = 2;
        tLabel = new Label( mGsmGroup.getCompositeExpanded(), SWT.FILL );
        tLabel.setText( "Provider" );
        mProvider = new Label( mGsmGroup.getCompositeExpanded(), SWT.FILL );
        mProvider.setText( "Unknown" );
        mProvider.setLayoutData( tGridData );

        tLabel = new Label( mGsmGroup.getCompositeExpanded(), SWT.FILL );
        tLabel.setText( "CellType" );
        mCELLTYPE = new Label( mGsmGroup.getCompositeExpanded(), SWT.FILL );
        mCELLTYPE.setText( "Unknown" );
        mCELLTYPE.setLayoutData( tGridData );
        
        tLabel = new Label( mGsmGroup.getCompositeExpanded(), SWT.FILL );
        tLabel.setText( "CelLRegState" );
        mCELLSTATE = new Label( mGsmGroup.getCompositeExpanded(), SWT.FILL );
        mCELLSTATE.setText( "Unknown" );
        mCELLSTATE.setLayoutData( tGridData );
        
        tLabel = new Label( mGsmGroup.getCompositeExpanded(), SWT.FILL );
        tLabel.setText( "CallState" );
        mCALLSTATE = new Label( mGsmGroup.getCompositeExpanded(), SWT.FILL );
        mCALLSTATE.setText( "Unknown" );
        mCALLSTATE.setLayoutData( tGridData );

        tLabel = new Label( mGsmGroup.getCompositeExpanded(), SWT.FILL );
        tLabel.setText( "Connection" );
        mGPRS = new Label( mGsmGroup.getCompositeExpanded(), SWT.FILL );
        mGPRS.setText( "Unknown" );
        mGPRS.setLayoutData( tGridData );

        tLabel = new Label( mGsmGroup.getCompositeExpanded(), SWT.FILL );
        tLabel.setText( "TCPState" );
        mTCPSTATE = new Label( mGsmGroup.getCompositeExpanded(), SWT.FILL );
        mTCPSTATE.setText( "Unknown" );
        mTCPSTATE.setLayoutData( tGridData );
        
        // The hint spans all three columns, so it sits on its own line below the values.
        Label tRefreshHint = new Label( mGsmGroup.getCompositeExpanded(), SWT.CENTER );
        tRefreshHint.setText( "Double click to request data" );
        tGridData = new GridData( GridData.FILL_HORIZONTAL );
        tGridData.horizontalSpan = 3;
        tRefreshHint.setForeground( FColors.DARK_GRAY );
        tRefreshHint.setFont( FFonts.Default_7 );
        tRefreshHint.setLayoutData( tGridData );

        // Any double click that reaches this listener asks the control to fetch fresh state. The
        // answer comes back through the setters, not here.
        Listener tMouseListener = new Listener()
        {
            @Override
            public void handleEvent( Event pEvent )
            {
                ( (FIoControl) getControl() ).requestState();
            }
        };

        mProvider.addListener( SWT.MouseDoubleClick, tMouseListener );
        mGPRS.addListener( SWT.MouseDoubleClick, tMouseListener );
        mGsmStrengthImg.addListener( SWT.MouseDoubleClick, tMouseListener );
        mGSMStrengthTxt.addListener( SWT.MouseDoubleClick, tMouseListener );
        tRefreshHint.addListener( SWT.MouseDoubleClick, tMouseListener );
        // The listener is added to the group's content area as well as to the labels, so double
        // clicks on empty space between labels also trigger a refresh.
        mGsmGroup.getCompositeExpanded().addListener( SWT.MouseDoubleClick, tMouseListener );
        mGsmGroup.getCompositeExpanded().pack();
        mDigitalGroup.getCompositeExpanded().pack();
        mAnalogGroup.getCompositeExpanded().pack();
        
        // Only the stored value "1" collapses a group. Any other value leaves it expanded.
        mGsmGroup.setCollapsed( getConfigNode().property( "gsmgroup:collapsed" ).equals( "1" ) );
        // The listeners are added after the initial setCollapsed calls, so any notification those
        // calls might raise does not reach this view or write the config back.
        mGsmGroup.addListener( this );
        
		mDigitalGroup.setCollapsed( getConfigNode().property( "digitalgroup:collapsed" ).equals( "1" ) );
		mAnalogGroup.setCollapsed( getConfigNode().property( "analoggroup:collapsed" ).equals( "1" ) );
		
		mDigitalGroup.addListener( this );
		mAnalogGroup.addListener( this );
    }

    /**
     * Shows the operator string as given, with no change.
     */
    public void setProvider( final String pProvider )
    {
        FSwtApp.SwtApp.getDisplay().asyncExec( new Runnable()
        {
            @Override
            public void run()
            {
                if ( isDisposed() )
                {
                    return;
                }
                mProvider.setText( pProvider );
            }
        } );
    }
    
    public void setTCPstate( final String pTCPstate )
    {
        FSwtApp.SwtApp.getDisplay().asyncExec( new Runnable()
        {
            @Override
            public void run()
            {
                if ( isDisposed() )
                {
                    return;
                }
                mTCPSTATE.setText( pTCPstate );
            }
        } );
    }

    public void setGPRS( final String pGprsState )
    {
        FSwtApp.SwtApp.getDisplay().asyncExec( new Runnable()
        {
            @Override
            public void run()
            {
                if ( isDisposed() )
                {
                    return;
                }
                mGPRS.setText( pGprsState );
            }
        } );
    }

    /**
     * Picks a signal icon and percent text from pSignalQuality. 99 shows "Searching..." in red on
     * the icon label. 21–98 gives 100%, 17–20 gives 75%, 12–16 gives 50% and 8–11 gives 25%.
     * Values up to 7, including negatives, give the empty icon and "--". Example: 14 fails the >20
     * and >16 tests and matches >11, so it shows 50%.
     */
    public void setGSM( final int pSignalQuality )
    {
        // The registry is fetched on the calling thread, and the runnable captures it to look up
        // icons later.
        final FImageRegistry tRegistry = FImageRegistry.getInstance();

        FSwtApp.SwtApp.getDisplay().asyncExec( new Runnable()
        {
            @Override
            public void run()
            {
                if ( isDisposed() )
                {
                    return;
                }

                if ( pSignalQuality == 99 )
                {
                    mGsmStrengthImg.setForeground( FColors.RED );
                    mGsmStrengthImg.setText( "Searching..." );
                }
                else if ( pSignalQuality > 20 && pSignalQuality < 99 )
                {
                    mGsmStrengthImg.setImage( tRegistry.getImage( "gsm_signal_100" ) );
                    mGSMStrengthTxt.setText( "100%" );
                }
                else if ( pSignalQuality > 16 )
                {
                    mGsmStrengthImg.setImage( tRegistry.getImage( "gsm_signal_75" ) );
                    mGSMStrengthTxt.setText( "75%" );
                }
                else if ( pSignalQuality > 11 )
                {
                    mGsmStrengthImg.setImage( tRegistry.getImage( "gsm_signal_50" ) );
                    mGSMStrengthTxt.setText( "50%" );
                }
                else if ( pSignalQuality > 7 )
                {
                    mGsmStrengthImg.setImage( tRegistry.getImage( "gsm_signal_25" ) );
                    mGSMStrengthTxt.setText( "25%" );
                }
                else
                {
                    mGsmStrengthImg.setImage( tRegistry.getImage( "gsm_signal_0" ) );
                    mGSMStrengthTxt.setText( "--" );
                }

                // Repacking the text label resizes it to fit the new string, for example going
                // from "--" to "100%".
                mGSMStrengthTxt.pack( true );
            }
        } );

    }

    /**
     * Lets callers re-run pack() on the view, for example after values change the label widths.
     */
    public void packGUI()
    {
        pack();
    }

    /**
     * Forwards five fields of pGsmInfo to their setters. Each setter posts its own runnable, so
     * the widgets update separately, not as one step. The Connection and TCPState rows are set
     * only through setGPRS and setTCPstate.
     */
    public void updateValues( FGpsGpgsm pGsmInfo )
    {
        setGSM( pGsmInfo.mSignalQuality );
        setProvider( pGsmInfo.mOperator );
        setCellularType(pGsmInfo.mRAT);
        setCellularReg(pGsmInfo.mRegType);
        setCellularCallState(pGsmInfo.mStatus);

    }
    
    /**
     * Turns call-state codes 0–4 into text. Any other code keeps the default "unknown". The text
     * is worked out on the display thread, before the disposal check.
     */
    public void setCellularCallState(int pInt)
    {
    	FSwtApp.SwtApp.getDisplay().asyncExec( new Runnable()
        {
            @Override
            public void run()
            {
            	String tText = "unknown";
            	switch( pInt ) {
		        	case 0:
		        		tText = "ready";
		        		break;
		        	case 1:
		        		tText = "unavailbale";
		        		break;
		        	case 2:
		        		tText = "unknown";
		        		break;
		        	case 3:
		        		tText = "ringing";
		        		break;
		        	case 4:
		        		tText = "in progress";
		        		break;
		    	}
            	
                if ( isDisposed() )
                {
                    return;
                }
                
                mCALLSTATE.setText( tText );
            }
        } );
    }
    
    /**
     * Turns registration codes 0–5 into text for the CelLRegState row. Codes outside that range
     * show "unknown".
     */
    public void setCellularReg(int pInt)
    {
    	FSwtApp.SwtApp.getDisplay().asyncExec( new Runnable()
        {
            @Override
            public void run()
            {
            	String tText = "unknown";
            	switch( pInt ) {
		        	case 0:
		        		tText = "unregistered";
		        		break;
		        	case 1:
		        		tText = "registered";
		        		break;
		        	case 2:
		        		tText = "searching";
		        		break;
		        	case 3:
		        		tText = "denined";
		        		break;
		        	case 4:
		        		tText = "unknown";
		        		break;
		        	case 5:
		        		tText = "roaming";
		        		break;
		    	}
            	
                if ( isDisposed() )
                {
                    return;
                }
                
                mCELLSTATE.setText( tText );
            }
        } );
    }
    
    /**
     * Turns access-technology codes 0–9 into a generation and technology label. Any other code
     * shows "Unknown" with a capital U, unlike the lowercase default of the other two mappings.
     */
    public void setCellularType(int pInt)
    {
    	FSwtApp.SwtApp.getDisplay().asyncExec( new Runnable()
        {
            @Override
            public void run()
            {
            	String tText = "Unknown";
            	switch( pInt ) {
		        	case 0:
		        		tText = "2G (GSM)";
		        		break;
		        	case 1:
		        		tText = "2G (COMPACT)";
		        		break;
		        	case 2:
		        		tText = "3G (UTRAN)";
		        		break;
		        	case 3:
		        		tText = "2G (EDGE)";
		        		break;
		        	case 4:
		        		tText = "3G (HSDPA)";
		        		break;
		        	case 5:
		        		tText = "3G (HSUPA)";
		        		break;
		        	case 6:
		        		tText = "3G (HSDPA+HSUPA)";
		        		break;
		        	case 7:
		        		tText = "4G (LTE+M1)";
		        		break;
		        	case 8:
		        		tText = "2G (EC-GSM-IoT)";
		        		break;
		        	case 9:
		        		tText = "4G (NB1-IoT)";
		        		break;
		    	}
            	
                if ( isDisposed() )
                {
                    return;
                }
                
                mCELLTYPE.setText( tText );
            }
        } );
    }
    
    /**
     * Asks the control to reset its values, then calls update() on the view.
     */
    @Override
    public void clear()
    {
        ( (FIoControl) getControl() ).resetValues();
        update();
    }

	/**
	 * Records "1" under the key of whichever of the three groups was collapsed. createGsm reads
	 * this value back to restore the group. Groups other than these three are ignored.
	 */
	@Override
	public void collapsed( FCompoundGroup pGroup )
	{
		 if ( pGroup.equals( mGsmGroup ) )
		 {
			 getConfigNode().putProperty( "gsmgroup:collapsed", "1" );
		 }
		 else if ( pGroup.equals( mDigitalGroup ) )
		 {
			 getConfigNode().putProperty( "digitalgroup:collapsed", "1" );
		 }
		 else if ( pGroup.equals( mAnalogGroup ) )
		 {
			 getConfigNode().putProperty( "analoggroup:collapsed", "1" );
		 }
	}
	
	/**
	 * The reverse of collapsed: writes "0", so the group is restored as expanded.
	 */
	@Override
	public void expanded( FCompoundGroup pGroup )
	{
		 if ( pGroup.equals( mGsmGroup ) )
		 {
			 getConfigNode().putProperty( "gsmgroup:collapsed", "0" );
		 }
		 else if ( pGroup.equals( mDigitalGroup ) )
		 {
			 getConfigNode().putProperty( "digitalgroup:collapsed", "0" );
		 }
		 else if ( pGroup.equals( mAnalogGroup ) )
		 {
			 getConfigNode().putProperty( "analoggroup:collapsed", "0" );
		 }
	}

    /**
     * Read-only checkboxes for input bits 0x01 to 0x08, set only by setInputs.
     */
    private Button mBtnIn0;
    private Button mBtnIn1;
    private Button mBtnIn2;
    private Button mBtnIn3;
    
    /**
     * User-toggled output checkboxes. Their index 0–3 is the output number passed to toggleOutput.
     */
    private Button mBtnOut0;
    private Button mBtnOut1;
    private Button mBtnOut2;
    private Button mBtnOut3;
    
    /**
     * Ignition (bit 0x80) and charging (bit 0x40) indicators, both disabled.
     */
    private Button mBtnIgn;
    private Button mBtnExt;

    /**
     * Analog value labels. Indexes 0–3 are inputs 1–4, index 4 is external power and index 5 is
     * battery power.
     */
    private Label mLblIn0;
    private Label mLblIn1;
    private Label mLblIn2;
    private Label mLblIn3;
    private Label mLblIn4;
    private Label mLblIn5;

    private Label mProvider;
    private Label mGPRS;
    
    /**
     * Cellular status labels set by the three code-to-text mappings above.
     */
    private Label mCELLTYPE;
    private Label mCELLSTATE;
    private Label mCALLSTATE;
    
    private Label mTCPSTATE;

    /**
     * Shows the strength icon, or the "Searching..." text when the quality is 99. mGSMStrengthTxt
     * beside it holds the percent text.
     */
    private Label mGsmStrengthImg;
    private Label mGSMStrengthTxt;
    /**
     * The three collapsible groups. collapsed and expanded tell them apart by equality when saving
     * their state.
     */
    private FCompoundGroup mGsmGroup;
    private FCompoundGroup mDigitalGroup;
    private FCompoundGroup mAnalogGroup;
}
