/*
 * Controls a temperature chamber through two links, one carrying setpoint frames and data requests
 * and one carrying periodic status log lines, and charts the replies. A table of profile rows
 * (setpoint, gradient, seconds per step), filled by the loadTable builders, drives a cycle:
 * startCycle loads row 0, and the worker thread in run advances mPos each time mTimeNext passes,
 * updating each row's status text and progress bar. When the last row finishes, run stops the
 * cycle and saves the chart as a PNG. Replies reach readDownlink, which feeds the three chart
 * series through addData. The worker thread and the UI thread share the flags, mPos, the timers
 * and mTempSoll, and every table or widget access from the worker goes through syncExec or
 * asyncExec.
 */
package de.jallefen.plugins.measure.device;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.com.FLink;
import de.jallefen.com.FParserSeparator;
import de.jallefen.plugins.gsensor.FYIntervalSeries;
import de.jallefen.plugins.gsensor.FYIntervalSeriesCollection;
import de.jallefen.plugins.measure.FMeasureView;
import de.jallefen.project.workbench.util.FColors;
import de.jallefen.util.FFileUtils;
import de.jallefen.util.FUtil;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.DeviationRenderer;
import org.jfree.chart.swt.ChartComposite;

/**
 * Runnable whose run loop the constructor starts on its own thread; that loop ends once this
 * widget is disposed.
 */
public class FMeasureDevice_VT4004 extends FMeasureDevice implements Runnable {
	
	Color mColorRed = getDisplay().getSystemColor(SWT.COLOR_RED);
	Color mColorBlack = getDisplay().getSystemColor(SWT.COLOR_BLACK);
	Color mColorGreen = getDisplay().getSystemColor(SWT.COLOR_GREEN);
	Color mColorBlue = getDisplay().getSystemColor(SWT.COLOR_BLUE);

	/**
	 * Command link: outgoing frames end in "\r" and incoming text is split on "\r" into
	 * readDownlink.
	 */
	FLink mVT4004UpLink;
	/**
	 * Log link written by logUplink with CRLF-terminated status lines.
	 */
	FLink mVT4004LogupLink;
	
	private Table mTable;
	/**
	 * Number of rows built since the last load; addTableRow writes it into column 0 and
	 * post-increments it, and run compares mPos against it to detect the end of the profile.
	 */
	private int mRowCount = 0;
	Text mTextTempIST;
	Text mTextTempIST_DUT;
	Spinner mSpinnerTempSOLL;
	Button mButtonVt4004StartStop;
	Button mButtonVt4004StartCycle;
	Combo mComboProfile;
	/**
	 * One bar per table row, at the same index as its row; every loadTable builder clears it
	 * before adding rows, so get(mPos) and getItem(mPos) stay aligned.
	 */
	Vector<ProgressBar> mProgressBar = new Vector<ProgressBar>();

	/**
	 * True while the chamber is commanded to run; it selects the run field in sendCMDVT404 and
	 * gates the data polling in run.
	 */
	boolean mVT4004StartStop = false;
	/**
	 * True while run is stepping through the profile table.
	 */
	boolean mVT4004StartCycle = false;
	/**
	 * Setpoint sent in every command frame; the spinner, startCycle and run all write it, and
	 * redraw mirrors it back into the spinner.
	 */
	double mTempSoll = 20.0;
	double mTempIST = 20.0;
	double mTempIST_DUT = 20.0;
	double mTempGradient = 5.0;
	long mTimeStart = System.currentTimeMillis();
	/**
	 * Wall-clock ms at which the current row ends; run advances the row once the current time
	 * passes it.
	 */
	long mTimeNext = System.currentTimeMillis();
	long mTimeStartStep = System.currentTimeMillis();
	/**
	 * Duration of the current row in ms, i.e. mTimeScale times the TIME column, e.g. 900 s gives
	 * 900000 ms.
	 */
	long mTimeStep = 1;
	/**
	 * Ms per unit of the TIME column, so that column is read as seconds.
	 */
	long mTimeScale = 1000;
	/**
	 * Index of the active row, shared by mTable and mProgressBar.
	 */
	int mPos = 0;

	/**
	 * Series 0 is the setpoint, 1 ambient, 2 DUT; initChart, addData, clearall and the renderer
	 * paints all rely on this order.
	 */
	FYIntervalSeriesCollection mDataset;
	final NumberAxis mRangeAxis = new NumberAxis(" °C");
	final DateAxis mDomainAxis = new DateAxis("Time");
	private JFreeChart mChart;
	private XYPlot mXYPlot;
	private DeviationRenderer mRenderer;

	Random mRandomGenerator = new Random();
	/**
	 * Pads to three integer digits with one decimal, e.g. 21.37 becomes "021.4".
	 */
	DecimalFormat mTextFormatter = new DecimalFormat("000.0");
	/**
	 * Pads to two integer digits, e.g. 7.5 becomes "07.5"; 100 still prints as "100.0".
	 */
	DecimalFormat mTextFormatterPercent = new DecimalFormat("00.0");

	Thread mThread;
	
	/**
	 * The setup steps run in dependency order: initButtons creates mListener before initTable
	 * attaches it to the table, and the table is filled before the chart. mButtonTop, mButtonMain
	 * and mButtonBottom must already exist when these calls run.
	 */
	public FMeasureDevice_VT4004( FMeasureView pMeasureView, Composite pParentComposite ) {
		super( pMeasureView, pParentComposite );

		initHandler();
		initButtons();
		initTable();
		updateTable();
		// Default profile is the 15-minute industrial ramp, matching combo entry 0 selected in
		// initButtons: 11 rows of 900 s.
		loadTableShort( false, 5, 900, 1 ); 
		updateTable();
		initChart();

		redraw();
		
		// The thread starts last, so run only ever sees initialized links, table and dataset.
		mThread = new Thread( this );
		mThread.start();
	}
	
