/*
 * A measurement window with a toolbar of device buttons and a tab folder of device panels. Each
 * button, and each saved entry replayed by initConfig, goes through action(). action() opens a new
 * tab for the named device and marks it open in the "devices" config node, so the tab reopens with
 * the window. The public mDeviceIeeeList field is read by the command handler, which null-checks
 * it before each instrument command. A daemon thread idles until the shell is disposed.
 */
package de.jallefen.plugins.measure;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FControl;
import de.jallefen.plugins.measure.device.FMeasureDevice_HAMEG8143;
import de.jallefen.plugins.measure.device.FMeasureDevice_ResultView;
import de.jallefen.plugins.measure.device.FMeasureDevice_SDP2485;
import de.jallefen.plugins.measure.device.FMeasureDevice_TurnDesk;
import de.jallefen.plugins.measure.device.FMeasureDevice_VT4004;
import de.jallefen.plugins.measure.device.FMeasureIeeeList;
import de.jallefen.project.workbench.app.FWorkbench2;
import de.jallefen.view.widgets.FSimpleView;

import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class FMeasureView extends FSimpleView implements Runnable, SelectionListener {

	/**
	 * Created when the class loads, so FApp.App must already be an FSwtApp with a display.
	 */
	public static final Font sStatisticFont = new Font(((FSwtApp) FApp.App).getDisplay(), "Default", 7, SWT.NORMAL);

	private static final long serialVersionUID = 7998259660949661636L;

	/**
	 * Passed to every device panel as its owning view.
	 */
	private final FMeasureView mMeasureView;
	// Threadding
	public Thread mThread = null;
	// Iee device list
	public FMeasureIeeeList mDeviceIeeeList;
	// Import Widgets
	public ToolBar mToolBar;
	// Tab Folder for config widget
	private CTabFolder mTabFolder;
	
	public FMeasureView(FControl pControl, FNode pSaved) {
		super(pControl, pSaved, 196);

		setText("Measure");
		mMeasureView = this;

		// A fresh view records its plugin and the "measure_show" action that FMeasurePlugin
		// registers, so the saved node can recreate it.
		if (pSaved == null) {
			getConfigNode().putProperty("plugin", pControl.getPlugin().getName()); // Speichern des Plugin-Namens
			getConfigNode().putProperty("create", "measure_show");
		}
		
		// Size is set both before and after the widgets are built; checkSize then lays them out
		// against the shell.
		setSize(1200, 1000);
		setMinimumSize(1200, 1000);
		
		intiGUI();
		initConfig();
		
		setSize(1200, 1000);
		setMinimumSize(1200, 1000);
		checkSize();
		
		 ((FSwtApp) FApp.App).getShell().forceFocus();
		 ((FSwtApp) FApp.App).getShell().forceActive();
		 
		 // Lays the widgets out again on every shell resize.
		 getShell().addControlListener(new ControlListener() {
			 public void controlMoved(ControlEvent arg0) {
			 }
			 public void controlResized(ControlEvent arg0) {
				 checkSize();
			}
	      });
		 
		// Now start the thread
		mThread = new Thread(this);
		// Daemon, so it does not keep the JVM alive; the dispose listener interrupts it to end
		// run().
		mThread.setDaemon(true);
		mThread.start();
		getShell().addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event pEvent) {
				mThread.interrupt();
			}
		});
	}
	
	protected void initConfig() {
		// Reopens every device node whose open property is true by replaying its action_command;
		// nodes without open are skipped.
		Iterator<FNode> tEnum = getConfigNode().node("devices").getAllNodes().iterator();
		while (tEnum.hasNext()) {
			FNode tNext = (FNode) tEnum.next();
			if (tNext.containsPropertyName("open") && Boolean.parseBoolean(tNext.getProperty("open").toString())) {
				action(tNext.getProperty("action_command").toString());
			}	
		}
	}
	
	/**
	 * The text must match exactly; any other string does nothing. Each call adds a new tab, so the
	 * same device can be open twice. It also rewrites the node's open and action_command, so the
	 * tab returns next time.
	 */
	public void action(String pAction) {
		if (pAction.equals("Turn Desk")) {
			CTabItem tItemMeasure = new CTabItem(mTabFolder, SWT.CLOSE);
			tItemMeasure.setText("Turn Desk"); 
		    final FMeasureDevice_TurnDesk tMeasure = new FMeasureDevice_TurnDesk(mMeasureView, mTabFolder);
		    tItemMeasure.setControl(tMeasure);
		    mTabFolder.setSelection(tItemMeasure);
		    tMeasure.redraw();
		    // The node name differs from the action text here; initConfig relies on
		    // action_command, not on the node name.
		    getConfigNode().node("devices").node("turn_desk").putProperty("open", "true");
	    	getConfigNode().node("devices").node("turn_desk").putProperty("action_command", pAction);
		} else if (pAction.equals("IEEE_Device")) {
			CTabItem tItemMeasure = new CTabItem(mTabFolder, SWT.CLOSE);
			tItemMeasure.setText("IEEE_Device"); 
		    final FMeasureIeeeList tMeasure = new FMeasureIeeeList(mMeasureView, mTabFolder);
		    tItemMeasure.setControl(tMeasure);
		    mTabFolder.setSelection(tItemMeasure);
		    tMeasure.redraw();
		    getConfigNode().node("devices").node("IEEE_Device").putProperty("open", "true");
	    	getConfigNode().node("devices").node("IEEE_Device").putProperty("action_command", pAction);
		} else if (pAction.equals("HM8143")) {
			CTabItem tItemMeasure = new CTabItem(mTabFolder, SWT.CLOSE);
			tItemMeasure.setText("HM8143"); 
		    final FMeasureDevice_HAMEG8143 tMeasure = new FMeasureDevice_HAMEG8143(mMeasureView, mTabFolder);
		    tItemMeasure.setControl(tMeasure);
		    mTabFolder.setSelection(tItemMeasure);
		    tMeasure.redraw();
		    getConfigNode().node("devices").node("HM8143").putProperty("open", "true");
	    	getConfigNode().node("devices").node("HM8143").putProperty("action_command", pAction);
		} else if (pAction.equals("VT4004")) {
			CTabItem tItemMeasure = new CTabItem(mTabFolder, SWT.CLOSE);
			tItemMeasure.setText("VT4004"); 
		    final FMeasureDevice_VT4004 tMeasure = new FMeasureDevice_VT4004(mMeasureView, mTabFolder);
		    tItemMeasure.setControl(tMeasure);
		    mTabFolder.setSelection(tItemMeasure);
		    tMeasure.redraw();
		    getConfigNode().node("devices").node("VT4004").putProperty("open", "true");
	    	getConfigNode().node("devices").node("VT4004").putProperty("action_command", pAction);
		} else if (pAction.equals("SDP2485")) {
			CTabItem tItemMeasure = new CTabItem(mTabFolder, SWT.CLOSE);
			tItemMeasure.setText("SDP2485"); 
		    final FMeasureDevice_SDP2485 tMeasure = new FMeasureDevice_SDP2485(mMeasureView, mTabFolder);
		    tItemMeasure.setControl(tMeasure);
		    mTabFolder.setSelection(tItemMeasure);
		    tMeasure.redraw();
		    getConfigNode().node("devices").node("SDP2485").putProperty("open", "true");
	    	getConfigNode().node("devices").node("SDP2485").putProperty("action_command", pAction);
		} else if (pAction.equals("ResultView")) {
			CTabItem tItemMeasure = new CTabItem(mTabFolder, SWT.CLOSE);
			tItemMeasure.setText("ResultView"); 
		    final FMeasureDevice_ResultView tMeasure = new FMeasureDevice_ResultView(mMeasureView, mTabFolder);
		    tItemMeasure.setControl(tMeasure);
		    mTabFolder.setSelection(tItemMeasure);
		    tMeasure.redraw();
		    getConfigNode().node("devices").node("ResultView").putProperty("open", "true");
	    	getConfigNode().node("devices").node("ResultView").putProperty("action_command", pAction);
		}
	}
	
	@Override
	protected void createContents() {
	}
	
	/*
	 * Selection event
	 * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	public void widgetDefaultSelected(SelectionEvent pE) {
		// Nothing to do here
	}
	
	/*
	 * Selection event
	 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	public void widgetSelected(SelectionEvent pE) {
		// Nothing to do here
	}
	
	/**
	 * Acts only after intiGUI has created both widgets. For a 1200 x 1000 shell the toolbar
	 * becomes 1198 x 32 and the tab folder 1190 x 936 at y 38.
	 */
	protected void checkSize() {
		if (mToolBar != null && mTabFolder != null) {
			this.update(); 
			mToolBar.setLocation(1, 1);
			mToolBar.setSize(getShell().getSize().x - 2 , 32);
			mTabFolder.setLocation(1, 38);
			mTabFolder.setSize(getShell().getSize().x - 10, getShell().getSize().y - 64);
		}
	}
	
	protected void intiGUI() {
		mToolBar = new ToolBar(getShell(), SWT.FLAT);
    	mToolBar.setSize(getShell().getSize().x , 32);
    	mToolBar.setLocation(1, 1);
    	mTabFolder= new CTabFolder(getShell(), SWT.BORDER);
		
		// This listener call correct functionality for the toolbar buttons
	    Listener listener = new Listener() {
	    	public void handleEvent(Event event) {
		    	// Get the selected toolbar button
		        ToolItem item = (ToolItem)event.widget;
		        // Only act on a toolbar button
		        if(item != null )
		        {
		           action(item.getText());
		        }
		}
	} ;
	    
		mTabFolder.setLocation(1, 38);
		mTabFolder.setSize(getShell().getSize().x - 2, getShell().getSize().y - 40);
		mTabFolder.setVisible(true);
		mTabFolder.setSelection(0);
		mTabFolder.setSimple(false);
		mTabFolder.setUnselectedImageVisible(false);
		mTabFolder.setUnselectedCloseVisible(false);
		
		// Create the toolbar buttons
		if (((FWorkbench2) FApp.App).getAuth().checkGrant("workbench.user.measure")) {
			ToolItem tToolItem = new ToolItem(mToolBar, SWT.NONE);
			tToolItem.setText("Turn Desk");
			tToolItem.addListener(SWT.Selection, listener);
			
			tToolItem = new ToolItem(mToolBar, SWT.NONE);
			tToolItem.setText("HM8143");
			tToolItem.addListener(SWT.Selection, listener);
			
			tToolItem = new ToolItem(mToolBar, SWT.NONE);
			tToolItem.setText("VT4004");
			tToolItem.addListener(SWT.Selection, listener);
			
			tToolItem = new ToolItem(mToolBar, SWT.NONE);
			tToolItem.setText("ResultView");
			tToolItem.addListener(SWT.Selection, listener);
			
			tToolItem = new ToolItem(mToolBar, SWT.NONE);
			tToolItem.setText("IEEE_Device");
			tToolItem.addListener(SWT.Selection, listener);
			
			tToolItem = new ToolItem(mToolBar, SWT.NONE);
			tToolItem.setText("SDP2485");
			tToolItem.addListener(SWT.Selection, listener);
		}
	}
	
	// Idle thread loop
	public void run() {
		// Does no work; it sleeps in 2 s steps and returns only when interrupted.
		while (true) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException tE) {
				return;
			} catch (Exception tE) {
				tE.printStackTrace();
			}
		}
	}
}
