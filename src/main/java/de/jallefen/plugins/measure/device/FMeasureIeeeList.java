/*
 * Shows the GPIB devices found on the bus in an SWT table and runs text commands on them. initIEEE
 * opens each device and stores it in a 32-slot array indexed by its bus address. Commands reach
 * executeCommand from three places: the uplink registered in initHandler, executeCommandFile, and
 * a loopback TCP text server on port 9999 whose session handler is given this instance. The
 * constructor's call order matters: initButtons creates mListener before initIEEE attaches it to
 * the table.
 */
package de.jallefen.plugins.measure.device;

import be.ac.ulb.gpib.GPIBDevice;
import be.ac.ulb.gpib.GPIBDeviceIdentifier;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.com.FLink;
import de.jallefen.com.FParserSeparator;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.plugins.measure.FMeasureView;
import de.jallefen.project.workbench.util.FColors;
import de.jallefen.util.FFileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolItem;

/**
 * lists the IEEE (GPIB) devices and executes commands on them
 */

public class FMeasureIeeeList extends FMeasureDevice
{
  private final FLogger mLogger = FLoggerFactory.getLogger(getClass());
  
  Color mColorRed = getDisplay().getSystemColor(SWT.COLOR_RED);
  Color mColorBlack = getDisplay().getSystemColor(SWT.COLOR_BLACK);
  Color mColorGreen = getDisplay().getSystemColor(SWT.COLOR_GREEN);
  Color mColorBlue = getDisplay().getSystemColor(SWT.COLOR_BLUE);
  private GPIBDeviceIdentifier mIEEEDeviceIdentifier;
  private Enumeration<?> mIEEEDevicesList;
  /**
   * Indexed directly by GPIB address, so a device at address 5 sits in slot 5; a null slot means
   * no device was opened there.
   */
  private GPIBDevice[] mIEEEDevices = new GPIBDevice[32];
  
  private Table mTable;
  private FLink mIEEEUpLink;
  
  /**
   * initHandler and initButtons run while mTable is still null, so the redraw inside initButtons
   * skips updateTable.
   */
  public FMeasureIeeeList(FMeasureView pMeasureView, Composite pParentComposite)
  {
    super(pMeasureView, pParentComposite);
    pMeasureView.mDeviceIeeeList = this;

    initHandler();
    initButtons();
    initIEEE();
    initTCPserver();
  }
  
  
  /**
   * registers the uplink that executes incoming IEEE commands
   */         
  protected void initHandler()
  {
    // Each string the separator parser delivers goes through executeCommand(String), and the reply
    // is written straight back on the same uplink.
    mIEEEUpLink = new FLink(new FParserSeparator()
    {
      public void useString(String pString)
      {
        // evaluate the string !!
        sendUplink(executeCommand(pString));
       
      }
    });
    
     mIEEEUpLink.setCaption("IEEE command interface");
     
     getMeasureView().getControl().addUplink(mIEEEUpLink);
  }
  
