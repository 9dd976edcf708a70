/*
 * Builds and drives an SWT panel for a turn-desk measurement. Top and bottom control bars, a polar
 * chart and a result table are wired to one shared listener, which routes each widget event by its
 * label to the command handler or to the IEEE 488 devices in the view's device list. The handler
 * reports desk angle, call state and data back through updateGuiData. That call stores them in
 * fields and then runs redraw on the UI thread, which refreshes the spinner, the call button, the
 * table and the chart. save exports the same data set to a two-page PDF, with the chart on the
 * first page and the table on the second.
 */
package de.jallefen.plugins.measure.device;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.plugins.measure.FMeasureCmdHandler;
import de.jallefen.plugins.measure.FMeasureView;
import de.jallefen.project.workbench.util.FColors;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileOutputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PolarPlot;
import org.jfree.chart.swt.ChartComposite;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeriesCollection;

public class FMeasureDevice_TurnDesk extends FMeasureDevice {

	/** logging */
	private final FLogger						mLogger							= FLoggerFactory.getLogger(this.getClass());

	/**
	 * Created once when the class is initialized, from the application's display, so that display
	 * must already exist when this class first loads. The font is bold, 12 points, and is used for
	 * the filter label.
	 */
	public static final Font	sFilterFont					= new Font(((FSwtApp) FApp.App).getDisplay(), "Default", 12, SWT.BOLD);

	/** extra device colors for SWT */
	Color							mColorRed						= getDisplay().getSystemColor(SWT.COLOR_RED);
	Color							mColorBlack						= getDisplay().getSystemColor(SWT.COLOR_BLACK);
	Color							mColorGreen						= getDisplay().getSystemColor(SWT.COLOR_GREEN);
	Color							mColorBlue						= getDisplay().getSystemColor(SWT.COLOR_BLUE);

	/**
	 * The position spinner is kept as a field because redraw writes the reported desk angle back
	 * into it. Until initButtons creates it, it stays null and redraw skips it.
	 */
	private Spinner					mSpinner						= null;
	private Combo					mModeCombo						= null;
	private Combo					mDetailCombo					= null;
	private Combo					mViewCombo						= null;
	/**
	 * The last desk angle in degrees, as reported through updateGuiData. The "<" and ">" buttons
	 * step by 5 from this value, and redraw mirrors it into the position spinner.
	 */
	private int						mDeskCurrGrad					= 0;
	/**
	 * Created in initHandler. initButtons reads its step and time values, so it must exist before
	 * the buttons are built.
	 */
	private FMeasureCmdHandler		mCmdHandler						= null;

	/**
	 * Null until the handler first passes a data set. Every path that touches the table or chart
	 * checks this field before reading series 0 to 3.
	 */
	private XYSeriesCollection		mDataSet						= null;
	private ChartComposite			mChartPanel						= null;
	private Composite				mChartleft						= null;
	private Button					mCallStatButton					= null;
	private Button					mPolarisationButton				= null;
	private Text					mFilterText						= null;
	private Text					mProjectNameText				= null;
	private Text					mTestNameText					= null;

	/**
	 * Project and test names form the folder path of a hardcopy. They only change when SetName
	 * copies them in from the text fields.
	 */
	private String					mProjectName					= "Project_Name";
	private String					mTestName						= "Test_Name";
	/**
	 * Rebuilt on each hardcopy from the mode and the polarisation suffix, and cleared by SetName.
	 */
	private String					mTestFileName					= "";

	/**
	 * Set only through updateGuiData. redraw shows true as a green "CONN" label and false as a red
	 * "IDLE" label.
	 */
	private boolean					mCallState						= false;

	private Table					mTable							= null;
	/**
	 * Lowest and highest Y value over all four series. updateTable computes them and
	 * createPolarChart reads them to set the radial axis range.
	 */
	private double					mYmin;
	private double					mYmax;
	/**
	 * Holds the magnitude only: every cell power command puts a minus sign in front of it, so 45
	 * is sent as "-45 dBm". The spinner limits it to 10 through 100.
	 */
	private int						mCellPowerPlus					= 45;
	/**
	 * A relative path, so it resolves against the process working directory. Profile files
	 * selected in the UI are loaded from here.
	 */
	private final File				mProfilePathFile				= new File("./data/measure/profile/ieee488/");

	/*-------------------------------- M E T H O D S --------------------------------*/

	public FMeasureDevice_TurnDesk(FMeasureView pMeasureView, Composite pParentComposite) {
		// The super constructor runs first. The handler is created before initButtons because the
		// step and time spinners take their start values from it.
		super(pMeasureView, pParentComposite);
		initHandler();
		initButtons();
	}

	/**
	 * Lists a single measure key for the framework to query.
	 */
	@Override
	public String[] getMeasureKeys() {
		return new String[] { "hallo" };
	}

	/**
	 * Returns 0.1 only when the key equals "dummy" ignoring case, and 0.0 for any other key. A
	 * null key throws NullPointerException.
	 */
	@Override
	public double getMeasureValue(String pKey) {
		if (pKey.equalsIgnoreCase("dummy")) { return 0.1; }
		return 0.0;
	}

	// ------- Init -----------------------------------------------------------------------