	/**
	 * Builds three series, draws them with a DeviationRenderer that shows lines without shapes,
	 * and embeds the chart in mButtonBottom. Every point is later added with y, low and high
	 * equal, so the deviation band collapses onto the line.
	 */
	public void initChart() {
		mDataset = new FYIntervalSeriesCollection();
		mDataset.addSeries( new FYIntervalSeries( "TEMP SET" ));
		mDataset.addSeries( new FYIntervalSeries( "Temp AMBIENT" ));
		mDataset.addSeries( new FYIntervalSeries( "Temp DUT" ));
		
		mRenderer = new DeviationRenderer( true, false );
		mRenderer.setSeriesPaint( 0, java.awt.Color.RED );
		mRenderer.setSeriesPaint( 1, java.awt.Color.BLUE );
		mRenderer.setSeriesPaint( 2, java.awt.Color.BLACK );
		
		mXYPlot = new XYPlot( mDataset, mDomainAxis, mRangeAxis, mRenderer );
		mChart = new JFreeChart( "Temperature Chamber", mXYPlot );

		mChart.setBorderPaint( java.awt.Color.BLACK );
		mChart.setBorderVisible( true );
		mChart.setBackgroundPaint( java.awt.Color.WHITE );
		mChart.setAntiAlias( true );
		
		// The chart composite is sized to mButtonBottom minus a small margin, so mButtonBottom
		// must already have its bounds.
		final ChartComposite frame = new ChartComposite( mButtonBottom, SWT.NONE, mChart, true );

		frame.setHorizontalAxisTrace(true);
		frame.setVerticalAxisTrace(true);
		frame.setDisplayToolTips(true);
		
		frame.pack();
		frame.setSize( mButtonBottom.getSize().x - 12, mButtonBottom.getSize().y - 8 );		
		mButtonBottom.redraw();
	}
	
	/**
	 * Appends one sample to each series with the same timestamp, then fires the change and redraws
	 * on the UI thread. syncExec blocks the caller, which is the link's reader path through
	 * readDownlink, until the repaint is queued and run.
	 */
	public void addData( long pTime, double pTempSOLL, double pTempIST, double pTempDUT ) {
		mDataset.getSeries( 0 ).add( pTime, pTempSOLL, pTempSOLL, pTempSOLL );
		mDataset.getSeries( 1 ).add( pTime, pTempIST, pTempIST, pTempIST );
		mDataset.getSeries( 2 ).add( pTime, pTempDUT, pTempDUT, pTempDUT );

		getDisplay().syncExec( new Runnable() {
			public void run() {
				mDataset.fireDatasetChanged();
				redraw();
			}
		});
	}
	
	/**
	 * Stops the chamber and the cycle, empties all three series, resets the cycle clock and row
	 * index, and rebuilds the table from the profile currently shown in the combo. The combo is
	 * read inside syncExec because it is a widget.
	 */
	public void clearall() {
		mVT4004StartStop = false;
		mVT4004StartCycle = false;
		sendCMDstop();
		mDataset.getSeries( 0 ).clear();
		mDataset.getSeries( 1 ).clear();
		mDataset.getSeries( 2 ).clear();
		getDisplay().syncExec( new Runnable() {
			public void run() {
				mDataset.fireDatasetChanged();
			}
		});
		mTimeStart = System.currentTimeMillis();		
		mTimeNext = mTimeStart;		
		mPos = 0;
		
		getDisplay().syncExec( new Runnable() {
			public void run() {
				loadTable( mComboProfile.getText() );
			}
		});
	}

	/**
	 * Saves the chart as a 1024x512 PNG in the working directory, named with the current millis
	 * and with spaces replaced by underscores. asyncExec lets callers that are already inside a UI
	 * runnable return without waiting; failures are only printed.
	 */
	public void savePNG() {
		
		getDisplay().asyncExec( new Runnable() {
			@Override
			public void run() {
				try {				
					String tPNGfilename = "./TempChart_"+System.currentTimeMillis()+".png";
					File tPNGfile = FFileUtils.createFile( FUtil.replace( tPNGfilename, " ", "_" ));
					ChartUtils.saveChartAsPNG( tPNGfile, mChart, 1024, 512 );				
				} catch( Exception ex ) {
					ex.printStackTrace();
				}
			}
		});
	}

	/**
	 * The chamber is stopped first, then row 0's duration and setpoint are loaded, then the start
	 * frame is sent. The cycle flag is set last, so the worker only sees an active cycle once row
	 * 0's timing is in place. An empty table makes getItem(0) fail inside syncExec.
	 */
	public void startCycle() {
		sendCMDstop();
		mTimeStart = System.currentTimeMillis();		
		mTimeNext = mTimeStart;		
		mPos = 0;
		
		getDisplay().syncExec( new Runnable() {
			public void run() {

				// Example: TIME 900 gives mTimeStep 900000, so row 0 ends at now + 900001 ms.
				mTimeStep = mTimeScale * Long.parseLong( mTable.getItem( mPos ).getText( 3 ));
				mTimeNext = System.currentTimeMillis() + mTimeStep + 1;
				mTimeStartStep = System.currentTimeMillis();
				mTable.getItem( mPos ).setText( 4, "done "+100+",0%" );
				mTempSoll = Double.parseDouble( mTable.getItem( mPos ).getText( 1 ));
				mTempGradient = Double.parseDouble( mTable.getItem( mPos ).getText( 2 ));
				sendCMDVT404();
			}
		});
		
		sendCMDstart();
		mVT4004StartCycle = true;
	}

	/**
	 * Clears the cycle flag before sending, so the worker stops stepping and the frame carries the
	 * stopped run bits.
	 */
	public void stopCycle() {
		mVT4004StartCycle = false;		
		sendCMDstop();
	}
	