  /**
   * A CR LF pair is appended so the peer gets one line per reply; send failures are only printed,
   * never passed to the caller.
   */
  protected void sendUplink(String pString)
  {
    try
    {
      mIEEEUpLink.send((pString+"\r\n").getBytes());
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  } 

  /**
   * builds the "refresh" button
   */
  protected void initButtons()
  {   
    // The action is the text of a tool item or button, or the tooltip of a spinner; table item
    // events keep "none". Every event, including table selections, ends in redraw, which repacks
    // the columns.
    mListener = new Listener() 
    {
      public void handleEvent(Event event)
      {
        String tAction = "none";
        if (event.widget instanceof ToolItem)
        {
          tAction = ((ToolItem) event.widget).getText();
         
        }
        else if (event.widget instanceof Button)
        {
          tAction = ((Button) event.widget).getText();
        }
        else if (event.widget instanceof Spinner)
        {
          tAction = ((Spinner) event.widget).getToolTipText();
        }
        else if (event.widget instanceof TableItem)
        {
          
        }
             
        if (tAction.equalsIgnoreCase("refresh"))
        {
          initIEEE();
          mLogger.debug("IEEE refresh button: ");
        }
        redraw();
      }
    };
    
    GridLayout tLayout = new GridLayout();
    tLayout.numColumns = 12;
    mButtonTop.setLayout(tLayout);
    mButtonTop.setBackground(FColors.DARK_GRAY);
    Button tButton = new Button(mButtonTop,SWT.PUSH);
    tButton.setText("refresh");
    tButton.addListener(SWT.Selection,mListener);
    

    

    mButtonTop.pack();
    
    redraw();
  }
  
  /**
   * builds the device table and opens every found IEEE device
   */
  public void initIEEE()
  {
    mLogger.debug("IEEE initIEEE()");

    // A fresh array replaces the old one, so every slot is null again until the loop below reopens
    // the listed devices.
    mIEEEDevices = new GPIBDevice[32];
    
    if (mTable != null)
    {
      // The old table is disposed so that a refresh does not stack a second table in mButtonMain.
      mTable.dispose();
    }
    mTable = new Table(mButtonMain, SWT.H_SCROLL | SWT.BORDER | SWT.CHECK);
    mTable.setHeaderVisible(true);
    mTable.setLinesVisible(true);
    mTable.setSize(mButtonMain.getSize().x - 2, mButtonMain.getSize().y);
    mTable.addListener(SWT.Selection, mListener);
    
    TableColumn tColumn = new TableColumn(mTable, SWT.NONE);
    tColumn.setText("adress");
    tColumn.setWidth(100);
    
    tColumn = new TableColumn(mTable, SWT.NONE);
    tColumn.setText("model");
    tColumn.setWidth(100);
    
    tColumn = new TableColumn(mTable, SWT.NONE);
    tColumn.setText("version");
    tColumn.setWidth(100);
    
    tColumn = new TableColumn(mTable, SWT.NONE);
    tColumn.setText("vendor");
    tColumn.setWidth(100);
    
    try
    {
      ((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable()
      {
        public void run()
        {
    
          mIEEEDevicesList = GPIBDeviceIdentifier.getDevices();
          
        }
      });
    } 
    catch (Exception e)
    {
      mLogger.error("IEEE init getDevices(): ", e);
    }
    if (mIEEEDevicesList == null)
    {
      // With no device list the table is left with only its four column headers.
      return;
    }
    
    
    while (mIEEEDevicesList.hasMoreElements())
    {

      mIEEEDeviceIdentifier = (GPIBDeviceIdentifier) mIEEEDevicesList.nextElement();
      TableItem item = new TableItem(mTable, SWT.NONE);
      // The address is used both as the first column's text and as the index into mIEEEDevices.
      int tPos = mIEEEDeviceIdentifier.getAddress();
      item.setText(0, "" + tPos);
      item.setText(1, mIEEEDeviceIdentifier.getModel());
      item.setText(2, mIEEEDeviceIdentifier.getVersion());
      item.setText(3, mIEEEDeviceIdentifier.getVendor());
      try
      {
        // If open fails, the row is still shown but the slot stays null, so later commands to that
        // address get "device not reachable".
        mIEEEDevices[tPos] = mIEEEDeviceIdentifier.open();
      }
      catch (Exception e)
      {
        
        mLogger.error("IEEE init on device [" + tPos + "]: ", e);
      }
    }
  }

  public void executeHardcopyCommand(int pAdr, String pCommand, String pFile)
  {
    // Only address 2 is accepted; any other address is logged and nothing is run.
    if (pAdr != 2)
    {
      mLogger.error("IEEE hardcopy wrong device");
      return;      
    }
    try 
    {
      String tGPIBshotEXE = "C:\\Programme\\Rohde&Schwarz\\GPIBShot\\";
      String tTempLabor =  "t:\\user\\labor\\";
      // The external tool writes its screen capture as TEMPIMG.WMF in its own folder, which the
      // copy below then moves to pFile under tTempLabor.
      String tCMD = tGPIBshotEXE+"GPIBShot.exe /HIDE /"+pAdr+" /COLOR /NAME=TEMPIMG /SCREEN /END";
      
      Runtime run = Runtime.getRuntime();
      Process pr = null;
      try
      {
        pr = run.exec(tCMD);
      } 
      catch (IOException e)
      {
        mLogger.error("IEEE hardcopy", e);
      }
      try
      {
        if (pr != null)
        {
          // Waiting for the process first means its whole output is read afterwards and the copy
          // starts only after the capture is written.
          pr.waitFor();
          BufferedReader buf = new BufferedReader(new InputStreamReader(pr.getInputStream()));
           String line = "";
           while((line = buf.readLine()) != null)
           {
             mLogger.error("IEEE hardcopy: "+ line);
           }
        }

      }
      catch (IOException e)
      {
        mLogger.error("IEEE hardcopy", e);
      }
      
      
      // If exec failed, pr is null and the copy is still tried; a copy failure is caught by the
      // outer catch and logged.
      FFileUtils.copyFile(tGPIBshotEXE+"TEMPIMG.WMF", tTempLabor+pFile);

      mLogger.debug("write hardcopy to : "+ tTempLabor+pFile);
      
      
    }
    catch (Exception e) 
        {
        mLogger.error("IEEE hardcopy", e);
    }

  }  
  
  public String executeCommand(String pCommand)
  {
 
    // Expected form is "address,flag=command". For "5,true=*IDN?" the address is 5, the flag is
    // true and the command is "*IDN?". The split uses the first "," and the first "=", so the
    // command text may itself contain "=".
    if ((pCommand == null) || (!pCommand.contains("=")))
    {
      return null;
    }

    try
    {
      int tAddr = Integer.valueOf(pCommand.substring(0, pCommand.indexOf(",")));
      // Boolean.valueOf yields true only for "true" in any case; any other flag text means write
      // without reading.
      boolean tBool = Boolean.valueOf(pCommand.substring(pCommand.indexOf(",") + 1, pCommand.indexOf("=")));
      String tCmd = pCommand.substring(pCommand.indexOf("=") + 1);

      return executeCommand(tAddr, tCmd, tBool);
      
    }
    catch (Exception e)
    {
      // A missing comma or a non-numeric address throws here, and the exception message becomes
      // the reply.
      return e.getMessage();
    }

  }  
  
 

  /**
   * executes a command on the device at the given address
   * @param pAdr
   * @param pCommand
   * @param pResult true to read the device's answer
   */
  public String executeCommand(int pAdr, String pCommand, boolean pResult)
  {
    String tRet = null;

    // check correctness
    if (mIEEEDevices == null)
    {
      tRet = "IEEE : connection not availabale-  reinit!";
      initIEEE();
      return tRet;
    }
    // Only addresses 1 to 32 pass this check.
    if ((pAdr > 32) || (pAdr < 1))
    {
      tRet = "IEEE : addr not valid";
      return tRet;
    }
    if (pCommand == null)
    {
      tRet = "IEEE : command empty";
      return tRet;
    }
    // Each failed check returns a message string instead of throwing, so uplink and TCP callers
    // get readable text back.
    if (mIEEEDevices[pAdr] == null)
    {
      tRet = "IEEE : device not reachable";
      return tRet;
    }
    
    // exec command
    try
    {
      // sendCommand returns the device's answer, while writeCommand only writes, so the reply is
      // the fixed text "sent".
      if (pResult)
      {
        tRet = mIEEEDevices[pAdr].sendCommand(pCommand);
      }
      else
      {
        mIEEEDevices[pAdr].writeCommand(pCommand);
        tRet = "sent";
      }
    }
    catch (Exception e)
    {
      // logg error
      mLogger.error("IEEE executeCommand", e);
      tRet = "IEEE : " + e.getMessage();
    }

    mLogger.debug("IEEE adr="+pAdr+" cmd="+pCommand+" answer="+tRet);
    
    return tRet;
  }

  /**
   * executes every line of the file that is not a "//" comment
   * @param pFileName
   */
  public void executeCommandFile(String pFileName)
  {
    String tLine;
    Vector<String> tVec = FFileUtils.readFile(new File(pFileName),false);
    if (tVec != null)
    {
      for (int i = 0; i<tVec.size();i++)
      {
        tLine = tVec.get(i);
        // Lines starting with "//" are skipped; every other line goes through the string parser,
        // and its reply is discarded.
        if(!tLine.startsWith("//"))
        {
          this.executeCommand(tLine);
        }
      }
    }
  }
  
  /**
   * starts a text line TCP server that executes the received commands
   */
  public void initTCPserver()
  {
    System.out.println("Jallefen Measure Server init");
    // Heap buffers are used instead of direct buffers for every IoBuffer that MINA allocates.
    IoBuffer.setUseDirectBuffer(false);
    NioSocketAcceptor mAcceptor = new NioSocketAcceptor();    
    mAcceptor.setCloseOnDeactivation(true);    
    // With address reuse off, bind can fail while the port is still held; the exception is only
    // printed.
    mAcceptor.setReuseAddress(false);
    mAcceptor.getSessionConfig().setTcpNoDelay(true);
    mAcceptor.getSessionConfig().setSendBufferSize(32768);
    mAcceptor.getSessionConfig().setReceiveBufferSize(32768);
    // Linger is set to 10 seconds, so closing a session can wait that long for unsent data.
    mAcceptor.getSessionConfig().setSoLinger(10);
    mAcceptor.getSessionConfig().setOobInline(false);
    mAcceptor.getSessionConfig().setKeepAlive(true);
   
    DefaultIoFilterChainBuilder tChain = mAcceptor.getFilterChain();

    // The text line codec splits incoming bytes at line ends and passes each line to the session
    // handler as a String.
    tChain.addLast("textcodec", new ProtocolCodecFilter(new TextLineCodecFactory()) );    
    
    // Binding to the loopback address means only processes on the same machine can connect.
    InetSocketAddress mSocketAdress = new InetSocketAddress(InetAddress.getLoopbackAddress(), 9999);
    FMeasureTcpSessionHandler mSessionHandler = new FMeasureTcpSessionHandler(this);
    mAcceptor.setDefaultLocalAddress(mSocketAdress);
    mAcceptor.setHandler(mSessionHandler);
    addDisposeListener(e -> mAcceptor.dispose()); // the port is free again when the tab is closed
    try 
    {
      mAcceptor.bind();
    } 
    catch (Exception e) 
    {
      e.printStackTrace();
    }
    // This message is printed even if bind failed.
    System.out.println("Jallefen Measure Server started");
  }
  
  @Override
  public void redraw()
  {
    if (mTable != null)
    {
      updateTable();
    }
    super.redraw();
  }
  
  
  public void updateTable()
  {
    // pack sizes each column to fit its header and cell texts.
    for (int i = 0; i < mTable.getColumnCount(); i++) 
    {
      mTable.getColumn(i).pack();
    }
   
  }
}