	protected void initIEEEdevices() {
		// Sets up the four instruments at device indices 2, 1, 4 and 3, in that order. Each index
		// has its own try block, so a failure on one device is logged and the rest still get their
		// setup.
		mLogger.debug("GUI initIEEE()");
		// Init Signalanalyzer
		try {
			// 2=FSP30
			{
				mLogger.debug("IEEE initIEEE() FSP30");
				// On device 2 this selects display window 1, turns display updates on, sets a 60
				// ms sweep and loads saved state 1 from the named file on the instrument.
				mMeasureView.mDeviceIeeeList.executeCommand(2, "DISP:WIND1:SEL", false);
				mMeasureView.mDeviceIeeeList.executeCommand(2, "SYST:DISP:UPD ON", false);
				mMeasureView.mDeviceIeeeList.executeCommand(2, "SWE:TIME 60ms", false); // Sweep Time
				mMeasureView.mDeviceIeeeList.executeCommand(2, "MMEM:LOAD:STAT 1,'D:\\USER\\CONFIG\\3M-SPURIOUS-EM-FAL.fsp'", false); // PSW-analysis
			}
		} catch (Exception e) {
			mLogger.error("Exception while initIEEE() FSP30", e);
		}
		// Init BST Simulator
		try {
			// 1=Agilent
			{
				mLogger.debug("IEEE initIEEE() Agilent");
				// Sets the transmit level to 5 on each of the four bands, both in general and for
				// burst 1, before any band is chosen.
				mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:PDTCH:MS:TXLevel:GSM850 5", false);
				mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:PDTCH:MS:TXLevel:EGSM 5", false);
				mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:PDTCH:MS:TXLevel:DCS 5", false);
				mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:PDTCH:MS:TXLevel:PCS 5", false);
				mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:PDTCH:MS:TXLevel:GSM850:BURSt1 5", false);
				mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:PDTCH:MS:TXLevel:EGSM:BURSt1 5", false);
				mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:PDTCH:MS:TXLevel:DCS:BURSt1 5", false);
				mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:PDTCH:MS:TXLevel:PCS:BURSt1 5", false);
				// For each band the same sequence runs: choose the band, set traffic and broadcast
				// channel, set the mobile level, then set cell power. EGSM is configured last, so
				// it is the band left active when setup ends.
				mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:CELL:BAND GSM850", false);
				mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:TCH 160", false);
				mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:BCH 160", false);
				mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:MS:TXLevel 5", false);
				// Uses the current mCellPowerPlus, so a value changed with the spinner also
				// applies on a later InitIEEE. With the default 45 the command is "CALL:CELL:POWer
				// -45 dBm".
				mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:CELL:POWer -" + mCellPowerPlus + " dBm", false);
				mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:CELL:BAND DCS", false);
				mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:TCH 692", false);
				mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:BCH 692", false);
				mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:MS:TXLevel 0", false);
				mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:CELL:POWer -" + mCellPowerPlus + " dBm", false);
				mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:CELL:BAND PCS", false);
				mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:TCH 661", false);
				mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:BCH 661", false);
				mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:MS:TXLevel 0", false);
				mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:CELL:POWer -" + mCellPowerPlus + " dBm", false);
				mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:CELL:BAND EGSM", false);
				mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:TCH 62", false);
				mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:BCH 62", false);
				mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:MS:TXLevel 5", false);
				mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:CELL:POWer -" + mCellPowerPlus + " dBm", false);
			}
		} catch (Exception e) {
			mLogger.error("Exception while initIEEE() Agilent GSM-GPRS", e);
		}
		// Init HP66332 Simulator
		try {
			// 4=HP 66332/USB
			{
				mLogger.debug("IEEE initIEEE() HP 66332A USB!");
				// The standard IEEE 488.2 common commands reset the supply and clear its status
				// and enable registers first, so no earlier service request or event setting
				// carries over.
				mMeasureView.mDeviceIeeeList.executeCommand(4, "*RST", false); // Reset (incl Cls, *ESE & Stat:Pres). Output Off.
				mMeasureView.mDeviceIeeeList.executeCommand(4, "*CLS", false); // Event Status Register Bits & Error Queue
				mMeasureView.mDeviceIeeeList.executeCommand(4, "STATus:PRESet", false); // 0 in Status:Questionable:Event Enable Reg
				mMeasureView.mDeviceIeeeList.executeCommand(4, "*SRE 0", false); // Service Request Enable Register
				mMeasureView.mDeviceIeeeList.executeCommand(4, "*ESE 0", false); // Standard Event Status Enable Register
				// The supply on index 4 is set to 5.25 V with a 1.00 A limit. Output is switched
				// on only after both values are set, because the reset leaves it off.
				mMeasureView.mDeviceIeeeList.executeCommand(4, "VOLTage 5.25", false);
				mMeasureView.mDeviceIeeeList.executeCommand(4, "CURRent 1.00", false);
				mMeasureView.mDeviceIeeeList.executeCommand(4, "OUTPut ON", false);
			}
		} catch (Exception e) {
			mLogger.error("Exception while initIEEE() HP 66332A USB", e);
		}

		// Init HP66332 AVL
		try {
			// 3=HP 66332
			{
				mLogger.debug("IEEE initIEEE() HP 66332A 13.8VDC (AVL)");
				mMeasureView.mDeviceIeeeList.executeCommand(3, "*RST", false); // Reset (incl Cls, *ESE & Stat:Pres). Output Off.
				mMeasureView.mDeviceIeeeList.executeCommand(3, "*CLS", false); // Event Status Register Bits & Error Queue
				mMeasureView.mDeviceIeeeList.executeCommand(3, "STATus:PRESet", false); // 0 in Status:Questionable:Event Enable Reg
				mMeasureView.mDeviceIeeeList.executeCommand(3, "*SRE 0", false); // Service Request Enable Register
				mMeasureView.mDeviceIeeeList.executeCommand(3, "*ESE 0", false); // Standard Event Status Enable Register
				// Runs the same reset sequence as index 4, but sets 13.8 V for the supply on index
				// 3.
				mMeasureView.mDeviceIeeeList.executeCommand(3, "VOLTage 13.8", false);
				mMeasureView.mDeviceIeeeList.executeCommand(3, "CURRent 1.00", false);
				mMeasureView.mDeviceIeeeList.executeCommand(3, "OUTPut ON", false);
			}
		} catch (Exception e) {
			mLogger.error("Exception while initIEEE() HP 66332A 13.8VDC (AVL)", e);
		}
		mLogger.debug("GUI initIEEE() finished");
	}

	// ------- init GUI --------------------------------------------------------------