	/**
	 * Each pass sleeps 2 s twice, roughly 4 s in all. In the first half it polls for data while
	 * the chamber runs; in the second half it steps or refreshes the cycle. The loop ends only
	 * when the widget is disposed.
	 */
	@Override
	public void run() {
		int tLoopcount = 0;
		while( !isDisposed() ) {
			try {
				tLoopcount++;
				mThread.sleep( 2000 );
				if( mVT4004StartStop ) {
					sendCMDrequestData();
					getDisplay().syncExec( new Runnable() {
						public void run() {
							mDataset.fireDatasetChanged();
						}
					});
				}
				// tLoopcount reaches 16 before this fires, so a status line is logged about every
				// 16 passes, i.e. about 64 s plus processing time.
				if( tLoopcount > 15 ) {
					logUplink( "Temperature SET : "+mTextFormatter.format( mTempSoll )+"°C  Ambient : "+mTextFormatter.format( mTempIST )+"°C DUT : "+mTextFormatter.format( mTempIST_DUT )+"°C" );
					tLoopcount = 0;
				}

				mThread.sleep( 2000 );
				if( mVT4004StartCycle == true ) {
					
					// The current row's time is over; finishing it and loading the next row happen
					// together on the UI thread.
					if( mTimeNext < System.currentTimeMillis() ) {
						// step time elapsed: advance to the next table row
						getDisplay().syncExec( new Runnable() {
							public void run() {
								try {
									// An unchecked row ends the whole cycle instead of being
									// skipped.
									if( mTable.getItem( mPos ).getChecked()) {
										mProgressBar.get( mPos ).setSelection( Math.round( (float) 100 ));
										mTable.getItem( mPos ).setText( 4, "in progress : "+mTextFormatterPercent.format( (long) 100 )+"%" );
										mPos++;
										// Past the last row: stopCycle sends the stop frame and
										// the chart is saved.
										if( mPos >= mRowCount ) {
											stopCycle();
											savePNG();
											redraw();
											return;
										}
										
										mTimeStep = mTimeScale * Long.parseLong( mTable.getItem( mPos ).getText( 3 ));
										// Advancing from the previous deadline instead of from now
										// keeps the schedule tied to the cycle start, so the
										// up-to-4-s polling delay does not add up. Example: row 0
										// due at T+900001 and noticed at T+903000 makes row 1 due
										// at T+1800001.
										mTimeNext += mTimeStep;
										mTimeStartStep = System.currentTimeMillis();
										mTable.getItem( mPos ).setText( 4, "done 100,0%" );
										mTempSoll = Double.parseDouble( mTable.getItem( mPos ).getText( 1 ));
										mTempGradient = Double.parseDouble( mTable.getItem( mPos ).getText( 2 ));
										sendCMDVT404();
										redraw();
									} else {
										mVT4004StartCycle = false;
										sendCMDstop();
									}
								} catch( Exception ex ) {
									ex.printStackTrace();
									mVT4004StartCycle = false;
									sendCMDstop();
								}
							}
						});
					} else {
						
						// Inside a row, the setpoint is reread from the table and resent on every
						// pass, so a spinner change is overwritten within about 4 s while a cycle
						// runs.
						getDisplay().asyncExec( new Runnable() {
							public void run() {
								try {
									mTempSoll = Double.parseDouble( mTable.getItem( mPos ).getText( 1 ));
									mTempGradient = Double.parseDouble( mTable.getItem( mPos ).getText( 2 ));
									double tT1 = mTimeNext - System.currentTimeMillis();
									double tT2 = mTimeStep;
									// Elapsed share of the row, e.g. 225000 ms left of 900000
									// gives 100 * (1 - 0.25) = 75.
									double tPerc = 100.0 * ( 1.0 - ( tT1 / tT2 ));
									
									mProgressBar.get( mPos ).setSelection( (int) Math.round( tPerc ));
									mTable.getItem( mPos ).setText( 4, "in progress : "+mTextFormatterPercent.format( tPerc )+"%" );
									sendCMDVT404();
									redraw();
								} catch( Exception ex ) {ex.printStackTrace();}
							}
						});
					}
				}

			} catch( Exception tEx ) {
				tEx.printStackTrace();
			}
		}
	}

	/**
	 * Creates both links with parsers that pass each separated piece to readDownlink, then
	 * registers the command link as a downlink and the log link as an uplink on the measure view's
	 * control.
	 */
	protected void initHandler() {
		
		mVT4004UpLink = new FLink( new FParserSeparator( "\r" ) {
			@Override
			public void useString( String pString ) {
				readDownlink( pString );
			}
		});
		mVT4004UpLink.setCaption( "VT4004 command interface" );
		mMeasureView.getControl().addDownlink( mVT4004UpLink );

		mVT4004LogupLink = new FLink( new FParserSeparator() {
			@Override
			public void useString( String pString ) {
				readDownlink( pString );
			}
		});
		mVT4004LogupLink.setCaption( "VT4004 log uplink" );
		mMeasureView.getControl().addUplink( mVT4004LogupLink );

	}

	/**
	 * Appends CRLF; send failures are printed and otherwise ignored.
	 */
	protected void logUplink( String pString ) {
		try {
			mVT4004LogupLink.send(( pString+"\r\n" ).getBytes());
		} catch( Exception ex ) {
			ex.printStackTrace();
		}
	}

