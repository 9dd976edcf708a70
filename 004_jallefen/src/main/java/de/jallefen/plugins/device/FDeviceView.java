/*
 * Builds a simulator window whose setup bar collects a server address, port, start number, device
 * count and creation delay, and whose tab folder holds a state canvas for many devices and a
 * console text for one. One listener serves every widget. It turns the text of the pressed button
 * or chosen tab into an action string and passes it to action, which starts or stops an
 * FSimCreator and reshapes the setup controls. The action button's own label holds the run state,
 * since dispatch follows whatever text it shows.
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

public class FDeviceView extends FView {

   /**
    * Shared by the spinners, the action button and the tab folder; intiGUI shows how each widget
    * kind maps to an action string.
    */
   private Listener   mListener;

   private CTabFolder mTabFolder;

   private CTabItem   mTabItemMultiDevice;
   private CTabItem   mTabItemSingleDevice;

   /**
    * Drawn in the MultiDevice tab and sized from the creator's maximum ID each time a multi run
    * starts.
    */
   private FSimStateCanvas mStateCanvas;
   private StyledText mConsoleText;

   private Text       mSimIP;
   private Spinner    mSimPORT;
   private Spinner mSimStartNo;
   private Spinner    mSimMaxDevices;
   private Spinner    mSimDelayCreation;

   /**
    * Its label doubles as state: action dispatches on the text it shows, so setting it to "stop"
    * or "start Multi" decides what the next click does.
    */
   private Button     mActionButton;



   /**
    * Defaults only; action overwrites server, port, count, delay and start number from the widgets
    * when a multi run starts.
    */
   private String     mServer = "localhost";
   private int        mServerPort = 4444;

   private int        mIDmax = 9999;
   private int        mStartID = 0;
   private int        mDelayCreation = 1000;

   private FDeviceControl mControl;

   /**
    * Null while no simulation runs; each branch of action that replaces or ends a run calls stop
    * on it first and then clears it.
    */
   private FSimCreator mCreator;



   public FDeviceView(FControl pControl, FNode pNode)
   {
      super(pControl, pNode, SWT.SHELL_TRIM);

      setText("DEVICE Simulator");

      // Only a new view, without a saved node, records the plugin name and a create key in its
      // config node.
      if (pNode == null)
      {
         getConfigNode().putProperty("plugin", pControl.getPlugin().getName());
         getConfigNode().putProperty("create", "device_show");
      }

      // The size must be set before intiGUI, because the toolbar and tab folder take their bounds
      // from getSize(): at 1000 by 800 the tab folder becomes 990 by 710 at y 82.
      setSize(1000, 800);
      setMinimumSize(1000, 800);
      intiGUI();
      // intiGUI ends with pack(), which resizes the shell to its preferred size, so the fixed size
      // is applied again afterwards.
      setSize(1000, 800);
      setMinimumSize(1000, 800);
      ((FSwtApp)(FApp.App)).getShell().forceFocus();
      ((FSwtApp)(FApp.App)).getShell().forceActive();

      mControl = (FDeviceControl)getControl();
   }


   protected void intiGUI()
   {
      // A one-element array gives the anonymous listener a mutable slot, since it may only capture
      // effectively final locals.
      final String[] tAction = new String[1];
      tAction[0] = "";

      mListener = new Listener()
      {
         @Override
         public void handleEvent(Event event)
         {
            if (event.widget == null)
            {
               return;
            }
            // Buttons, tool items and the tab folder are told apart only by their text, which
            // action then matches against fixed strings.
            if (event.widget instanceof ToolItem)
            {
               tAction[0] = ((ToolItem)event.widget).getText();
            }
            else if (event.widget instanceof Button)
            {
               tAction[0] = ((Button)event.widget).getText();
            }
            else if (event.widget instanceof CTabFolder)
            {
               // A tab click yields the selected tab's title, MultiDevice or SingleDevice.
               tAction[0] = ((CTabFolder)event.widget).getSelection().getText();
            }
            else if (event.widget instanceof Spinner)
            {
               // Spinners are identified by their tooltip; the action string is cleared, so the
               // action call below matches no branch and only a field assignment here can take
               // effect.
               tAction[0] = "";
               String tToolTipText = ((Spinner)event.widget).getToolTipText();
               if(tToolTipText.equalsIgnoreCase("PORT"))
               {
                  mServerPort = ((Spinner)event.widget).getSelection();
               }
               else if(tToolTipText.equalsIgnoreCase("maxNo."))
               {
                  mIDmax = ((Spinner)event.widget).getSelection();
               }
               else if(tToolTipText.equalsIgnoreCase("DelayCreation"))
               {
                  mDelayCreation = ((Spinner)event.widget).getSelection();
               }
               else if(tToolTipText.equalsIgnoreCase("startNo."))
               {
                  mStartID = ((Spinner)event.widget).getSelection();
               }
            }
            else
            {
               // Any other widget passes its event description, which action ignores unless it
               // equals a known command.
               tAction[0] = event.toString();
            }
            action(tAction[0]);

         }

      };



      // The setup bar is placed by absolute bounds as an 80 pixel strip across the top; the tab
      // folder starts at y 82, just below it.
      Canvas tToolBar = new Canvas(getShell(),SWT.BORDER);
      tToolBar.setBounds(1,1,getSize().x-10,80);

      GridLayout tGridLayout = new GridLayout();
      tGridLayout.numColumns = 2;
      tToolBar.setLayout(tGridLayout);

      tToolBar.setVisible(true);

      Group tGroup = new Group(tToolBar, SWT.NONE);
      tGroup.setText("Setup");

      tGridLayout = new GridLayout();
      // Twelve columns keep the five label and control pairs and the button on one row, eleven
      // cells in all.
      tGridLayout.numColumns = 12;
      tGroup.setLayout(tGridLayout);

      Label tLabelIP = new Label(tGroup,SWT.NULL);
      tLabelIP.setText("SERVER");
      mSimIP = new Text  (tGroup,SWT.SINGLE | SWT.BORDER);
      mSimIP.setText("localhost");
      {
         GridData tGridData = new GridData();
         tGridData.widthHint = 100;
         tGridData.heightHint = 20;
         mSimIP.setLayoutData(tGridData);
      }
      Label tLabelPort = new Label(tGroup,SWT.NULL);
      tLabelPort.setText("PORT");
      mSimPORT = new Spinner(tGroup,SWT.BORDER);
      mSimPORT.setToolTipText("PORT");
      mSimPORT.setMinimum(0);
      mSimPORT.setMaximum(36000);
      mSimPORT.setSelection(4444);
      mSimPORT.setIncrement(1);
      mSimPORT.setPageIncrement(100);
      mSimPORT.addListener(SWT.Selection, mListener);

      Label tLabelNODev = new Label(tGroup,SWT.NULL);
      tLabelNODev.setText("startIMEI: 9990000000");
      mSimStartNo = new Spinner(tGroup,SWT.BORDER);
      mSimStartNo.setToolTipText("startIMEI: 9990000000");
      mSimStartNo.setMinimum(0);
      mSimStartNo.setMaximum(99999);
      mSimStartNo.setSelection(0);
      mSimStartNo.setIncrement(1);
      mSimStartNo.setPageIncrement(100);
      mSimStartNo.addListener(SWT.Selection, mListener);

      Label tLabelMaxDev = new Label(tGroup,SWT.NULL);
      tLabelMaxDev.setText("IMEIcount:");
      mSimMaxDevices = new Spinner(tGroup,SWT.BORDER);
      mSimMaxDevices.setToolTipText("IMEIcount");
      mSimMaxDevices.setMinimum(1);
      mSimMaxDevices.setMaximum(99999);
      mSimMaxDevices.setSelection(1000);
      mSimMaxDevices.setIncrement(1);
      mSimMaxDevices.setPageIncrement(100);
      mSimMaxDevices.addListener(SWT.Selection, mListener);


      Label tLabelDelayCreation = new Label(tGroup,SWT.NULL);
      tLabelDelayCreation.setText("DelayCreation");
      mSimDelayCreation = new Spinner(tGroup,SWT.BORDER);
      mSimDelayCreation.setToolTipText("DelayCreation");
      mSimDelayCreation.setMinimum(1);
      mSimDelayCreation.setMaximum(99999);
      // Starts from the field's default of 1000 rather than a literal.
      mSimDelayCreation.setSelection(mDelayCreation);
      mSimDelayCreation.setIncrement(1);
      mSimDelayCreation.setPageIncrement(100);
      mSimDelayCreation.addListener(SWT.Selection, mListener);

      mActionButton = new Button(tGroup,SWT.PUSH);
      // Matches the SingleDevice tab, which is selected at start.
      mActionButton.setText("start Single");
      mActionButton.addListener(SWT.Selection, mListener);
      tToolBar.pack();

// TABs

      mTabFolder = new CTabFolder(getShell(), SWT.BORDER);
      mTabFolder.setBounds(1,82,getSize().x-10,getSize().y-90);
      mTabFolder.setVisible(true);
      mTabFolder.setSelection(0);
      mTabFolder.setSimple(false);
      mTabFolder.setUnselectedImageVisible(false);
      mTabFolder.setUnselectedCloseVisible(false);

      initTabs();

      pack();

   }

   public void initTabs()
   {
// MULTI-DEVICES

      mTabItemMultiDevice = new CTabItem(mTabFolder, SWT.CLOSE);
      mTabItemMultiDevice.setText ("MultiDevice");

      Composite tSimulatorComp = new Composite(mTabFolder, SWT.CENTER);
      // The folder's bounds were set in intiGUI just before, so the composite and the canvas both
      // end up 10 pixels smaller than it in each direction.
      tSimulatorComp.setSize(mTabFolder.getSize().x-10,mTabFolder.getSize().y-10);
      mTabItemMultiDevice.setControl(tSimulatorComp);

      mStateCanvas = new FSimStateCanvas(tSimulatorComp, 1);
      mStateCanvas.setSize(mTabFolder.getSize().x-10,mTabFolder.getSize().y-10);


// SINGLE-DEVICES

      mTabItemSingleDevice = new CTabItem(mTabFolder, SWT.CLOSE);
      mTabItemSingleDevice.setText ("SingleDevice");

      Composite tDebugComp = new Composite(mTabFolder, SWT.CENTER);
      GridLayout tGridLayout = new GridLayout();
      tGridLayout.numColumns = 3;
      tDebugComp.setLayout(tGridLayout);
      mTabItemSingleDevice.setControl(tDebugComp);


      // Fixed hint of 280 by 480 pixels for the console inside the three-column grid.
      GridData tGridData = new GridData();
      tGridData.widthHint = 280;
      tGridData.heightHint= 480;
      mConsoleText = new StyledText(tDebugComp,SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
      mConsoleText.setLayoutData(tGridData);

      // SingleDevice is shown first, matching the "start Single" label; the multi setup in action
      // runs only when the user picks the other tab.
      mTabFolder.setSelection(mTabItemSingleDevice);
      mTabFolder.addListener(SWT.Selection, mListener);

   }

   /**
    * Dispatches on exact, case-sensitive strings from button labels and tab titles; any other
    * string, including the empty one from spinners, does nothing beyond the console print.
    */
   public void action(String pAction)
   {
      System.out.println("action : " + pAction);
      if(pAction.equals("start Multi"))
      {
         // A run already in progress is stopped before a new one is built, so at most one creator
         // exists.
         if(mCreator!=null)
         {
            mCreator.stop();
            mCreator = null;
            mActionButton.setText( "start Multi" );
            pack();
         }

			// Widget values are read fresh here, overriding whatever the spinner listener stored.
			mServer = mSimIP.getText().trim();
			mServerPort = mSimPORT.getSelection();

         mIDmax = mSimMaxDevices.getSelection();
         mDelayCreation = mSimDelayCreation.getSelection();
         mStartID = mSimStartNo.getSelection();

			mCreator = new FSimCreator( mServer, mServerPort, mIDmax, mStartID, mDelayCreation);

         // The canvas is initialised for the creator's maximum ID before it is handed to the
         // creator.
         mStateCanvas.init(mCreator.getMaxID());
         mCreator.setCanvas(mStateCanvas);
         // The next click on the button now reaches the stop branch.
         mActionButton.setText( "stop" );
         pack();
      }
      else if(pAction.equals("start Single"))
      {

      }
      else if(pAction.equals("stop"))
      {
         if(mCreator!=null)
         {
            mCreator.stop();
            mCreator = null;
            mActionButton.setText( "start Multi" );
            pack();
         }
      }
      else if(pAction.equals("MultiDevice"))
      {
         // Switching to the multi tab always ends a run and resets the setup bar: count spinner
         // visible, start number back to 0 within 0 to 99999.
         if(mCreator!=null)
         {
            mCreator.stop();
            mCreator = null;
         }
         mActionButton.setText( "start Multi" );
         mSimMaxDevices.setVisible(true);
         mSimStartNo.setToolTipText("startIMEI: 9990000000");
         mSimStartNo.setMinimum(0);
         mSimStartNo.setMaximum(99999);
         mSimStartNo.setSelection(0);
         pack();
      }
      else if(pAction.equals("SingleDevice"))
      {
         // Only when a creator is running is it stopped and the bar switched to single mode: count
         // hidden, start number allowed up to 99999999 and reset to 0.
         if(mCreator!=null)
         {
            mCreator.stop();
            mCreator = null;
            mActionButton.setText( "start Single" );
            mSimMaxDevices.setVisible(false);
            mSimStartNo.setToolTipText("IMEI: ");
            mSimStartNo.setMinimum(0);
            mSimStartNo.setMaximum(99999999);
            mSimStartNo.setSelection(0);
            pack();
         }
      }

   }


   /**
    * Left empty; the widgets are built by intiGUI, called from the constructor.
    */
   @Override
   protected void createContents()
   {
   }
}