	protected void initButtons() {
		// Creates the listener first because every widget below, and the table built in initPolar,
		// registers this same instance. It then builds the top bar, calls initPolar, and builds
		// the bottom bar.
		mLogger.debug("initButtons()");
		// Listener
		mListener = new Listener() {

			@Override
			public void handleEvent(Event event) {
				// Actions are matched by exact widget text. Renaming a button label, or a mode
				// combo item, therefore stops its branch from running. Events from widgets with no
				// matching text, such as the table or the v/h checkbox, keep the action "none" and
				// only cause a redraw.
				String tAction = "none";

				if (event.widget instanceof ToolItem) {
					tAction = ((ToolItem) event.widget).getText();
				} else if (event.widget instanceof Button) {
					tAction = ((Button) event.widget).getText();
				} else if (event.widget instanceof Spinner) {
					// Spinners are told apart by their tooltip. Each spinner created below has one
					// set, and matching ignores case, so the "CellPower" tooltip hits the
					// "cellpower" branch.
					String tToolTipText = ((Spinner) event.widget).getToolTipText();
					mLogger.debug("MeasureGUI action (tooltip): " + tToolTipText);
					if (tToolTipText.equalsIgnoreCase("position")) {
						mCmdHandler.deskGoToGrad(((Spinner) event.widget).getSelection(), 500);
					} else if (tToolTipText.equalsIgnoreCase("move per stepp in grad")) {
						mCmdHandler.setMeasureStepp(((Spinner) event.widget).getSelection());
					} else if (tToolTipText.equalsIgnoreCase("time per measure")) {
						mCmdHandler.setMeasureTTM(((Spinner) event.widget).getSelection());
					} else if (tToolTipText.equalsIgnoreCase("cellpower")) {
						// Stores the new magnitude and sends it to device 1 at once. Setup
						// branches and InitIEEE reuse the stored value.
						mCellPowerPlus = ((Spinner) event.widget).getSelection();
						mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:CELL:POWer -" + mCellPowerPlus + " dBm", false);
					}
				} else if (event.widget instanceof Combo) {
					tAction = ((Combo) event.widget).getText();
				}
				mLogger.debug("MeasureGUI action: " + tAction);
				if (tAction.equals("reset")) {
					mCmdHandler.reset();
				} else if (tAction.equals("hardcopy")) {
					// The file name is the current mode text plus "_v.wmf" when v/h is checked, or
					// "_h.wmf" when it is not. For example, mode GSM850_spurious with the box
					// checked gives the path "\Project_Name\Test_Name\GSM850_spurious_v.wmf" when
					// the default names are set.
					mTestFileName = mModeCombo.getText();
					if (mPolarisationButton.getSelection()) {
						mTestFileName = mTestFileName + "_v.wmf";
					} else {
						mTestFileName = mTestFileName + "_h.wmf";
					}
					mMeasureView.mDeviceIeeeList.executeHardcopyCommand(2, "", "\\" + mProjectName + "\\" + mTestName + "\\" + mTestFileName);
				} else if (tAction.equals("InitDesk")) {
					mCmdHandler.deskInit();
				} else if (tAction.equals("InitIEEE")) {
					initIEEEdevices();
				} else if (tAction.equals("InitAll")) {
					mCmdHandler.deskInit();
					initIEEEdevices();
				}

				// Turn Desk
				else if (tAction.equals("|<<")) {
					mCmdHandler.deskGoToGrad(0, 500);
				} else if (tAction.equals("<")) {
					// The target is the current angle minus 5, with no clamping here. At 0 this
					// passes -5 to deskGoToGrad, and ">" at 358 passes 363.
					mCmdHandler.deskGoToGrad(mDeskCurrGrad - 5, 500);
				} else if (tAction.equals(">>|")) {
					mCmdHandler.deskGoToGrad(360, 500);
				} else if (tAction.equals(">")) {
					mCmdHandler.deskGoToGrad(mDeskCurrGrad + 5, 500);
				}

				// Measure Control
				else if (tAction.equals("start")) {
					// Reads the detail combo by index. That combo is given selection 0 when it is
					// created, so the index is never -1 here. "max_hold" starts the max-hold
					// measurement and any other item starts the normal one.
					String tDetail = mDetailCombo.getItem(mDetailCombo.getSelectionIndex());
					if (tDetail.equals("max_hold")) {
						mCmdHandler.startMeasureMaxHold();
					} else {
						mCmdHandler.startMeasure();
					}
				} else if (tAction.equals("CHECK") || tAction.equals("IDLE") || tAction.equals("CONN")) {
					// The call-state checkbox has three possible labels, so all three are
					// accepted. Its checked state is sent to the handler. When it is unchecked,
					// the label is first set to "CHECK" on gray, and the redraw at the end of this
					// handler then sets the label from mCallState.
					boolean tState = ((Button) event.widget).getSelection();
					if (!tState) {
						mCallStatButton.setText("CHECK");
						mCallStatButton.setBackground(FColors.GRAY);
					}
					mCmdHandler.updateCallCeckState(tState);
				} else if (tAction.equals("stop")) {
					mCmdHandler.stop();
				} else if (tAction.equals("resume")) {
					mCmdHandler.resume();
				} else if (tAction.equals("save")) {
					save();
				} else if (tAction.equals("SetName")) {
					// Copies both text fields into the name fields used by hardcopy and clears the
					// last built file name.
					mTestName = mTestNameText.getText();
					mProjectName = mProjectNameText.getText();
					mTestFileName = "";
				}

				// Setup
				else if (tAction.equals("FREE_spurious")) {
					// Each mode branch below first selects analyzer window 1 and loads a saved
					// state. Most branches also retune device 1 and place markers, and each branch
					// ends by showing the filter label for that mode.
					mMeasureView.mDeviceIeeeList.executeCommand(2, "DISP:WIND1:SEL", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "MMEM:LOAD:STAT 1,'D:\\USER\\CONFIG\\3M-SPURIOUS-EM-FAL.fsp'", false); // PSW-analysis
					mFilterText.setText("113");
				} else if (tAction.equals("FREE_power")) {
					mMeasureView.mDeviceIeeeList.executeCommand(2, "DISP:WIND1:SEL", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "MMEM:LOAD:STAT 1,'D:\\USER\\CONFIG\\3M-POWER-SPURS-FAL.fsp'", false); // PSW-analysis
					mFilterText.setText("113");
				} else if (tAction.equals("GSM850_spurious")) {
					// Init Signalanalyzer
					mMeasureView.mDeviceIeeeList.executeCommand(2, "DISP:WIND1:SEL", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "MMEM:LOAD:STAT 1,'D:\\USER\\CONFIG\\3M-SPURIOUS-EM-FAL.fsp'", false); // PSW-analysis
					mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:CELL:BAND GSM850", false);
					mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:TCH 160", false);
					mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:MS:TXLevel 5", false);
					mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:CELL:POWer -" + mCellPowerPlus + " dBm", false);
					// In spurious modes, markers 2 to 4 sit at 2, 3 and 4 times the carrier. For
					// 830600000 Hz these are 1661200000, 2491800000 and 3322400000 Hz.
					long tCarrierFreq = 830600000;

					mMeasureView.mDeviceIeeeList.executeCommand(2, "DISP:WIND1:SEL", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK1:X 1000000001 HZ", false);

					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK2 ON", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK3 ON", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK4 ON", false);
					// The multiplication is done in long arithmetic. It must stay long, because
					// for example 1746200000 × 4 = 6984800000 would overflow an int.
					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK2:X " + (tCarrierFreq * 2) + " HZ", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK3:X " + (tCarrierFreq * 3) + " HZ", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK4:X " + (tCarrierFreq * 4) + " HZ", false);
					mFilterText.setText("113");
				} else if (tAction.equals("GSM850_power")) {
					// Init Signalanalyzer
					mMeasureView.mDeviceIeeeList.executeCommand(2, "DISP:WIND1:SEL", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "MMEM:LOAD:STAT 1,'D:\\USER\\CONFIG\\3M-POWER-850-900-FAL.fsp'", false); // PSW-analysis
					mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:CELL:BAND GSM850", false);
					mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:TCH 160", false);
					mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:MS:TXLevel 5", false);
					mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:CELL:POWer -" + mCellPowerPlus + " dBm", false);

					// In power modes the analyzer is centred on the carrier with a 60 MHz span.
					// The markers go at the carrier, at carrier minus and plus 6 MHz, and at
					// carrier plus 24 MHz. For 830600000 Hz that gives 830600000, 824600000,
					// 836600000 and 854600000 Hz.
					long tCarrierFreq = 830600000;
					long tBandwitdh = 6000000;

					mMeasureView.mDeviceIeeeList.executeCommand(2, "FREQ:CENT " + tCarrierFreq + " HZ", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "FREQ:SPAN 60MHz", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "SWE:TIME 10ms", false); // Sweep Time
					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK1:X " + tCarrierFreq + " HZ", false);
					// The bandwidth products are also computed in long arithmetic before they are
					// turned into text. 6000000 × 4 = 24000000.
					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK2:X " + (tCarrierFreq - tBandwitdh) + " Hz", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK3:X " + (tCarrierFreq + tBandwitdh) + " Hz", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK4:X " + (tCarrierFreq + (tBandwitdh * 4)) + " Hz", false);

					mFilterText.setText("111");
				} else if (tAction.equals("GSM900_spurious")) {
					// Init Signalanalyzer
					mMeasureView.mDeviceIeeeList.executeCommand(2, "DISP:WIND1:SEL", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "MMEM:LOAD:STAT 1,'D:\\USER\\CONFIG\\3M-SPURIOUS-EM-FAL.fsp'", false); // PSW-analysis
					mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:CELL:BAND EGSM", false);
					mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:TCH 62", false);
					mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:MS:TXLevel 5", false);
					mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:CELL:POWer -" + mCellPowerPlus + " dBm", false);
					long tCarrierFreq = 902400000;

					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK1:X 1000000001 HZ", false);

					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK2 ON", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK3 ON", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK4 ON", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK2:X " + (tCarrierFreq * 2) + " HZ", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK3:X " + (tCarrierFreq * 3) + " HZ", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK4:X " + (tCarrierFreq * 4) + " HZ", false);
					mFilterText.setText("113");
				} else if (tAction.equals("GSM900_power")) {
					// Init Signalanalyzer
					mMeasureView.mDeviceIeeeList.executeCommand(2, "DISP:WIND1:SEL", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "MMEM:LOAD:STAT 1,'D:\\USER\\CONFIG\\3M-POWER-850-900-FAL.fsp'", false); // PSW-analysis
					mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:CELL:BAND EGSM", false);
					mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:TCH 62", false);
					mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:MS:TXLevel 5", false);
					mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:CELL:POWer -" + mCellPowerPlus + " dBm", false);

					long tCarrierFreq = 902400000;
					long tBandwitdh = 6000000;

					mMeasureView.mDeviceIeeeList.executeCommand(2, "FREQ:CENT " + tCarrierFreq + " HZ", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "FREQ:SPAN 60MHz", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "SWE:TIME 10ms", false); // Sweep Time
					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK1:X " + tCarrierFreq + " HZ", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK2:X " + (tCarrierFreq - tBandwitdh) + " Hz", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK3:X " + (tCarrierFreq + tBandwitdh) + " Hz", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK4:X " + (tCarrierFreq + (tBandwitdh * 4)) + " Hz", false);

					mFilterText.setText("111");
				} else if (tAction.equals("GSM1800_spurious")) {
					// Init Signalanalyzer
					mMeasureView.mDeviceIeeeList.executeCommand(2, "DISP:WIND1:SEL", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "MMEM:LOAD:STAT 1,'D:\\USER\\CONFIG\\3M-SPURIOUS-EM-FAL.fsp'", false); // PSW-analysis
					// Set GMS Simulator
					mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:CELL:BAND DCS", false);
					mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:TCH 692", false);
					mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:MS:TXLevel 0", false);
					mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:CELL:POWer -" + mCellPowerPlus + " dBm", false);
					// The carrier frequency is used directly for marker 1 here, and its multiples
					// for markers 2 to 4.
					long tCarrierFreq = 1746200000;

					// Carrier Frequency
					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK1:X " + tCarrierFreq + " HZ", false);
					// Single Markers
					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK2 ON", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK3 ON", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK4 ON", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK2:X " + (tCarrierFreq * 2) + " HZ", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK3:X " + (tCarrierFreq * 3) + " HZ", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK4:X " + (tCarrierFreq * 4) + " HZ", false);
					
					mFilterText.setText("123");
				} else if (tAction.equals("GSM1800_power")) {
					// Init Signalanalyzer
					mMeasureView.mDeviceIeeeList.executeCommand(2, "DISP:WIND1:SEL", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "MMEM:LOAD:STAT 1,'D:\\USER\\CONFIG\\3M-POWER-SPURS-FAL-DCS.fsp'", false); // PSW-analysis
					mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:CELL:BAND DCS", false);
					mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:TCH 692", false);
					mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:MS:TXLevel 0", false);
					mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:CELL:POWer -" + mCellPowerPlus + " dBm", false);

					long tCarrierFreq = 1746200000;
					long tBandwitdh = 6000000;

					mMeasureView.mDeviceIeeeList.executeCommand(2, "FREQ:CENT " + tCarrierFreq + " HZ", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "FREQ:SPAN 60MHz", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "SWE:TIME 10ms", false); // Sweep Time
					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK1:X " + tCarrierFreq + " HZ", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK2:X " + (tCarrierFreq - tBandwitdh) + " Hz", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK3:X " + (tCarrierFreq + tBandwitdh) + " Hz", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK4:X " + (tCarrierFreq + (tBandwitdh * 4)) + " Hz", false);

					mFilterText.setText("113");
				} else if (tAction.equals("GSM1900_spurious")) {
					// Init Signalanalyzer
					mMeasureView.mDeviceIeeeList.executeCommand(2, "DISP:WIND1:SEL", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "MMEM:LOAD:STAT 1,'D:\\USER\\CONFIG\\3M-SPURIOUS-EM-FAL.fsp'", false); // PSW-analysis
					mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:CELL:BAND PCS", false);
					mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:TCH 661", false);
					mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:MS:TXLevel 0", false);

					// In this branch marker 1 is also placed at the carrier, and markers 2 to 4 at
					// its multiples: 3774800000, 5662200000 and 7549600000 Hz.
					long tCarrierFreq = 1887400000;
					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK1:X " + tCarrierFreq + " Hz", false);
					// Single Markers
					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK2 ON", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK3 ON", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK4 ON", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK2:X " + (tCarrierFreq * 2) + " HZ", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK3:X " + (tCarrierFreq * 3) + " HZ", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK4:X " + (tCarrierFreq * 4) + " HZ", false);