	/**
	 * Only replies exactly 90 characters long are parsed; others are dropped silently. Tokens are
	 * split on whitespace. If a reply has fewer tokens than expected, the exception is caught
	 * after mTempIST may already have changed, and no point is added.
	 */
	protected void readDownlink( String pString ) {
		StringTokenizer tTokenizer;
		String tStr;
		
		try {
			if( pString.length() == 90 ) {
				tTokenizer = new StringTokenizer( pString );
				tStr = tTokenizer.nextElement().toString();	// $00
				tStr = tTokenizer.nextElement().toString(); // Temp AMBIENT
				mTempIST = Double.parseDouble( tStr );
				tStr = tTokenizer.nextElement().toString(); // stage 2 temperature
				tStr = tTokenizer.nextElement().toString(); // Temp DUT
				mTempIST_DUT = Double.parseDouble( tStr );
				tStr = tTokenizer.nextElement().toString();
				tStr = tTokenizer.nextElement().toString();
				tStr = tTokenizer.nextElement().toString();
				tStr = tTokenizer.nextElement().toString();
				tStr = tTokenizer.nextElement().toString();
				tStr = tTokenizer.nextElement().toString();
				tStr = tTokenizer.nextElement().toString();
				// A final token shorter than two characters throws here, which skips addData for
				// that reply.
				if( tStr.charAt( 1 ) == '1' ) ; // tank full
				
				// The point is stamped with local receive time and paired with the setpoint
				// currently commanded.
				addData( System.currentTimeMillis(), mTempSoll, mTempIST, mTempIST_DUT );
			}
		} catch( Exception ex ) {ex.printStackTrace();}
	}

	/**
	 * Adds the "\r" terminator that the chamber's command format uses and encodes with the
	 * platform default charset.
	 */
	protected void sendUplink( String pString ) {
		try {
			mVT4004UpLink.send(( pString+"\r" ).getBytes());
		} catch( Exception ex ) {ex.printStackTrace();}
	}
	
	/**
	 * The answer arrives asynchronously through readDownlink.
	 */
	protected void sendCMDrequestData() {
		try {
			sendUplink( "$00I" );
		} catch( Exception ex ) {ex.printStackTrace();}
	}

	/**
	 * The flag is set before the frame is built, so this frame already carries the running bits.
	 */
	protected void sendCMDstart() {
		try {
			mVT4004StartStop = true;
			sendCMDVT404();
		} catch( Exception ex ) {ex.printStackTrace();}
	}

	/**
	 * As in sendCMDstart, the flag change must come first so the frame carries the stopped bits.
	 */
	protected void sendCMDstop() {
		try {
			mVT4004StartStop = false;
			sendCMDVT404();
		} catch( Exception ex ) {ex.printStackTrace();}
	}

	/**
	 * Builds one fixed-width frame: prefix, setpoint, four zero fields, run bits and the flag
	 * string. Example while running at 25: "$00E 0025.0 0000.0 0000.0 0000.0 0000.0
	 * 010100000000111".
	 */
	protected void sendCMDVT404() {
		DecimalFormat tFormatter = new DecimalFormat( "0000.0" );
		DecimalFormat tFormatterMinus = new DecimalFormat( "000.0" );
		
		String tCMD;
		tCMD = "$00E ";
		// Negative values use one integer digit fewer, so the sign keeps the field at six
		// characters: 25 gives "0025.0" and -40 gives "-040.0".
		if( mTempSoll >= 0.0 ) {
			tCMD += tFormatter.format( mTempSoll );
		} else {
			tCMD += tFormatterMinus.format( mTempSoll );
		}
		tCMD += " ";
		tCMD += tFormatter.format( 0 );	// temp 2 soll 
		tCMD += " ";
		tCMD += tFormatter.format( 0 );
		tCMD += " ";
		tCMD += tFormatter.format( 0 );
		tCMD += " ";
		tCMD += tFormatter.format( 0 );
		tCMD += " ";
		if( mVT4004StartStop ) {
			tCMD += "0101";			
		} else {
			tCMD += "0000";
		}
		tCMD += "00000000111";	// 1 means ON/Active in order Humidity, Humidity 2, Cooling, Stage 2, Vacuum(Nitrogen), Test, Heating
								// last number includes if boost is active
		tCMD = FUtil.replace( tCMD, ",", "." );
		System.out.println( tCMD );
		sendUplink( tCMD );
	}
	
