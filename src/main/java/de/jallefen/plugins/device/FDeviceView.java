/*
 * Builds the device simulator window: a setup toolbar with server, port, start number, count and
 * delay inputs plus one action button, above a tab holding a state canvas and two text consoles.
 * One listener turns widget events into action names, mostly a button label or a selected tab
 * title. action() starts or stops an FSimCreator from the current inputs and relabels the button
 * so the next click takes the other branch. Disposing the window stops any running creator.
 */
package de.jallefen.plugins.device;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FControl;
import de.jallefen.plugins.device.devices.FSimCreator;
import de.jallefen.plugins.device.devices.FSimStateCanvas;
import de.jallefen.view.widgets.FView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;

/**
 * device detail view class
 * 
 *
 */
public class FDeviceView extends FView
{

	private Listener mListener;
	private CTabFolder mTabFolder;
	private CTabItem mTabItemMultiDevice;
	private FSimStateCanvas mStateCanvas;
	private StyledText mConsoleLog;
	private StyledText mConsoleCommand;
	private Text mSimIP;
	private Spinner mSimPORT;
	private Spinner mSimStartNo;
	private Spinner mSimMaxDevices;
	private Spinner mSimDelayCreation;
	private Button mActionButton;
	/**
	 * Connection and simulation defaults; action() overwrites them from the widgets before each
	 * start.
	 */
	private String mServer = "localhost";
	private int mServerPort = 4444;
	private final String mConnectMode = "PLAIN";
	private int mIDmax = 9999;
	private int mStartID = 0;
	private int mDelayCreation = 1000;
	private final FDeviceControl mControl;
	private FSimCreator mCreator ;
	/**
	 * 
	 * @param pControl
	 * @param pSaved
	 */
	public FDeviceView( final FControl pControl, final FNode pSaved) 
	{
		super(pControl, pSaved, SWT.MAX | SWT.MIN | SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
		setText("DEVICE Simulator");
		if ( pSaved==null ) 
		{
			// A new view records the plugin name and "device_show", the action name FDevicePlugin
			// registers for opening this view.
			getConfigNode().putProperty("plugin",   pControl.getPlugin().getName());
			getConfigNode().putProperty("create", "device_show");
		}
		// intiGUI sizes the toolbar and tab folder from getSize(), so the size must be set first;
		// at 1000x800 the toolbar is 990 wide and the tab folder 990 by 710.
		setSize(1000, 800);
		setMinimumSize(1000,800);
		intiGUI();
		setSize(1000, 800);
		setMinimumSize(1000,800);
		((FSwtApp)FApp.App).getShell().forceFocus();
		((FSwtApp)FApp.App).getShell().forceActive();
		mControl = (FDeviceControl) getControl();
	}	
	
	
	/**
	 * Intentionally empty, the GUI is built in intiGUI().
	 */
	protected void createContents() 
	{
	}
	
	protected void intiGUI() 
	{
		// A one-element array lets the anonymous listener write the action name into a local that
		// must stay effectively final.
		final String [] tAction = {""};
		mListener = new Listener() 
		{
			public void handleEvent(Event event) 
			{
				if (event.widget == null)
					return;
				if (event.widget instanceof ToolItem)
					tAction[0] = ((ToolItem)(event.widget)).getText();
				else if (event.widget instanceof Button)
					tAction[0] = ((Button)(event.widget)).getText();
				else if (event.widget instanceof CTabFolder)
					tAction[0] = ((CTabFolder)(event.widget)).getSelection().getText();
				else if (event.widget instanceof Spinner)
				{
					// A spinner change updates the field whose tooltip matches and passes an empty
					// action, which matches no branch in action().
					tAction[0] = "";
					String tToolTipText = ((Spinner)(event.widget)).getToolTipText();
					if (tToolTipText.equalsIgnoreCase("PORT"))
						mServerPort = ((Spinner)(event.widget)).getSelection();
					else if (tToolTipText.equalsIgnoreCase("maxNo."))
					{	
						mIDmax = ((Spinner)(event.widget)).getSelection();
					}
					else if (tToolTipText.equalsIgnoreCase("DelayCreation"))
					{	
						mDelayCreation = ((Spinner)(event.widget)).getSelection();
					}
					else if (tToolTipText.equalsIgnoreCase("startNo."))
					{	
						mStartID = ((Spinner)(event.widget)).getSelection();
					}
				}
				else
					tAction[0] = event.toString();
				// action() dispatches only on this text, so a button's label or a tab's title
				// decides what happens.
				action(tAction[0]);
			}		
		};
		//SERVER: PORT: MaxDevices:StartRange:Button
		Canvas tToolBar = new Canvas(getShell(), SWT.BORDER);
		tToolBar.setBounds(1, 1, getSize().x - 10, 80);
		GridLayout tGridLayout = new GridLayout();
		tGridLayout.numColumns = 2;
		tToolBar.setLayout(tGridLayout);
		tToolBar.setVisible(true);
		Group tGroup = new Group (tToolBar, SWT.NONE);
		tGroup.setText("Setup");
		tGridLayout = new GridLayout();
		tGridLayout.numColumns = 12;
		tGroup.setLayout(tGridLayout);
		Label tLabelIP = new Label (tGroup, SWT.NONE);
		tLabelIP.setText("SERVER");
		mSimIP = new Text (tGroup, SWT.SINGLE|SWT.BORDER);
		mSimIP.setText("localhost");
		GridData tGridData = new GridData();
		tGridData.widthHint = 100;
		tGridData.heightHint = 20;
		mSimIP.setLayoutData(tGridData);
		Label tLabelPort = new Label (tGroup, SWT.NONE);
		tLabelPort.setText("PORT");
		mSimPORT = new Spinner(tGroup, SWT.BORDER);
		mSimPORT.setToolTipText("PORT");
		mSimPORT.setMinimum(0);
		// The range 0..65535 covers every TCP port number.
		mSimPORT.setMaximum(65535);
		mSimPORT.setSelection(4444);
		mSimPORT.setIncrement(1);
		mSimPORT.setPageIncrement(100);
		mSimPORT.addListener(SWT.Selection, mListener);
		Label tLabelNODev= new Label (tGroup, SWT.NONE);
		tLabelNODev.setText("startIMEI: 9990000000");
		mSimStartNo = new Spinner(tGroup, SWT.BORDER);
		mSimStartNo.setToolTipText("startIMEI: 9990000000");
		mSimStartNo.setMinimum(00000);
		mSimStartNo.setMaximum(99999);
		mSimStartNo.setSelection(00000);
		mSimStartNo.setIncrement(1);
		mSimStartNo.setPageIncrement(100);
		mSimStartNo.addListener(SWT.Selection, mListener);
		Label tLabelMaxDev= new Label (tGroup, SWT.NONE);
		tLabelMaxDev.setText("IMEIcount:");		
		mSimMaxDevices = new Spinner(tGroup, SWT.BORDER);
		mSimMaxDevices.setToolTipText("IMEIcount");
		mSimMaxDevices.setMinimum(1);
		mSimMaxDevices.setMaximum(99999);
		mSimMaxDevices.setSelection(100);
		mSimMaxDevices.setIncrement(1);
		mSimMaxDevices.setPageIncrement(100);
		mSimMaxDevices.addListener(SWT.Selection, mListener);
		Label tLabelDelayCreation= new Label (tGroup, SWT.NONE);
		tLabelDelayCreation.setText("DelayCreation");
		mSimDelayCreation = new Spinner(tGroup, SWT.BORDER);
		mSimDelayCreation.setToolTipText("DelayCreation");
		mSimDelayCreation.setMinimum(1);
		mSimDelayCreation.setMaximum(99999);
		mSimDelayCreation.setSelection(mDelayCreation);
		mSimDelayCreation.setIncrement(1);
		mSimDelayCreation.setPageIncrement(100);
		mSimDelayCreation.addListener(SWT.Selection, mListener);
		
		// The label doubles as the action name: "start Multi" starts a simulation and "stop" ends
		// it.
		mActionButton = new Button(tGroup, SWT.PUSH);
		mActionButton.setText("start Multi");
		mActionButton.addListener(SWT.Selection, mListener);
		
		// pack changes
		tToolBar.pack();		
		mTabFolder = new CTabFolder (getShell(), SWT.BORDER);
		// Placed at y=82, just below the 80-pixel toolbar, filling the rest of the window minus
		// margins.
		mTabFolder.setBounds(1, 82, getSize().x - 10 , getSize().y - 90);
		mTabFolder.setVisible(true);
		mTabFolder.setSelection(0);
		mTabFolder.setSimple(false);
		mTabFolder.setUnselectedImageVisible(false);
		mTabFolder.setUnselectedCloseVisible(false);
		//==================================================
		// Filling the tabs
		//==================================================
		initTabs();
		// and finally pack
		pack();
	}
	
	
	public void initTabs()
	{
		mTabItemMultiDevice = new CTabItem(mTabFolder, SWT.CLOSE);
		mTabItemMultiDevice.setText("MultiDevice");
		Composite tSimulatorComp = new Composite(mTabFolder, SWT.NONE);
		tSimulatorComp.setSize(mTabFolder.getSize().x - 10,mTabFolder.getSize().y - 10);
		GridLayout tGridLayout = new GridLayout();
		tGridLayout.numColumns = 3;
		tSimulatorComp.setLayout(tGridLayout);
		mTabItemMultiDevice.setControl(tSimulatorComp);
		GridData tGridData = new GridData();
		// All three widgets share this GridData, so each column is a third of the tab width minus
		// 5 and the tab height minus 30; with a 990 by 710 folder that is 980/3-5 = 321 by 680.
		tGridData.widthHint = (mTabFolder.getSize().x - 10)/3 - 5;
		tGridData.heightHint = mTabFolder.getSize().y - 30;
		mStateCanvas = new FSimStateCanvas(tSimulatorComp, 1);
		mStateCanvas.setLayoutData(tGridData);
		mConsoleLog = new StyledText (tSimulatorComp, SWT.BORDER|SWT.H_SCROLL | SWT.V_SCROLL);
		mConsoleLog.setLayoutData(tGridData);
		mConsoleCommand = new StyledText (tSimulatorComp, SWT.BORDER|SWT.H_SCROLL | SWT.V_SCROLL);
		mConsoleCommand.setLayoutData(tGridData);		
		// The tab listener reports the selected tab's title, so selecting "MultiDevice" reaches
		// its branch in action().
		mTabFolder.addListener(SWT.Selection, mListener);
		mTabFolder.setSelection(mTabItemMultiDevice);
		mTabFolder.pack();		
	}	
	/**
	 * Stops the simulated devices when the view is closed.
	 */
	@Override
	public void widgetDisposed(DisposeEvent pEvent)
	{
		if (mCreator != null)
			mCreator.stop();
		super.widgetDisposed(pEvent);
	}
	public void action(String pAction)
	{
		System.out.println("action : " + pAction);
		if (pAction.equals("start Multi"))
		{
			// Any running creator is stopped and dropped before a new one is made, so a view
			// drives one simulation at a time.
			if (mCreator != null)
			{
				mCreator.stop();
				mCreator = null;
				mActionButton.setText("start Multi");
				pack();
			}
			// Values are read straight from the widgets here, so they replace whatever the spinner
			// listener stored.
			mServer = mSimIP.getText().trim();
			mServerPort = mSimPORT.getSelection();
			mIDmax = mSimMaxDevices.getSelection();
			mDelayCreation = mSimDelayCreation.getSelection();
			mStartID = mSimStartNo.getSelection();
			mCreator = new FSimCreator(mServer,mServerPort,mConnectMode, mIDmax, mStartID, mDelayCreation);
			// The canvas is sized to the creator's maximum ID before the creator is attached to it
			// and started.
			mStateCanvas.init(mCreator.getMaxID());
			mCreator.setCanvas(mStateCanvas);
			mCreator.start();
			mActionButton.setText("stop");
			pack();
		}
		else if (pAction.equals("start Single"))
		{
			// no action for single mode
		}
		else if (pAction.equals("stop"))
		{
			if (mCreator != null)
			{
				mCreator.stop();
				mCreator = null;
				mActionButton.setText("start Multi");
				pack();
			}
		}
		else if (pAction.equals("MultiDevice"))
		{
			// Selecting the tab changes things only while a simulation runs: it stops it and
			// restores the start-number range 0..99999.
			if (mCreator != null)
			{
				mCreator.stop();
				mCreator = null;
				mActionButton.setText("start Multi");
				mSimMaxDevices.setVisible(true);
				mSimStartNo.setToolTipText("startIMEI: 9990000000");
				mSimStartNo.setMinimum(00000);
				mSimStartNo.setMaximum(99999);
				mSimStartNo.setSelection(00000);
				pack();
			}
		}
		else if (pAction.equals("SingleDevice"))
		{
			// This branch hides the device-count spinner and widens the start-number range to
			// 0..99999999, again only if a creator was running.
			if (mCreator != null)
			{
				mCreator.stop();
				mCreator = null;
				mActionButton.setText("start Single");
				mSimMaxDevices.setVisible(false);
				mSimStartNo.setToolTipText("IMEI: ");
				mSimStartNo.setMinimum(00000000);
				mSimStartNo.setMaximum(99999999);
				mSimStartNo.setSelection(00000000);
				pack();
			}
		}
	}
}