					mFilterText.setText("133");
				} else if (tAction.equals("GSM1900_power")) {
					// Init Signalanalyzer
					mMeasureView.mDeviceIeeeList.executeCommand(2, "DISP:WIND1:SEL", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "MMEM:LOAD:STAT 1,'D:\\USER\\CONFIG\\3M-POWER-SPURS-FAL-PCS.fsp'", false); // PSW-analysis
					mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:CELL:BAND PCS", false);
					mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:TCH 661", false);
					mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:MS:TXLevel 0", false);

					long tCarrierFreq = 1880000000;
					long tBandwitdh = 6000000;

					mMeasureView.mDeviceIeeeList.executeCommand(2, "FREQ:CENT " + tCarrierFreq + " HZ", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "FREQ:SPAN 60MHz", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "SWE:TIME 10ms", false); // Sweep Time
					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK1:X " + tCarrierFreq + " HZ", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK2:X " + (tCarrierFreq - tBandwitdh) + " Hz", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK3:X " + (tCarrierFreq + tBandwitdh) + " Hz", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK4:X " + (tCarrierFreq + (tBandwitdh * 4)) + " Hz", false);

					mFilterText.setText("113");
				} else if (tAction.equals("3G2100_spurious")) {
					// Init Signalanalyzer
					mMeasureView.mDeviceIeeeList.executeCommand(2, "DISP:WIND1:SEL", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "MMEM:LOAD:STAT 1,'D:\\USER\\CONFIG\\3M-SPURIOUS-EM-FAL.fsp'", false); // PSW-analysis
					mFilterText.setText("113");
				} else if (tAction.equals("3G2100_power")) {
					// Init Signalanalyzer
					mMeasureView.mDeviceIeeeList.executeCommand(2, "DISP:WIND1:SEL", false);
					mFilterText.setText("113");
				} else if (tAction.equals("ISM2400_spurious")) {
					// Init Signalanalyzer
					mMeasureView.mDeviceIeeeList.executeCommand(2, "DISP:WIND1:SEL", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "MMEM:LOAD:STAT 1,'D:\\USER\\CONFIG\\3M-SPURIOUS-EM-FAL.fsp'", false); // PSW-analysis
					// In both ISM branches the four markers are placed at fixed frequencies
					// instead of values derived from a carrier variable.
					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK1:X 2450000000 Hz", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK2:X 2400000000 HZ", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK3:X 2426200000 HZ", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK4:X 2480000000 HZ", false);
					mFilterText.setText("113");
				} else if (tAction.equals("ISM2400_power")) {
					// Init Signalanalyzer
					mMeasureView.mDeviceIeeeList.executeCommand(2, "DISP:WIND1:SEL", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "MMEM:LOAD:STAT 1,'D:\\USER\\CONFIG\\3M-POWER-SPURS-FAL-2-4GHZ.fsp'", false); // PSW-analysis
					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK1:X 2450000000 Hz", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK2:X 2400000000 HZ", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK3:X 2426200000 HZ", false);
					mMeasureView.mDeviceIeeeList.executeCommand(2, "CALC1:MARK4:X 2480000000 HZ", false);
					mFilterText.setText("113");
				} else if (tAction.equals("call_init")) {
					// Starts a call on device 1, and call_abort ends it. The call state itself
					// only changes when the handler reports it through updateGuiData.
					mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:ORIGinate", false);
				} else if (tAction.equals("call_abort")) {
					mMeasureView.mDeviceIeeeList.executeCommand(1, "CALL:END", false);
				} else if (tAction.endsWith(".profile")) {
					// Any action text ending in ".profile" is run as a command file from the
					// profile folder, joined with "/" onto the folder's absolute path.
					mMeasureView.mDeviceIeeeList.executeCommandFile(mProfilePathFile.getAbsolutePath() + "/" + tAction);
				}

				// Runs after every event, including spinner events and unmatched ones, so the
				// widgets always show the latest fields afterwards.
				redraw();
			}
		};

		// ----------------------------
		// -- top control panel ------
		// ----------------------------
		GridLayout tLayout = new GridLayout();
		// The top bar uses a 20-column grid holding the Init, TurnDesk and DATA groups. Each group
		// uses its own inner grid.
		tLayout.numColumns = 20;
		mButtonTop.setLayout(tLayout);

		mButtonTop.setBackground(FColors.DARK_GRAY);

		Group tGroup = new Group(mButtonTop, SWT.NONE);
		tGroup.setBackground(mButtonTop.getBackground());
		tGroup.setText("Init");
		GridLayout tGroupLayout = new GridLayout();
		tGroupLayout.numColumns = 10;
		tGroup.setLayout(tGroupLayout);

		Button tButton = new Button(tGroup, SWT.PUSH);
		tButton.setText("InitAll");
		tButton.addListener(SWT.Selection, mListener);
		tButton = new Button(tGroup, SWT.PUSH);
		tButton.setText("InitIEEE");
		tButton.addListener(SWT.Selection, mListener);
		tButton = new Button(tGroup, SWT.PUSH);
		tButton.setText("InitDesk");
		tButton.addListener(SWT.Selection, mListener);

		// TurnDesk
		tGroup = new Group(mButtonTop, SWT.NONE);
		tGroup.setBackground(mButtonTop.getBackground());
		tGroup.setText("TurnDesk");
		tGroupLayout = new GridLayout();
		tGroupLayout.numColumns = 10;
		tGroup.setLayout(tGroupLayout);

		tButton = new Button(tGroup, SWT.PUSH);
		tButton.setText("|<<");
		tButton.addListener(SWT.Selection, mListener);
		tButton = new Button(tGroup, SWT.PUSH);
		tButton.setText("<");
		tButton.addListener(SWT.Selection, mListener);
		// The position spinner spans 0 to 360 degrees. Its selection events send the desk to the
		// chosen angle, and redraw overwrites its value with the reported angle.
		mSpinner = new Spinner(tGroup, SWT.BORDER);
		mSpinner.setToolTipText("position");
		mSpinner.setMinimum(0);
		mSpinner.setMaximum(360);
		mSpinner.setSelection(mDeskCurrGrad);
		mSpinner.setIncrement(1);
		mSpinner.setPageIncrement(5);
		mSpinner.addListener(SWT.Selection, mListener);
		tButton = new Button(tGroup, SWT.PUSH);
		tButton.setText(">");
		tButton.addListener(SWT.Selection, mListener);
		tButton = new Button(tGroup, SWT.PUSH);
		tButton.setText(">>|");
		tButton.addListener(SWT.Selection, mListener);

		// The step spinner allows 1 to 45 degrees and the time spinner 1 to 30 seconds. Both start
		// from the handler's current values.
		Spinner tSpinner = new Spinner(tGroup, SWT.BORDER);
		tSpinner.setToolTipText("move per stepp in grad");
		tSpinner.setMinimum(1);
		tSpinner.setMaximum(45);
		tSpinner.setSelection(mCmdHandler.mMeasureStepp);
		tSpinner.setIncrement(1);
		tSpinner.setPageIncrement(5);
		tSpinner.pack();
		tSpinner.addListener(SWT.Selection, mListener);
		Text tText = new Text(tGroup, SWT.PUSH);
		tText.setBackground(mButtonTop.getBackground());
		tText.setForeground(FColors.GRAY);
		tText.setText("Grad");

		tSpinner = new Spinner(tGroup, SWT.BORDER);
		tSpinner.setToolTipText("time per measure");
		tSpinner.setMinimum(1);
		tSpinner.setMaximum(30);
		tSpinner.setSelection(mCmdHandler.mMeasureTTM);
		tSpinner.setIncrement(1);
		tSpinner.setPageIncrement(5);
		tSpinner.pack();
		tSpinner.addListener(SWT.Selection, mListener);
		tText = new Text(tGroup, SWT.PUSH);
		tText.setBackground(mButtonTop.getBackground());
		tText.setForeground(FColors.GRAY);
		tText.setText("sec");

		// Data Group
		tGroup = new Group(mButtonTop, SWT.NONE);
		tGroup.setBackground(mButtonTop.getBackground());
		tGroup.setText("DATA");
		tGroupLayout = new GridLayout();
		tGroupLayout.numColumns = 6;
		tGroup.setLayout(tGroupLayout);

		// Starts checked. Its state is only read when a hardcopy name is built, where checked
		// gives the "_v" suffix.
		mPolarisationButton = new Button(tGroup, SWT.CHECK);
		mPolarisationButton.setBackground(mButtonTop.getBackground());
		mPolarisationButton.setForeground(FColors.GRAY);
		mPolarisationButton.setText("v/h");
		mPolarisationButton.setSelection(true);
		mPolarisationButton.addListener(SWT.Selection, mListener);
		mProjectNameText = new Text(tGroup, SWT.SINGLE | SWT.BORDER);
		mProjectNameText.setText(mProjectName);
		mTestNameText = new Text(tGroup, SWT.SINGLE | SWT.BORDER);
		mTestNameText.setText(mTestName);

		tButton = new Button(tGroup, SWT.PUSH);
		tButton.setText("SetName");
		tButton.addListener(SWT.Selection, mListener);

		// The top bar is packed before initPolar runs. initPolar places the chart and table at y =
		// 70, below the top bar.
		mButtonTop.pack();

		// ----------------------------
		initPolar();
		// ----------------------------
		// -- bottom control panel ------
		// ----------------------------
		GridLayout tBottomLayout = new GridLayout();
		tBottomLayout.numColumns = 4;
		mButtonBottom.setLayout(tBottomLayout);

		mButtonBottom.setBackground(FColors.DARK_GRAY);

		// Mode
		tGroup = new Group(mButtonBottom, SWT.NONE);
		tGroup.setBackground(mButtonBottom.getBackground());
		tGroup.setText("Mode");
		tGroupLayout = new GridLayout();
		tGroupLayout.numColumns = 2;
		tGroup.setLayout(tGroupLayout);

		// The mode items match the listener's setup branch names exactly. Picking one reconfigures
		// the instruments and also sets the text that names a hardcopy file.
		mModeCombo = new Combo(tGroup, SWT.READ_ONLY);
		mModeCombo.setItems("FREE_spurious", "GSM850_spurious", "GSM900_spurious", "GSM1800_spurious", "GSM1900_spurious", "3G2100_spurious", "ISM2400_spurious",
				"FREE_power", "GSM850_power", "GSM900_power", "GSM1800_power", "GSM1900_power", "3G2100_power", "ISM2400_power");
		mModeCombo.setSize(200, 200);
		mModeCombo.addListener(SWT.Selection, mListener);
		mModeCombo.select(0);
		// Its selected text is read when "start" is pressed, to choose between a normal and a
		// max-hold measurement.
		mDetailCombo = new Combo(tGroup, SWT.READ_ONLY);
		mDetailCombo.setItems("detail", "max_hold");
		mDetailCombo.setSize(200, 200);
		mDetailCombo.addListener(SWT.Selection, mListener);
		mDetailCombo.select(0);

		// View:
		tGroup = new Group(mButtonBottom, SWT.NONE);
		tGroup.setBackground(mButtonBottom.getBackground());
		tGroup.setText("Zoom");
		tGroupLayout = new GridLayout();
		tGroupLayout.numColumns = 1;
		tGroup.setLayout(tGroupLayout);

		mViewCombo = new Combo(tGroup, SWT.READ_ONLY);
		mViewCombo.setItems("overview", "carrier", "1.harmonic", "2.harmonic", "2.harmonic", "3.harmonic");
		mViewCombo.setSize(200, 200);
		mViewCombo.addListener(SWT.Selection, mListener);
		mViewCombo.select(0);

		// Setup
		tGroup = new Group(mButtonBottom, SWT.NONE);
		tGroup.setBackground(mButtonBottom.getBackground());
		tGroup.setText("Setup");
		tGroupLayout = new GridLayout();
		tGroupLayout.numColumns = 1;
		tGroup.setLayout(tGroupLayout);

		Combo tCombo = new Combo(tGroup, SWT.READ_ONLY);
		tCombo.setItems("default");
		tCombo.setSize(200, 200);
		tCombo.addListener(SWT.Selection, mListener);

		// Filter
		tGroup = new Group(mButtonBottom, SWT.NONE);
		tGroup.setBackground(mButtonBottom.getBackground());
		tGroup.setText("Amp/Filter");
		tGroupLayout = new GridLayout();
		tGroupLayout.numColumns = 1;
		tGroup.setLayout(tGroupLayout);
		mFilterText = new Text(tGroup, SWT.PUSH);
		mFilterText.setBackground(tGroup.getBackground());
		mFilterText.setForeground(FColors.RED);
		mFilterText.setFont(sFilterFont);
		mFilterText.setText("113");

		// Measure
		tGroup = new Group(mButtonBottom, SWT.NONE);
		tGroup.setBackground(mButtonBottom.getBackground());
		tGroup.setText("Measure");
		tGroupLayout = new GridLayout();
		tGroupLayout.numColumns = 6;
		tGroup.setLayout(tGroupLayout);

		tButton = new Button(tGroup, SWT.PUSH);
		tButton.setText("start");
		tButton.addListener(SWT.Selection, mListener);
		tButton = new Button(tGroup, SWT.PUSH);
		tButton.setText("stop");
		tButton.addListener(SWT.Selection, mListener);
		tButton = new Button(tGroup, SWT.PUSH);
		tButton.setText("resume");
		tButton.addListener(SWT.Selection, mListener);
		tButton = new Button(tGroup, SWT.PUSH);
		tButton.setText("reset");
		tButton.addListener(SWT.Selection, mListener);
		tButton = new Button(tGroup, SWT.PUSH);
		tButton.setText("hardcopy");
		tButton.addListener(SWT.Selection, mListener);
		tButton = new Button(tGroup, SWT.PUSH);
		tButton.setText("save");
		tButton.addListener(SWT.Selection, mListener);

		// Call
		tGroup = new Group(mButtonBottom, SWT.NONE);
		tGroup.setBackground(mButtonBottom.getBackground());
		tGroup.setText("Call");
		tGroupLayout = new GridLayout();
		tGroupLayout.numColumns = 6;
		tGroup.setLayout(tGroupLayout);

		tButton = new Button(tGroup, SWT.PUSH);
		tButton.setText("call_init");
		tButton.addListener(SWT.Selection, mListener);
		tButton = new Button(tGroup, SWT.PUSH);
		tButton.setText("call_abort");
		tButton.addListener(SWT.Selection, mListener);

		Group ttGroup = new Group(tGroup, SWT.NONE);
		ttGroup.setBackground(mButtonBottom.getBackground());
		ttGroup.setText("Keep Call");
		GridLayout ttGroupLayout = new GridLayout();
		ttGroupLayout.numColumns = 1;
		ttGroup.setLayout(ttGroupLayout);

		// Starts checked with the label "CHECK". redraw later switches the label between "CONN"
		// and "IDLE" according to the reported call state.
		mCallStatButton = new Button(ttGroup, SWT.CHECK);
		mCallStatButton.setText("CHECK");
		mCallStatButton.setSelection(true);
		mCallStatButton.addListener(SWT.Selection, mListener);

		tText = new Text(tGroup, SWT.PUSH);
		tText.setBackground(tGroup.getBackground());
		tText.setForeground(FColors.GRAY);
		tText.setText("cellpower dBm -");

		// Starts at mCellPowerPlus and limits it to 10 through 100, so the cell power sent ranges
		// from -10 to -100 dBm.
		tSpinner = new Spinner(tGroup, SWT.BORDER);
		tSpinner.setToolTipText("CellPower");
		tSpinner.setMinimum(10);
		tSpinner.setMaximum(100);
		tSpinner.setSelection(mCellPowerPlus);
		tSpinner.setIncrement(1);
		tSpinner.setPageIncrement(5);
		tSpinner.pack();
		tSpinner.addListener(SWT.Selection, mListener);

		mButtonBottom.pack();
	}

	protected void initHandler() {
		// Passes this panel to the handler and registers the handler's link as a downlink on the
		// measure view's control.
		mCmdHandler = new FMeasureCmdHandler(this);
		mMeasureView.getControl().addDownlink(mCmdHandler.getFlink());
	}

	@Override
	protected void initGUI() {
		// The panel is sized 2 pixels narrower and 30 pixels shorter than its parent. It creates
		// both control canvases that initButtons fills later.
		setSize(mParentComposite.getSize().x - 2, mParentComposite.getSize().y - 30);
		setBackground(FColors.DARK_GRAY);

		mButtonTop = new Canvas(this, SWT.NONE);
		mButtonBottom = new Canvas(this, SWT.NONE);
		// The bottom bar is fixed at y = 700 with a height of 140, no matter how tall the panel
		// is. The top bar gets no bounds here.
		int tBotHeight = 140;
		int tBotPos = 700;
		mButtonBottom.setBounds(1, tBotPos, this.getSize().x - 2, tBotHeight);
		redraw();
	}

	@Override
	protected void checkSize() {
		// Redraws after the base class has adjusted the size, so the widgets show current values
		// again.
		super.checkSize();
		redraw();
	}

	private void initPolar() {
		// Left
		int tSize = 490;
		// A 490 by 490 area at (1, 70) holds the chart. The chart is built from mDataSet, which
		// may still be null at this point.
		mChartleft = new Composite(this, SWT.NONE);
		mChartleft.setBounds(1, 70, tSize, tSize);
		mChartleft.setBackground(FColors.DARK_GRAY);
		{
			// Chart part...
			JFreeChart chart = createPolarChart(mDataSet);
			// Kept in mChartPanel, so redraw can swap in a newly built chart later. The panel is 2
			// pixels smaller than its holder: 488 by 488.
			ChartComposite frame = mChartPanel = new ChartComposite(mChartleft, SWT.NONE, chart, true);
			frame.setDisplayToolTips(true);
			frame.pack();
			frame.setSize(mChartleft.getSize().x - 2, mChartleft.getSize().y - 2);

		}

		// Table Z1
		mTable = new Table(this, SWT.BORDER | SWT.H_SCROLL);
		// The table starts at half the panel width plus 1. For a width of 1200, that is (1198 / 2)
		// + 1 = 600.
		mTable.setBounds(Math.abs((this.getSize().x - 2) / 2) + 1, 70, tSize, tSize);
		mTable.setHeaderVisible(true);
		mTable.setLinesVisible(true);
		// The table uses the shared listener. A table is not among the widget types the listener
		// checks, so selecting a row only triggers a redraw.
		mTable.addListener(SWT.Selection, mListener);
		TableColumn tColumn = new TableColumn(mTable, SWT.NONE);
		tColumn.setText("pos");
		tColumn.setWidth(40);
		tColumn = new TableColumn(mTable, SWT.NONE);
		tColumn.setText("marker1");
		tColumn.setWidth(80);
		tColumn = new TableColumn(mTable, SWT.NONE);
		tColumn.setText("marker2");
		tColumn.setWidth(80);
		tColumn = new TableColumn(mTable, SWT.NONE);
		tColumn.setText("marker3");
		tColumn.setWidth(80);
		tColumn = new TableColumn(mTable, SWT.NONE);
		tColumn.setText("marker4");
		tColumn.setWidth(80);
		
		redraw();
	}

	// ==========================================================================
	// DATA
	// ==========================================================================

	/**
	 * Update values from CmdHandler
	 */
	public void updateGuiData(final int pDeskGrad, final boolean pCallState, final XYSeriesCollection pDataSet) {
		System.out.println("updateGuiData");
		// This can be called from a thread other than the UI thread. It returns early once the
		// panel is disposed, and a null data set leaves the previous data in place.
		if (isDisposed()) { return; }
		mCallState = pCallState;
		mDeskCurrGrad = pDeskGrad;
		if (pDataSet != null) {
			mDataSet = pDataSet;
		}
		((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable() {
			// syncExec blocks the calling thread until redraw has run on the UI thread, so the
			// updated fields are shown before this method returns.
			public void run() {
				redraw();
			}
		});
	}

	@Override
	public void redraw() {
		// These null checks matter because initGUI calls redraw before initButtons has created the
		// spinner and the call button.
		if (mSpinner != null) {
			mSpinner.setSelection(mDeskCurrGrad);
			mSpinner.redraw();
		}
		if (mCallStatButton != null) {
			if (mCallState) {
				mCallStatButton.setText("CONN");
				mCallStatButton.setBackground(FColors.GREEN);
			} else {
				mCallStatButton.setText("IDLE");
				mCallStatButton.setBackground(FColors.RED);
			}
		}
		// The table is refreshed before the chart is rebuilt, because updateTable sets the min and
		// max values that createPolarChart uses for the axis range.
		if (mDataSet != null) {
			updateTable();
			mChartPanel.setChart(createPolarChart(mDataSet));
		}
		super.redraw();
	}

	private void updateTable() {
		try {
		// Clears all rows and restores the five column titles. It then adds one row per point of
		// series 0, reading series 1 to 3 at the same index, so those series need at least as many
		// points as series 0.
		mTable.clearAll();
		mTable.setItemCount(0);
		mTable.getColumn(0).setText("pos");
		mTable.getColumn(1).setText("marker1");
		mTable.getColumn(2).setText("marker2");
		mTable.getColumn(3).setText("marker3");
		mTable.getColumn(4).setText("marker4");

		TableItem item;
		// The min and max start from the first Y value of series 0. An empty series makes this
		// throw, and the catch below only prints the stack trace.
		mYmin = mDataSet.getSeries(0).getY(0).doubleValue();
		mYmax = mDataSet.getSeries(0).getY(0).doubleValue();
		int tCount = mDataSet.getSeries(0).getItemCount();
			double tValue;
		// Each row holds the X value of series 0 and the Y values of series 0 to 3. Each Y value
		// also widens the range. For example, values -70, -40, -55 and -90 leave mYmin at -90 and
		// mYmax at -40.
		for (int i = 0; i < tCount; i++) {
			item = new TableItem(mTable, SWT.NONE);
			
			item.setText(0, "" + mDataSet.getSeries(0).getX(i));
			item.setText(1, "" + mDataSet.getSeries(0).getY(i));
				tValue = mDataSet.getSeries(0).getY(i).doubleValue();
				mYmin = tValue > mYmin ? mYmin : tValue;
				mYmax = tValue < mYmax ? mYmax : tValue;
				
				item.setText(2, "" + mDataSet.getSeries(1).getY(i));
				tValue = mDataSet.getSeries(1).getY(i).doubleValue();
				mYmin = tValue > mYmin ? mYmin : tValue;
				mYmax = tValue < mYmax ? mYmax : tValue;
				
				item.setText(3, "" + mDataSet.getSeries(2).getY(i));
				tValue = mDataSet.getSeries(2).getY(i).doubleValue();
				mYmin = tValue > mYmin ? mYmin : tValue;
				mYmax = tValue < mYmax ? mYmax : tValue;
				
				item.setText(4, "" + mDataSet.getSeries(3).getY(i));
				tValue = mDataSet.getSeries(3).getY(i).doubleValue();
				mYmin = tValue > mYmin ? mYmin : tValue;
				mYmax = tValue < mYmax ? mYmax : tValue;
		}
			// Selects the index just past the last row, then shows the selection so the view moves
			// toward the newest rows.
			mTable.select(mTable.getItemCount());
			mTable.showSelection();
			// The row count uses the table width, in integer division, divided by the row height.
			// With a width of 490, a row height of 20 and 50 rows, that gives 24 rows and a top
			// index of 50 - 24 + 5 = 31. The top index is only set when it is positive.
			int tTableLen = Math.round(mTable.getSize().x / mTable.getItemHeight());
			int tPos = (mTable.getItemCount() - tTableLen) + 5;
			if (tPos > 0) {
				mTable.setTopIndex(tPos);
			}
		} catch (Exception tEx) {
			// Any failure while filling the table is printed here and not rethrown, so the table
			// may end up partly filled.
			tEx.printStackTrace();
		}
	}

	private JFreeChart createPolarChart(final XYDataset pPataset) {
		// This builds a new chart on every call, titled "Turn Desk Result", with legend and
		// tooltips on. It reads the current mYmin and mYmax.
		final JFreeChart tChart = ChartFactory.createPolarChart("Turn Desk Result", pPataset, true, true, false);
		// The radial axis is padded by one tenth of the data range on each side. For a min of -80
		// and a max of -20, the padding is 6 and the axis runs from -86 to round(-14) + 1 = -13.
		double tRange = Math.abs(mYmax - mYmin) / 10;
		PolarPlot plot = (PolarPlot) tChart.getPlot();
		// When no data has been read yet, both values are 0.0, which gives an axis from 0 to 1.
		plot.getAxis().setRange(Math.round(mYmin - tRange), Math.round(mYmax + tRange) + 1);
		tChart.setNotify(false); // the series grow on the measuring thread; redraw() sets a new chart on the UI thread
		return tChart;
	}

	public void save() {
		// Asks for a target .pdf file with "measure.pdf" as the default name and returns if the
		// dialog is cancelled.
		FileDialog tFileDialog = new FileDialog(this.getShell(), SWT.SAVE);
		tFileDialog.setFilterExtensions(new String[] { "*.pdf" });
		tFileDialog.setFileName("measure.pdf");
		// dialog cancelled
		if (tFileDialog.open() == null) { return; }
		// The full path is the dialog's folder joined to the chosen file name with "/".
		String tFileName = tFileDialog.getFilterPath() + "/" + tFileDialog.getFileName();

		Document document = new Document();
		document.addTitle("Polar chart");
		document.addAuthor("Acme Lab team");
		document.addSubject("Workbench measure printout");
		document.addKeywords("Acme,RF,measurement");
		document.addCreator("Acme Workbench");

		try {
			// Uses the iText library. The writer must be attached before open, and direct content
			// is only available after the document is open.
			PdfWriter tPdfWriter = PdfWriter.getInstance(document, new FileOutputStream(tFileName));
			document.open();
			PdfContentByte cb = tPdfWriter.getDirectContent();
			com.lowagie.text.Font tFont = FontFactory.getFont(FontFactory.HELVETICA, 6, com.lowagie.text.Font.NORMAL, java.awt.Color.BLACK);
			// Paint Chart
			PdfTemplate tp = cb.createTemplate(500, 500);
			// The chart is drawn into a 400 by 400 area inside a 500 by 500 template, and that
			// template is placed at (30, 300) on the first page.
			Graphics2D tGC = tp.createGraphics(500, 500);
			// The chart is rebuilt from mDataSet and the last computed min and max, so the PDF
			// axis matches the one shown on screen.
			JFreeChart tChart = createPolarChart(mDataSet);
			tChart.draw(tGC, new Rectangle(400, 400));
			tGC.dispose();
			cb.addTemplate(tp, 30, 300);

			// new page with the result table
			document.newPage();
			document.add(Chunk.NEWLINE);
			// The table has 5 columns. A title cell spans all five, a header row gives "pos" and
			// each series' description, and then there is one row per point of series 0.
			PdfPTable table = new PdfPTable(5);
			PdfPCell cell;
			cell = new PdfPCell(new Phrase("Measure Results", tFont));
			cell.setColspan(5);
			table.addCell(cell);

			// add column headings
			table.addCell(new Phrase("pos", tFont));
			table.addCell(new Phrase(mDataSet.getSeries(0).getDescription(), tFont));
			table.addCell(new Phrase(mDataSet.getSeries(1).getDescription(), tFont));
			table.addCell(new Phrase(mDataSet.getSeries(2).getDescription(), tFont));
			table.addCell(new Phrase(mDataSet.getSeries(3).getDescription(), tFont));
			// add table data
			int tCount = mDataSet.getSeries(0).getItemCount();
			// Each row has the same layout as the on-screen table: the X value of series 0, then
			// the Y values of series 0 to 3 at the same index.
			for (int i = 0; i < tCount; i++) {
				table.addCell(new Phrase("" + mDataSet.getSeries(0).getX(i), tFont));
				table.addCell(new Phrase("" + mDataSet.getSeries(0).getY(i), tFont));
				table.addCell(new Phrase("" + mDataSet.getSeries(1).getY(i), tFont));
				table.addCell(new Phrase("" + mDataSet.getSeries(2).getY(i), tFont));
				table.addCell(new Phrase("" + mDataSet.getSeries(3).getY(i), tFont));
			}

			document.add(table);
		} catch (Exception e) {
			// Errors, such as an unwritable file or a null data set, only print their message. The
			// document is still closed afterwards.
			System.err.println(e.getMessage());
		}
		// close the document
		document.close();
	}
}