	/**
	 * Builds the top control row and a single Listener shared by every control and the table. The
	 * listener derives an action text from the widget's label and runs the start/stop or cycle
	 * toggles directly. It then passes the text to savePNG, clearall or loadTable, and loadTable
	 * ignores names that are not profiles.
	 */
	protected void initButtons() {
		mListener = 

		new Listener() {
			public void handleEvent(Event event) {
				String tAction = "none";
				if( event.widget instanceof ToolItem ) {
					tAction = (( ToolItem ) event.widget ).getText();
				} else if( event.widget instanceof Button ) {
					tAction = (( Button ) event.widget ).getText();
					// Toggle: stopping also saves the chart; starting resets all three timers
					// before the start frame.
					if( event.widget == mButtonVt4004StartStop ) {
						if( mVT4004StartStop ) {
							sendCMDstop();
							savePNG();
						} else {
							mTimeStart = System.currentTimeMillis();
							mTimeNext = System.currentTimeMillis();
							mTimeStartStep = System.currentTimeMillis();							
 							sendCMDstart();
						}
					} else if( event.widget == mButtonVt4004StartCycle ) {
						// Same toggle pattern for the profile cycle.
						if( mVT4004StartCycle ) {
							stopCycle();
							savePNG();
						} else {
							mTimeStart = System.currentTimeMillis();
							mTimeNext = System.currentTimeMillis();
							mTimeStartStep = System.currentTimeMillis();
							startCycle();
						}
					}
				} else if( event.widget instanceof Spinner ) {
					tAction = (( Spinner ) event.widget ).getToolTipText();
					// The spinner's integer value becomes the setpoint and is sent at once; its
					// action text is the tooltip, which matches no profile.
					mTempSoll = (( Spinner ) event.widget ).getSelection();
					sendCMDVT404();
				} else if( event.detail == SWT.CHECK ) {
					if( event.item instanceof TableItem ) {
						TableItem item = (TableItem) event.item;
					
 					}
				} else if( event.widget instanceof Combo ) {
					tAction = (( Combo ) event.widget ).getText();
				}
				// A combo selection reaches loadTable here and rebuilds the table; button labels
				// such as "Start" fall through to it too and change nothing.
				if( tAction.equalsIgnoreCase( "save data" )) {
					savePNG();
				} else if( tAction.equalsIgnoreCase( "clear all" )) {
					clearall();
				} else {
					loadTable( tAction );
				}
				redraw();
			}
		};

		GridLayout tLayout = new GridLayout();
		// Twelve columns leave room for all nine controls on one grid row.
		tLayout.numColumns = 12;		
		mButtonTop.setLayout( tLayout );
		
		mButtonVt4004StartStop = new Button( mButtonTop, SWT.PUSH );
		mButtonVt4004StartStop.setText( "start/stop" );
		mButtonVt4004StartStop.addListener( SWT.Selection, mListener );
		mButtonVt4004StartStop.setBackground( FColors.GREEN );
		
		mButtonVt4004StartCycle = new Button( mButtonTop, SWT.PUSH );
		mButtonVt4004StartCycle.setText( "start cycle" );
		mButtonVt4004StartCycle.addListener( SWT.Selection, mListener );
		mButtonVt4004StartCycle.setBackground( FColors.GREEN );
		
		mComboProfile = new Combo( mButtonTop, SWT.PUSH );
		
		// These texts must match the strings in loadTable, ignoring case; an entry without a match
		// loads nothing.
		mComboProfile.setItems( "short ramp Industrial (-40°C,90°C,15min)",
								"long ramp Industrial (-40°C,90°C,60min)",
								"10 cycle Industrial (-40°C,90°C,15min)",
								"10 shock cycle Industrial (-40°C,90°C)",
								"short ramp Automotiv (-40°C,130°C,15min)",
								"long ramp Automotiv (-40°C,130°C,60min)",
								"10 cycle Automotiv (-40°C,130°C,15min)",
								"10 shock cycle Automotiv(-40°C,130°C)",
								"EBITEC TEST (-40°C,80°C @ 3h)",
								"LTRX A 3 cycle (-30°C,70°C @ 32h)",
								"LTRX B 3 cycle (-30°C,70°C @ 32h)",
								"testmode" ); 
		mComboProfile.setSize( 200, 200 );
		mComboProfile.addListener( SWT.Selection, mListener );
		mComboProfile.select( 0 );
		
		Button tButton = new Button( mButtonTop, SWT.PUSH );
		tButton.setText( "save data" );
		tButton.addListener( SWT.Selection, mListener );
		
		tButton = new Button( mButtonTop, SWT.PUSH );
		tButton.setText( "clear all" );
		tButton.addListener( SWT.Selection, mListener );
		
		Text tText = new Text( mButtonTop, SWT.PUSH );
		tText.setBackground( mButtonTop.getBackground() );
		tText.setForeground( FColors.GRAY );
		tText.setText( "Temp set : " );
		
		mSpinnerTempSOLL = new Spinner( mButtonTop, SWT.BORDER );
		mSpinnerTempSOLL.setToolTipText( "time per measure" );
		// The range -40..130 spans the extremes used by the built-in profiles; the initial value
		// is the rounded ambient value, 20.
		mSpinnerTempSOLL.setMinimum(-40);
		mSpinnerTempSOLL.setMaximum(130);
		mSpinnerTempSOLL.setSelection(( int ) Math.round( mTempIST ));
		mSpinnerTempSOLL.setIncrement(1);
		mSpinnerTempSOLL.setPageIncrement(5);
		mSpinnerTempSOLL.pack();
		mSpinnerTempSOLL.addListener( SWT.Selection, mListener );
		
		mTextTempIST = new Text( mButtonTop, SWT.PUSH );
		mTextTempIST.setBackground( mButtonTop.getBackground() );
		mTextTempIST.setForeground( FColors.GRAY );
		mTextTempIST.setText( "AMBIENT : "+mTextFormatter.format( mTempIST )+" °C" );

		mTextTempIST_DUT = new Text( mButtonTop, SWT.PUSH );
		mTextTempIST_DUT.setBackground( mButtonTop.getBackground() );
		mTextTempIST_DUT.setForeground( FColors.GRAY );
		mTextTempIST_DUT.setText( "DUT : "+mTextFormatter.format( mTempIST_DUT )+" °C" );
		
		mButtonTop.pack();
		
		redraw();
	}

	/**
	 * Reapplies the fixed pixel layout from initGUI: a 64 px top row, then two 300 px panels at y
	 * 66 and 370. The null checks let it run before the canvases exist.
	 */
	@Override
	protected void checkSize() {
		if( mButtonTop != null )
			mButtonTop.setBounds( 1, 1, getSize().x - 2, 64 );
		if( mButtonMain != null )
			mButtonMain.setBounds( 1, 66, getSize().x - 2, 300 );
		if( mButtonBottom != null )
			mButtonBottom.setBounds( 1, 370, getSize().x - 2, 300 );
	}

	/**
	 * Creates the three stacked canvases used by initButtons, initTable and initChart, at the same
	 * bounds checkSize keeps.
	 */
	@Override
	protected void initGUI() {
		setSize( mParentComposite.getSize().x - 2, mParentComposite.getSize().y - 30 );
		setBackground( FColors.DARK_GRAY );
		
		mButtonTop = new Canvas( this, SWT.NONE );
		mButtonTop.setBounds( 1, 1, getSize().x - 2, 64 );
		mButtonTop.setBackground( FColors.DARK_GRAY );
		
		mButtonMain = new Canvas( this, SWT.NONE );
		mButtonMain.setBounds( 1, 66, getSize().x - 2, 300 );
		mButtonMain.setBackground( FColors.DARK_GRAY );

		mButtonBottom = new Canvas( this, SWT.NONE );
		mButtonBottom.setBounds( 1, 370, getSize().x - 2, 300 );
		mButtonBottom.setBackground( FColors.DARK_GRAY );
		
		redraw();
	}

	/**
	 * Adds one enabled row whose column 0 is its index, then attaches that row's progress bar.
	 * mRowCount must be reset before a new profile starts so indices begin at 0.
	 */
	public void addTableRow( String pTempSoll, String pTempGrad, String pTempTime ) {
		TableItem tItem = new TableItem( mTable, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION );
		tItem.setText( 0, ""+( mRowCount++ ));
		tItem.setText( 1, pTempSoll );
		tItem.setText( 2, pTempGrad );
		tItem.setText( 3, pTempTime );
		tItem.setChecked( true );
		setProgressBar( tItem, 0 );
	}
	
	/**
	 * Embeds a new bar in column 5 of the row through a TableEditor and appends it to
	 * mProgressBar, so bars keep the order in which rows were created.
	 */
	public void setProgressBar( TableItem pItem, int pPercent ) {
		ProgressBar tBar = new ProgressBar( mTable, SWT.NONE );
		tBar.setSelection( pPercent );
		TableEditor editor = new TableEditor( mTable );
        editor.grabVertical = true;
        editor.grabHorizontal = true;
        editor.setEditor( tBar, pItem, 5 );
        tBar.redraw();
        mProgressBar.add( tBar );
	}
	
	/**
	 * Maps a combo text to its table builder; any other text leaves the table as it is. "testmode"
	 * is the short industrial ramp with 300 s steps.
	 */
	public void loadTable( String tAction ) {
			if( tAction.equalsIgnoreCase( "short ramp Industrial (-40°C,90°C,15min)" )) {
				loadTableShort( false, 5, 900, 1 );	// Industrial short

			} else if( tAction.equalsIgnoreCase( "long ramp Industrial (-40°C,90°C,60min)" )) {
				loadTableLong( false, 5, 3600, 1 ); // Industrial long
			
			} else if( tAction.equalsIgnoreCase( "10 cycle Industrial (-40°C,90°C,15min)" )) {
				loadTableShort( false, 5, 900, 10 ); // Industrial 10 cycle 

			} else if( tAction.equalsIgnoreCase( "10 shock cycle Industrial (-40°C,90°C)" )) {
				loadTableShock( false, 10 ); // Industrial 10 shock cycle 

			} else if( tAction.equalsIgnoreCase( "short ramp Automotiv (-40°C,130°C,15min)" )) {
				loadTableShort( true, 5, 900, 1 ); // Automotiv short

			} else if( tAction.equalsIgnoreCase( "long ramp Automotiv (-40°C,130°C,60min)" )) {
				loadTableLong( true, 5, 3600, 1 ); // Automotiv long
			
			} else if( tAction.equalsIgnoreCase( "10 cycle Automotiv (-40°C,130°C,15min)" )) {
				loadTableShort( true, 5, 900, 10 ); // Automotiv 10 cycle 

			} else if( tAction.equalsIgnoreCase( "10 shock cycle Automotiv(-40°C,130°C)" )) {
				loadTableShock( true, 10 ); // Automotiv 10 shock cycle 

			} else if( tAction.equalsIgnoreCase( "EBITEC TEST (-40°C,80°C @ 3h)" )) {
				loadTableEBITEC();
				
			} else if( tAction.equalsIgnoreCase( "LTRX A 3 cycle (-30°C,70°C @ 32h)" )) {
				loadTableLTRX();

			} else if( tAction.equalsIgnoreCase( "LTRX B 3 cycle (-30°C,70°C @ 32h)" )) {
				loadTableLTRXb();
				
			} else if( tAction.equalsIgnoreCase( "testmode" )) {
				loadTableShort( false, 5, 300, 1 );	// Industrial short

			}
		
	}
	
	/**
	 * Three repetitions of a 10-row ramp, 30 rows in all; each repetition totals 86700 s, about 24
	 * h.
	 */
	public void loadTableLTRXb() {
		mTable.removeAll();
		mProgressBar.clear();	// remove residual progressbars
		mProgressBar.trimToSize();	// trimToSize
		
		mRowCount = 0;
		addTableRow( "25" , "5" ,"300" );
		addTableRow( "40" , "5" ,"7200" );
		addTableRow( "55" , "5" ,"14400" );
		addTableRow( "70" , "5" ,"14400" );
		addTableRow( "55" , "5" ,"14400" );
		addTableRow( "40" , "5" ,"3600" );
		addTableRow( "20" , "5" ,"3600" );
		addTableRow( "-10" , "5" ,"7200" );
		addTableRow( "-20" , "5" ,"7200" );
		addTableRow( "-30" , "5" ,"14400" );
		addTableRow( "25" , "5" ,"300" );
		addTableRow( "40" , "5" ,"7200" );
		addTableRow( "55" , "5" ,"14400" );
		addTableRow( "70" , "5" ,"14400" );
		addTableRow( "55" , "5" ,"14400" );
		addTableRow( "40" , "5" ,"3600" );
		addTableRow( "20" , "5" ,"3600" );
		addTableRow( "-10" , "5" ,"7200" );
		addTableRow( "-20" , "5" ,"7200" );
		addTableRow( "-30" , "5" ,"14400" );
		addTableRow( "25" , "5" ,"300" );
		addTableRow( "40" , "5" ,"7200" );
		addTableRow( "55" , "5" ,"14400" );
		addTableRow( "70" , "5" ,"14400" );
		addTableRow( "55" , "5" ,"14400" );
		addTableRow( "40" , "5" ,"3600" );
		addTableRow( "20" , "5" ,"3600" );
		addTableRow( "-10" , "5" ,"7200" );
		addTableRow( "-20" , "5" ,"7200" );
		addTableRow( "-30" , "5" ,"14400" );
	}

	
	/**
	 * 16 rows alternating long holds at 70 and -30 with 25 in between; nine 28800 s rows, six
	 * 14400 s rows and one 300 s row total 345900 s.
	 */
	public void loadTableLTRX() {
		mTable.removeAll();
		mProgressBar.clear();	// remove residual progressbars
		mProgressBar.trimToSize();	// trimToSize
		
		mRowCount = 0;
		addTableRow( "25" , "5" ,"300" );
		addTableRow( "70" , "5" ,"14400" );
		addTableRow( "70" , "5" ,"28800" );
		addTableRow( "-30" , "5" ,"28800" );
		addTableRow( "-30" , "5" ,"28800" );
		addTableRow( "25" , "5" ,"14400" );
		addTableRow( "70" , "5" ,"14400" );
		addTableRow( "70" , "5" ,"28800" );
		addTableRow( "-30" , "5" ,"28800" );
		addTableRow( "-30" , "5" ,"28800" );
		addTableRow( "25" , "5" ,"14400" );
		addTableRow( "70" , "5" ,"14400" );
		addTableRow( "70" , "5" ,"28800" );
		addTableRow( "-30" , "5" ,"28800" );
		addTableRow( "-30" , "5" ,"28800" );
		addTableRow( "25" , "5" ,"14400" );
	}
	
	
	/**
	 * 27 rows; each level from 20 to 80, then from 10 down to -40, is held 10800 s and followed by
	 * a 300 s row.
	 */
	public void loadTableEBITEC() {
		mTable.removeAll();
		mProgressBar.clear();	// remove residual progressbars
		mProgressBar.trimToSize();	// trimToSize
		
		mRowCount = 0;
		addTableRow( "20" , "5" ,"10800" );
		addTableRow( "20" , "5" ,"300" );
		addTableRow( "30" , "5" ,"10800" );
		addTableRow( "30" , "5" ,"300" );
		addTableRow( "40" , "5" ,"10800" );
		addTableRow( "40" , "5" ,"300" );
		addTableRow( "50" , "5" ,"10800" );
		addTableRow( "50" , "5" ,"300" );
		addTableRow( "60" , "5" ,"10800" );
		addTableRow( "60" , "5" ,"300" );
		addTableRow( "70" , "5" ,"10800" );
		addTableRow( "70" , "5" ,"300" );
		addTableRow( "80" , "5" ,"10800" );
		addTableRow( "80" , "5" ,"300" );
		addTableRow( "10" , "5" ,"3600" );
		addTableRow( "10" , "5" ,"10800" );
		addTableRow( "10" , "5" ,"300" );
		addTableRow( "0" , "5" ,"10800" );
		addTableRow( "0" , "5" ,"300" );
		addTableRow( "-10" , "5" ,"10800" );
		addTableRow( "-10" , "5" ,"300" );
		addTableRow( "-20" , "5" ,"10800" );
		addTableRow( "-20" , "5" ,"300" );
		addTableRow( "-30" , "5" ,"10800" );
		addTableRow( "-30" , "5" ,"300" );
		addTableRow( "-40" , "5" ,"10800" );
		addTableRow( "-40" , "5" ,"300" );
	}
	
	/**
	 * Like loadTableShort but every setpoint appears in two consecutive rows. One cycle is 20 rows
	 * for industrial or 24 for automotive, after one leading 20 degree row; "00" parses as 0.0.
	 */
	public void loadTableLong( boolean pAutomotiv, int pGardient, int pTime, int pCycles ) {
		mTable.removeAll();
		mProgressBar.clear();	// remove residual progressbars
		mProgressBar.trimToSize();	// trimToSize
		
		mRowCount = 0;
		addTableRow( "20" , ""+pGardient ,""+pTime);
		for( int i = 0; i < pCycles; i++ ) {
			addTableRow( "40" , ""+pGardient ,""+pTime );
			addTableRow( "40" , ""+pGardient ,""+pTime );
			addTableRow( "60" , ""+pGardient ,""+pTime );
			addTableRow( "60" , ""+pGardient ,""+pTime );
			addTableRow( "80" , ""+pGardient ,""+pTime );
			addTableRow( "80" , ""+pGardient ,""+pTime );
			if( pAutomotiv ) {
				addTableRow( "100" , ""+pGardient ,""+pTime );
				addTableRow( "100" , ""+pGardient ,""+pTime );
				addTableRow( "120" , ""+pGardient ,""+pTime );
				addTableRow( "120" , ""+pGardient ,""+pTime );
				addTableRow( "130" , ""+pGardient ,""+pTime );
				addTableRow( "130" , ""+pGardient ,""+pTime );
				
			} else {
				addTableRow( "90" , ""+pGardient ,""+pTime );
				addTableRow( "90" , ""+pGardient ,""+pTime );				
			}
			addTableRow( "20" , ""+pGardient ,""+pTime );
			addTableRow( "20" , ""+pGardient ,""+pTime );
			addTableRow( "00" , ""+pGardient ,""+pTime );
			addTableRow( "00" , ""+pGardient ,""+pTime );
			addTableRow( "-20" , ""+pGardient ,""+pTime );
			addTableRow( "-20" , ""+pGardient ,""+pTime );
			addTableRow( "-30" , ""+pGardient ,""+pTime );
			addTableRow( "-30" , ""+pGardient ,""+pTime );
			addTableRow( "-40" , ""+pGardient ,""+pTime );
			addTableRow( "-40" , ""+pGardient ,""+pTime );
			addTableRow( "20" , ""+pGardient ,""+pTime );
			addTableRow( "20" , ""+pGardient ,""+pTime );
			
		}
	}
	
	/**
	 * One leading 20 degree row, then per cycle 10 rows for industrial or 12 for automotive, each
	 * with the same gradient and duration. Example: 10 automotive cycles give 1 + 120 = 121 rows.
	 */
	public void loadTableShort( boolean pAutomotiv, int pGardient, int pTime, int pCycles ) {
		mTable.removeAll();
		mProgressBar.clear();	// remove residual progressbars
		mProgressBar.trimToSize();	// trimToSize
		
		mRowCount = 0;
		addTableRow( "20" , ""+pGardient ,""+pTime);
		for( int i = 0; i < pCycles; i++ ) {
			addTableRow( "40" , ""+pGardient ,""+pTime );
			addTableRow( "60" , ""+pGardient ,""+pTime );
			addTableRow( "80" , ""+pGardient ,""+pTime );
			if( pAutomotiv ) {
				addTableRow( "100" , ""+pGardient ,""+pTime );
				addTableRow( "120" , ""+pGardient ,""+pTime );
				addTableRow( "130" , ""+pGardient ,""+pTime );
				
			} else {
				addTableRow( "90" , ""+pGardient ,""+pTime );
			}
			addTableRow( "20" , ""+pGardient ,""+pTime );
			addTableRow( "00" , ""+pGardient ,""+pTime );
			addTableRow( "-20" , ""+pGardient ,""+pTime );
			addTableRow( "-30" , ""+pGardient ,""+pTime );
			addTableRow( "-40" , ""+pGardient ,""+pTime );
			addTableRow( "20" , ""+pGardient ,""+pTime );
			
		}
	}

	
	/**
	 * Jumps straight between the top temperature and -40 with 900 s holds, framed by 300 s rows at
	 * 20; 10 cycles give 22 rows.
	 */
	public void loadTableShock( boolean pAutomotiv , int pCycles ) {
		mTable.removeAll();
		mProgressBar.clear();	// remove residual progressbars
		mProgressBar.trimToSize();	// trimToSize
		
		mRowCount = 0;
		int tTemp_Max = 90;
		if( pAutomotiv ) {
			tTemp_Max = 130;
		}
		addTableRow( "20" , "5" ,"300");
		for( int i = 0; i < pCycles; i++ ) {
			addTableRow( ""+tTemp_Max , "5" ,"900" );
			addTableRow( "-40" , "5" ,"900" );
		}
		addTableRow( "20" , "5" ,"300" );
	}
	
	/**
	 * Repaints on the application's display thread and blocks until it is done, so it can be
	 * called from any thread.
	 */
	public void addMeasure() {
		((FSwtApp)FApp.App).getDisplay().syncExec( new Runnable() {
			public void run() {
				redraw();
			}
		});
	}
	
	/**
	 * Creates the table once with the column layout the rest of the class indexes: 1 setpoint, 2
	 * gradient, 3 seconds, 4 status, 5 progress. A later call only clears item contents and keeps
	 * the rows. mListener must already exist.
	 */
	public void initTable() {
		if( mTable != null ) {
			mTable.clearAll();
		} else {
			mTable = new Table( mButtonMain, SWT.BORDER | SWT.CHECK | SWT.H_SCROLL );
			mTable.setHeaderVisible(true);
			mTable.setLinesVisible(true);
			
			mTable.setSize( mButtonMain.getSize().x - 12, mButtonMain.getSize().y - 2 );	
			mTable.addListener( SWT.Selection, mListener );
			
			TableColumn tColumn = new TableColumn( mTable, SWT.NONE );
			tColumn.setText( "enable" );
			
			tColumn = new TableColumn( mTable, SWT.NONE );
			tColumn.setText( "TEMP Set (°C)" );
			
			tColumn = new TableColumn( mTable, SWT.NONE );
			tColumn.setText( "Gradient (k/min)" );
			
			tColumn = new TableColumn( mTable, SWT.NONE );
			tColumn.setText( "TIME (s)" );

			tColumn = new TableColumn( mTable, SWT.NONE );
			tColumn.setText( "Status" );
			tColumn.setWidth( 160 );
			
			tColumn = new TableColumn( mTable, SWT.NONE );
			tColumn.setText( "Progress" );
			tColumn.setWidth( 160 );

		}
	}
	
	/**
	 * Brings the buttons, temperature texts and spinner in line with the current flags and values.
	 * It touches widgets, so it must run on the UI thread; the worker calls it only inside
	 * syncExec or asyncExec. The canvases must exist, since they are used without null checks.
	 */
	@Override
	public void redraw() {
		if( mButtonVt4004StartStop != null ) {
			if( mVT4004StartStop == true ) {				
				mButtonVt4004StartStop.setText( "Stop" );
				mButtonVt4004StartStop.setBackground( FColors.RED );
			} else {
				mButtonVt4004StartStop.setText( "Start" );
				mButtonVt4004StartStop.setBackground( FColors.GREEN );
			}
		}
		if( mButtonVt4004StartCycle != null ) {
			if( mVT4004StartCycle == true ) {				
				mButtonVt4004StartCycle.setText( "Stop Cycle" );
				mButtonVt4004StartCycle.setBackground( FColors.RED );
			} else {
				mButtonVt4004StartCycle.setText( "Start Cycle" );
				mButtonVt4004StartCycle.setBackground( FColors.GREEN );
			}
		}

		if( mTable != null ) {
		}
		if( mTextTempIST != null ) {
			mTextTempIST.setText( "AMBIENT : "+mTextFormatter.format( mTempIST )+" °C" );
			mTextTempIST.redraw();
		}
		if( mTextTempIST != null ) {
			mTextTempIST_DUT.setText( "DUT : "+mTextFormatter.format( mTempIST_DUT )+" °C" );
			mTextTempIST_DUT.redraw();
		}
		if( mSpinnerTempSOLL != null ) {
			mSpinnerTempSOLL.setSelection(( int ) Math.round( mTempSoll ));
			mSpinnerTempSOLL.redraw();
		}

		mButtonTop.pack();
		mButtonTop.redraw();
		mButtonMain.redraw();
		mButtonBottom.redraw();
		super.redraw();
	}

	/**
	 * Fixes the status and progress columns at 160 px and packs the rest to their content, so it
	 * belongs after the rows are loaded.
	 */
	public void updateTable() {
		for( int i = 0; i < mTable.getColumnCount(); i++ ) {
			if( i == 4 ) {
				mTable.getColumn( i ).setWidth( 160 );				
			} else if( i == 5 ) {
				mTable.getColumn( i ).setWidth( 160 );				
			} else {				
				mTable.getColumn( i ).pack();
			}
		}
	}
	
}
