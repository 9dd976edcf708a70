/*
 * Shows live accelerometer and gyroscope readings in a window, as two stacked JFreeChart plots
 * that share one time axis and sit in an SWT tab through an embedded AWT frame. updateAccelValues
 * and updateGyroValues take raw samples, divide them by scale factors, and append per-axis values,
 * vector magnitude and a running average to two series collections. A background thread started by
 * intiGUI wakes every second, fires dataset-changed events on the AWT thread and posts the summary
 * text to the SWT display thread. Toolbar controls all go through one listener, which copies
 * check-box states into fields and then calls action() with the control's label. mStartStop gates
 * sample intake, chart notification and the periodic refresh together.
 */
package de.jallefen.plugins.gsensor;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FControl;
import de.jallefen.util.FFileUtils;
import de.jallefen.view.widgets.FSimpleView;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Panel;
import java.io.File;
import java.text.DecimalFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.DeviationRenderer;
import org.jfree.data.time.Millisecond;

/**
 * Runnable is implemented for the once-per-second refresh loop in run(), which runs on mThread.
 */
public class FGsensorView extends FSimpleView implements Runnable {

	final NumberAxis					  tRangeAxisAccel		= new NumberAxis("G");
	final NumberAxis					  tRangeAxisGyro		= new NumberAxis("°(Deg)");
	/**
	 * The fixed window size is also used as the toolbar width and as the pixel size of saved PNG
	 * charts.
	 */
	final int								fmGUIwidth			= 1200;
	final int								fmGUIheigth			= 1000;
	private final boolean				  mAntiAlias			= false;

	Text									mTextDatarate;
	private CTabFolder						mTabFolder;
	private CTabItem						mItemCombiChart;
	private CTabItem						mItemTrack;
	private JFreeChart						mChartCombi;
	private Canvas							mToolBar;

	/**
	 * When true, samples are recorded, the chart receives change notices and the refresh loop
	 * updates the view; when false, incoming samples are dropped.
	 */
	private boolean							mStartStop			= true;
	private Button							mStartStopButton;
	private boolean							mShowDetail			= false;
	private Button							mShowDetailButton;
	private boolean							mShowABS			= true;
	private Button							mShowABSButton;
	private boolean							mShowAVG			= false;
	private Button							mShowAVGButton;
	private Spinner							mAVGspinner;
	/**
	 * Weight of the previous average in the running averages, kept in step with the spinner (range
	 * 1 to 1000).
	 */
	private int								mAVGwindow			= 10;
	private Text							mTextAVGaccel;
	private Text							mTextAVGgyro;
	private Text							mTextMAXaccel;
	private Text							mTextMAXgyro;
	private Text							mTextTemp;

	/**
	 * Index 0 holds acceleration and index 1 holds rotation. Each collection has five series in
	 * the order X, Y, Z, ABS, AVG, and the renderer series indexes 0 to 4 refer to that same
	 * order.
	 */
	private FYIntervalSeriesCollection[]	mCombiDatasets;
	private final DateAxis					mDateXAxis			= new DateAxis("Time");
	private CombinedDomainXYPlot			mCombiPlot;
	private XYPlot							mSubplotXgyro;
	private XYPlot							mSubplotXaccel;
	private DeviationRenderer				mRendererGyro;
	private DeviationRenderer				mRendererAccel;

	/**
	 * Applied to the shared domain axis in createGUITabCombi, but mDomainRange is set on the same
	 * axis object later in that method, so mDomainRange decides the visible width.
	 */
	private final int						mTimeRangeMillis	= 30000;
	private final long						mLastRedrawTimeMillis;
	/**
	 * Width of the visible time window; setScaleDomain and setScale recompute it.
	 */
	private int								mDomainRange		= 12000; // milliseconds
	private int								mUpdateRate			= 1000;  // ticks p.sec.
	private double							mDomainScale		= 1.0d;
	/**
	 * Evaluated once at construction from the initial mDomainRange (12000 * 2 = 24000). Later
	 * changes to mDomainRange leave it unchanged.
	 */
	private final int						mDomainDatapoint	= mDomainRange * 2;

	private double							mAVGaccel;
	private double							mAVGgyro;
	/**
	 * Raw readings are divided by these before plotting, so a raw value equal to the factor plots
	 * as 1.0. setScaleAccel, setScaleGyro and setScale replace them.
	 */
	private double							mSCALEaccel			= 1366.120218579235d;
	private double							mSCALEgyro			= 14.285714285714285d;
	private double							mTEMP				= 0.0d;

	private Thread							mThread;

	/**
	 * When there is no saved node, the plugin name and the "create" key are written into this
	 * view's config node.
	 */
	public FGsensorView(FControl pControl, FNode pSaved) {
		super(pControl, pSaved, SWT.DIALOG_TRIM);
		setText("G Sensor");
		if (pSaved == null) {
			getConfigNode().putProperty("plugin", pControl.getPlugin().getName());
			getConfigNode().putProperty("create", "gsensor_show");
		}
		// The size must be set before intiGUI because the tab folder takes its bounds from
		// getSize(). It is set again afterwards because intiGUI ends with pack(), which resizes
		// the shell to its preferred size.
		setSize(fmGUIwidth, fmGUIheigth);
		setMinimumSize(fmGUIwidth, fmGUIheigth);

		intiGUI();

		setSize(fmGUIwidth, fmGUIheigth);
		setMinimumSize(fmGUIwidth, fmGUIheigth);

		((FSwtApp) FApp.App).getShell().forceFocus();
		((FSwtApp) FApp.App).getShell().forceActive();
		mLastRedrawTimeMillis = new Millisecond().getFirstMillisecond();

	}

	/**
	 * Builds the toolbar, the tab folder and the chart, then starts the refresh thread. The chart
	 * must exist first, because run() reads mCombiDatasets.
	 */
	protected void intiGUI() {

		// One listener serves every control. Check-box selections are copied into their flags
		// before action() runs, because action() reads those flags when it applies series
		// visibility.
		Listener tListener = new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (event.widget != null) {
					if (event.widget instanceof ToolItem) {
						action(((ToolItem) event.widget).getText());
					}
					else if (event.widget instanceof Button) {
						if (event.widget == mStartStopButton) {
							mStartStop = mStartStopButton.getSelection();
							// setNotify(false) stops the chart reacting to dataset changes, so the
							// picture freezes. Setting it back to true lets it redraw again.
							mChartCombi.setNotify(mStartStop);
						}
						else if (event.widget == mShowDetailButton) {
							mShowDetail = mShowDetailButton.getSelection();
						}
						else if (event.widget == mShowABSButton) {
							mShowABS = mShowABSButton.getSelection();
						}
						else if (event.widget == mShowAVGButton) {
							mShowAVG = mShowAVGButton.getSelection();
						}
						// The button label is the command name that action() matches, for example
						// "reset" or "save".
						action(((Button) event.widget).getText());
					}
					else if (event.widget instanceof Combo) {
						action(((Combo) event.widget).getText());
					}
					else if (event.widget instanceof Spinner) {
						// No tooltip is set on the spinner, so this is null and action() returns
						// at once. A spinner change therefore only updates mAVGwindow.
						String tToolTipText = ((Spinner) event.widget).getToolTipText();
						if (event.widget == mAVGspinner) {
							mAVGwindow = mAVGspinner.getSelection();
						}
						action(tToolTipText);
					}
				}
			}

		};

		// initToolBar
		mToolBar = new Canvas(getShell(), SWT.BORDER);
		// The bounds are applied around the layout setup and again after pack() below, which would
		// otherwise shrink or grow the strip. They keep it at the full width and 80 pixels high.
		mToolBar.setBounds(1, 1, fmGUIwidth - 10, 80);
		GridLayout tGridLayout = new GridLayout();
		tGridLayout.numColumns = 4;
		mToolBar.setLayout(tGridLayout);
		mToolBar.setVisible(true);
		mToolBar.setBounds(1, 1, fmGUIwidth - 10, 80);
		{
			Group tGroup = new Group(mToolBar, SWT.NONE);
			tGroup.setText("view");
			tGridLayout = new GridLayout();
			tGridLayout.numColumns = 10;
			tGroup.setLayout(tGridLayout);

			mStartStopButton = new Button(tGroup, SWT.CHECK);
			mStartStopButton.setText("start/stop");
			mStartStopButton.setSelection(mStartStop);
			mStartStopButton.addListener(SWT.Selection, tListener);

			Button tButton = new Button(tGroup, SWT.PUSH);
			tButton.setText("reset");
			tButton.addListener(SWT.Selection, tListener);

			tButton = new Button(tGroup, SWT.PUSH);
			tButton.setText("save");
			tButton.addListener(SWT.Selection, tListener);

			mShowDetailButton = new Button(tGroup, SWT.CHECK);
			mShowDetailButton.setText("show(x,y,z)");
			mShowDetailButton.setSelection(mShowDetail);
			mShowDetailButton.addListener(SWT.Selection, tListener);

			mShowAVGButton = new Button(tGroup, SWT.CHECK);
			mShowAVGButton.setText("showAVG");
			mShowAVGButton.setSelection(mShowAVG);
			mShowAVGButton.addListener(SWT.Selection, tListener);

			mShowABSButton = new Button(tGroup, SWT.CHECK);
			mShowABSButton.setText("showABS");
			mShowABSButton.setSelection(mShowABS);
			mShowABSButton.addListener(SWT.Selection, tListener);

			// The spinner value feeds mAVGwindow: 1 gives the newest sample half the weight, and
			// 1000 gives it about one thousandth.
			mAVGspinner = new Spinner(tGroup, SWT.BORDER);
			mAVGspinner.setMinimum(1);
			mAVGspinner.setMaximum(1000);
			mAVGspinner.setSelection(mAVGwindow);
			mAVGspinner.setIncrement(1);
			mAVGspinner.setPageIncrement(10);
			mAVGspinner.addListener(SWT.Selection, tListener);
		}
		{
			Group tGroup = new Group(mToolBar, SWT.NONE);
			tGroup.setText("data");
			tGridLayout = new GridLayout();
			tGridLayout.numColumns = 10;
			tGroup.setLayout(tGridLayout);

			mTextAVGaccel = new Text(tGroup, SWT.BORDER);
			mTextAVGaccel.setText("avg. 0.0 g");

			mTextMAXaccel = new Text(tGroup, SWT.BORDER);
			mTextMAXaccel.setText("max. 0.0 g");

			mTextAVGgyro = new Text(tGroup, SWT.BORDER);
			mTextAVGgyro.setText("avg. 0000 dps");

			mTextMAXgyro = new Text(tGroup, SWT.BORDER);
			mTextMAXgyro.setText("max. 0000 dps");

			mTextTemp = new Text(tGroup, SWT.BORDER);
			mTextTemp.setText("Temp: 0.0 °C");
		}
		mToolBar.pack();
		mToolBar.setBounds(1, 1, fmGUIwidth - 10, 80);

		//	initTabFolder
		mTabFolder = new CTabFolder(getShell(), SWT.BORDER);
		// The tab folder is placed just below the 80-pixel toolbar. With the 1200x1000 shell it
		// gets 1190 by 874 pixels.
		mTabFolder.setBounds(1, 82, getSize().x - 10, getSize().y - 126);
		mTabFolder.setVisible(true);
		mTabFolder.setSelection(0);
		mTabFolder.setSimple(false);
		mTabFolder.setUnselectedImageVisible(false);
		mTabFolder.setUnselectedCloseVisible(false);

		createGUITabCombi();

		pack();

		// The thread runs this object's run(), so it shares all fields with the SWT and AWT
		// threads.
		mThread = new Thread(this);
		try {
			mThread.start();
		} catch (Exception tEx) {
			tEx.printStackTrace();
		}
	}

	@Override
	public void run() {
		try {
			while (!isDisposed()) {

				Thread.sleep(1000);

				// The shell may have been closed during the sleep, so disposal is checked again.
				if (mStartStop && !isDisposed()) {
					try {
						// invokeAndWait blocks this thread until the AWT thread has fired both
						// change events. Any exception from it is ignored so the loop keeps going.
						java.awt.EventQueue.invokeAndWait(() -> { // the chart is painted on the AWT thread: change it there
							mCombiDatasets[0].fireDatasetChanged();
							mCombiDatasets[1].fireDatasetChanged();
						});

					}
					catch (Exception tEx) {
					}

					// SWT widgets may only be touched on the display thread, so the text updates
					// are queued there. They read the averages and temperature that the update
					// methods wrote.
					getDisplay().asyncExec(new Runnable() {
						@Override
						public void run() {
							// A queued runnable can run after the shell has closed, and setText on
							// disposed widgets would fail.
							if (isDisposed()) return;
							// Up to four decimals are shown, for example 1.234567 becomes
							// "1.2346". The gyro format keeps two decimals (123.456 becomes
							// "123.46"), and the temperature format rounds to a whole number (21.6
							// becomes "22").
							DecimalFormat myFormatter = new DecimalFormat("##.####");

							mTextAVGaccel.setText("avg. " + myFormatter.format(mAVGaccel) + " g");
							mTextMAXaccel.setText("max.  g");

							myFormatter = new DecimalFormat("####.##");

							mTextAVGgyro.setText("avg. " + myFormatter.format(mAVGgyro) + " dps");
							mTextMAXgyro.setText("max.  °");

							myFormatter = new DecimalFormat("##");
							mTextTemp.setText("TEMP:" + myFormatter.format(mTEMP) + "°C");

							// pack() sizes the groups to the new text lengths, and the bounds are
							// then pinned back to the 80-pixel strip.
							mToolBar.pack();
							mToolBar.setBounds(1, 1, fmGUIwidth - 10, 80);
						}

					});
				}
			}
		} catch (Exception tEx) {
			//in case of exception re-start this thread
			tEx.printStackTrace();
			// Any exception that escapes the loop, such as an interrupt during sleep, ends this
			// thread. A new thread is started on the same object to continue refreshing.
			mThread = new Thread(this);
			try {
				mThread.start();
			} catch (Exception ttEx) {
				ttEx.printStackTrace();
			}
		}

	}

	@SuppressWarnings("deprecation")
	private void createGUITabCombi() { // COMPOSED CHART

		mItemCombiChart = new CTabItem(mTabFolder, SWT.CLOSE);
		mItemCombiChart.setText("Combi View");
		Composite tCombiComposite = new Composite(mTabFolder, SWT.EMBEDDED);
		Frame tCombiChartFrame = SWT_AWT.new_Frame(tCombiComposite);
		mItemCombiChart.setControl(tCombiComposite);
		mTabFolder.setSelection(mItemCombiChart);

		mCombiPlot = new CombinedDomainXYPlot(mDateXAxis);

		mCombiDatasets = new FYIntervalSeriesCollection[2];
		mCombiDatasets[0] = new FYIntervalSeriesCollection();
		//  accle
		mCombiDatasets[0].addSeries(new FYIntervalSeries("accle_X"));
		mCombiDatasets[0].addSeries(new FYIntervalSeries("accle_Y"));
		mCombiDatasets[0].addSeries(new FYIntervalSeries("accle_Z"));
		mCombiDatasets[0].addSeries(new FYIntervalSeries("accle_ABS"));
		mCombiDatasets[0].addSeries(new FYIntervalSeries("accle_AVG"));

		// DeviationRenderer(true, false) draws lines without point shapes, plus a shaded band
		// between each item's interval start and end, which here are the min and max values.
		mRendererAccel = new DeviationRenderer(true, false);
		mRendererAccel.setSeriesPaint(0, Color.GREEN);
		mRendererAccel.setSeriesPaint(1, Color.CYAN);
		mRendererAccel.setSeriesPaint(2, Color.YELLOW);
		mRendererAccel.setSeriesPaint(3, Color.BLACK);
		mRendererAccel.setSeriesPaint(4, Color.RED);

		mSubplotXaccel = new XYPlot(mCombiDatasets[0], null, tRangeAxisAccel, mRendererAccel);
		mSubplotXaccel.setBackgroundPaint(Color.lightGray);
		mSubplotXaccel.setDomainGridlinePaint(Color.white);
		mSubplotXaccel.setRangeGridlinePaint(Color.white);
		mCombiPlot.add(mSubplotXaccel);
		//  gyro
		mCombiDatasets[1] = new FYIntervalSeriesCollection();
		mCombiDatasets[1].addSeries(new FYIntervalSeries("gyro_X"));
		mCombiDatasets[1].addSeries(new FYIntervalSeries("gyro_Y"));
		mCombiDatasets[1].addSeries(new FYIntervalSeries("gyro_Z"));
		mCombiDatasets[1].addSeries(new FYIntervalSeries("gyro_ABS"));
		mCombiDatasets[1].addSeries(new FYIntervalSeries("gyro_AVG"));

		mRendererGyro = new DeviationRenderer(true, false);
		mRendererGyro.setSeriesPaint(0, Color.GREEN);
		mRendererGyro.setSeriesPaint(1, Color.CYAN);
		mRendererGyro.setSeriesPaint(2, Color.YELLOW);
		mRendererGyro.setSeriesPaint(3, Color.BLACK);
		mRendererGyro.setSeriesPaint(4, Color.RED);

		mSubplotXgyro = new XYPlot(mCombiDatasets[1], null, tRangeAxisGyro, mRendererGyro);
		mSubplotXgyro.setBackgroundPaint(Color.lightGray);
		mSubplotXgyro.setDomainGridlinePaint(Color.white);
		mSubplotXgyro.setRangeGridlinePaint(Color.white);
		mCombiPlot.add(mSubplotXgyro);

		mChartCombi = new JFreeChart("Sensor Data", mCombiPlot);
		mChartCombi.setBorderPaint(Color.black);
		mChartCombi.setBorderVisible(true);

		mChartCombi.setBackgroundPaint(Color.white);
		mChartCombi.setAntiAlias(mAntiAlias);

		// getDomainAxis() returns mDateXAxis, the axis passed to the combined plot, so the auto
		// range set here is the one replaced at the end of this method.
		ValueAxis tAccelAxis = mCombiPlot.getDomainAxis();
		tAccelAxis.setAutoRange(true);
		tAccelAxis.setFixedAutoRange(mTimeRangeMillis);

		ChartPanel tCombiChartPanel = new ChartPanel(mChartCombi);
		tCombiChartFrame.add(tCombiChartPanel);

		// Each of the ten series is capped at mDomainDatapoint items (24000 by default).
		mCombiDatasets[0].getSeries(0).setMaximumItemCount(mDomainDatapoint);
		mCombiDatasets[0].getSeries(1).setMaximumItemCount(mDomainDatapoint);
		mCombiDatasets[0].getSeries(2).setMaximumItemCount(mDomainDatapoint);
		mCombiDatasets[0].getSeries(3).setMaximumItemCount(mDomainDatapoint);
		mCombiDatasets[0].getSeries(4).setMaximumItemCount(mDomainDatapoint);

		mCombiDatasets[1].getSeries(0).setMaximumItemCount(mDomainDatapoint);
		mCombiDatasets[1].getSeries(1).setMaximumItemCount(mDomainDatapoint);
		mCombiDatasets[1].getSeries(2).setMaximumItemCount(mDomainDatapoint);
		mCombiDatasets[1].getSeries(3).setMaximumItemCount(mDomainDatapoint);
		mCombiDatasets[1].getSeries(4).setMaximumItemCount(mDomainDatapoint);

		// The initial visibility mirrors the check-box flags, using the same mapping as the
		// matching branches in action().
		mRendererAccel.setSeriesVisible(0, mShowDetail);
		mRendererAccel.setSeriesVisible(1, mShowDetail);
		mRendererAccel.setSeriesVisible(2, mShowDetail);
		mRendererGyro.setSeriesVisible(0, mShowDetail);
		mRendererGyro.setSeriesVisible(1, mShowDetail);
		mRendererGyro.setSeriesVisible(2, mShowDetail);
		mRendererGyro.setSeriesVisible(3, mShowABS);
		mRendererAccel.setSeriesVisible(3, mShowABS);
		mRendererGyro.setSeriesVisible(4, mShowAVG);
		mRendererAccel.setSeriesVisible(4, mShowAVG);

		// Replaces the 30000 ms fixed range set above, so by default the plot shows the newest
		// 12000 ms.
		mDateXAxis.setFixedAutoRange(mDomainRange);

	}

	private void createGUITabTrack() {
		mItemTrack = new CTabItem(mTabFolder, SWT.CLOSE);
		mItemTrack.setText("Track");
		Composite tCompositeTrack = new Composite(mTabFolder, SWT.NONE);

		Frame tItemTrackFrame = SWT_AWT.new_Frame(tCompositeTrack);
		mItemTrack.setControl(tCompositeTrack);

		Panel tPanel = new Panel() {
			private static final long serialVersionUID = -1090345490358541801L;

			public void paint(Graphics2D g)
			{
				Dimension d = getSize();

				g.drawLine(0, 0, d.width, d.height);
				g.drawLine(d.width, 0, 0, d.height);
			}
		};
		tItemTrackFrame.add(tPanel);
	}

	/**
	 * Runs the command named by a control label. The visibility branches rely on the listener
	 * having updated the flags first, and unknown labels do nothing.
	 */
	public void action(String pAction) {
		System.out.println("action : " + pAction);
		if (pAction == null) return;
		synchronized (pAction) {
			// Clears all ten plotted series. The running averages mAVGaccel and mAVGgyro keep
			// their values.
			if (pAction.equals("reset")) {
				mCombiDatasets[0].getSeries(0).clear();
				mCombiDatasets[0].getSeries(1).clear();
				mCombiDatasets[0].getSeries(2).clear();
				mCombiDatasets[0].getSeries(3).clear();
				mCombiDatasets[0].getSeries(4).clear();
				mCombiDatasets[1].getSeries(0).clear();
				mCombiDatasets[1].getSeries(1).clear();
				mCombiDatasets[1].getSeries(2).clear();
				mCombiDatasets[1].getSeries(3).clear();
				mCombiDatasets[1].getSeries(4).clear();
				pack();

				restart();

			}
			else if (pAction.equals("save")) {
				try {
					// The file name carries the current time in milliseconds. The chart is
					// rendered at the fixed window size, and an IOException is wrapped so it can
					// leave the lambda; any failure only prints a message.
					File tFile = FFileUtils.createFile(new File("GsensorChart_" + System.currentTimeMillis() + ".png"));
					java.awt.EventQueue.invokeAndWait(() -> { // drawn on the AWT thread, where the chart is painted and changed
						try { ChartUtils.saveChartAsPNG(tFile, mChartCombi, fmGUIwidth, fmGUIheigth); } catch (java.io.IOException tEx) { throw new java.io.UncheckedIOException(tEx); }
					});
				}
				catch (Exception e) {
					System.out.println("Problem occurred creating chart.");
				}
			}
			else if (pAction.equals("start/stop")) {
				// The listener has already copied the new start/stop state into mStartStop.
				restart();
			}
			else if (pAction.equals("show(x,y,z)")) {
				mRendererAccel.setSeriesVisible(0, mShowDetail);
				mRendererAccel.setSeriesVisible(1, mShowDetail);
				mRendererAccel.setSeriesVisible(2, mShowDetail);
				mRendererGyro.setSeriesVisible(0, mShowDetail);
				mRendererGyro.setSeriesVisible(1, mShowDetail);
				mRendererGyro.setSeriesVisible(2, mShowDetail);
			}
			else if (pAction.equals("showABS")) {
				mRendererGyro.setSeriesVisible(3, mShowABS);
				mRendererAccel.setSeriesVisible(3, mShowABS);
			}
			else if (pAction.equals("showAVG")) {
				mRendererGyro.setSeriesVisible(4, mShowAVG);
				mRendererAccel.setSeriesVisible(4, mShowAVG);
			}

		}
	}

	/**
	 * Starts a thread on this object if none exists. Calling start() on a thread that was already
	 * started throws IllegalThreadStateException, and the catch block then starts a fresh thread.
	 */
	public void restart() {
		try {
			if (mThread == null) {
				mThread = new Thread(this);
				mThread.start();
			}
			if (mThread.isInterrupted()) {
				mThread.start();
			}
		} catch (Exception tEx) {
			tEx.printStackTrace();
			mThread = new Thread(this);
			try {
				mThread.start();
			} catch (Exception ttEx) {
				ttEx.printStackTrace();
			}
		}

	}

	@Override
	protected void createContents() {

	}

	/**
	 * pTime is not used. The value appears in the text field on the next refresh pass.
	 */
	public void updateTempValues(long pTime, double pTemp) {
		mTEMP = pTemp;
	}

	/**
	 * Single-sample form: min and max equal the value, so the deviation band has zero width.
	 */
	public void updateGyroValues(long pTime, double pX, double pY, double pZ) {
		updateGyroValues(pTime, pX, pY, pZ, pX, pY, pZ, pX, pY, pZ);
	}

	/**
	 * Samples are dropped while mStartStop is false. The ABS band is the vector length of the
	 * per-axis min and max values. The average update is avg = (sample + w * avg) / (w + 1), so
	 * with w = 10, a previous 0 and a magnitude of 70 it becomes 70 / 11, about 6.36.
	 */
	public void updateGyroValues(long pTime, double pX, double pY, double pZ, double pXmin, double pYmin, double pZmin, double pXmax, double pYmax, double pZmax) {
		if (mStartStop) {
			mCombiDatasets[1].getSeries(0).add(pTime, pX / mSCALEgyro, pXmin / mSCALEgyro, pXmax / mSCALEgyro);
			mCombiDatasets[1].getSeries(1).add(pTime, pY / mSCALEgyro, pYmin / mSCALEgyro, pYmax / mSCALEgyro);
			mCombiDatasets[1].getSeries(2).add(pTime, pZ / mSCALEgyro, pZmin / mSCALEgyro, pZmax / mSCALEgyro);

			double tGyro = vectABS(pX / mSCALEgyro, pY / mSCALEgyro, pZ / mSCALEgyro);
			double tGyroMin = vectABS(pXmin / mSCALEgyro, pYmin / mSCALEgyro, pZmin / mSCALEgyro);
			double tGyroMax = vectABS(pXmax / mSCALEgyro, pYmax / mSCALEgyro, pZmax / mSCALEgyro);
			mCombiDatasets[1].getSeries(3).add(pTime, tGyro, tGyroMin, tGyroMax);

			mAVGgyro = (((tGyro) + (mAVGwindow * mAVGgyro)) / (mAVGwindow + 1));
			// The average series has min = max = value, so it draws as a plain line.
			mCombiDatasets[1].getSeries(4).add(pTime, mAVGgyro, mAVGgyro, mAVGgyro);

		}
	}

	public void updateAccelValues(long pTime, double pX, double pY, double pZ) {
		updateAccelValues(pTime, pX, pY, pZ, pX, pY, pZ, pX, pY, pZ);
	}

	/**
	 * Same procedure as updateGyroValues, using collection 0 and mSCALEaccel. With the default
	 * factor, raw (0, 0, 1366.120218579235) plots Z and ABS as 1.0.
	 */
	public void updateAccelValues(long pTime, double pX, double pY, double pZ, double pXmin, double pYmin, double pZmin, double pXmax, double pYmax, double pZmax) {
		if (mStartStop) {
			mCombiDatasets[0].getSeries(0).add(pTime, pX / mSCALEaccel, pXmin / mSCALEaccel, pXmax / mSCALEaccel);
			mCombiDatasets[0].getSeries(1).add(pTime, pY / mSCALEaccel, pYmin / mSCALEaccel, pYmax / mSCALEaccel);
			mCombiDatasets[0].getSeries(2).add(pTime, pZ / mSCALEaccel, pZmin / mSCALEaccel, pZmax / mSCALEaccel);

			double tAccel = vectABS(pX / mSCALEaccel, pY / mSCALEaccel, pZ / mSCALEaccel);
			double tAccelMin = vectABS(pXmin / mSCALEaccel, pYmin / mSCALEaccel, pZmin / mSCALEaccel);
			double tAccelMax = vectABS(pXmax / mSCALEaccel, pYmax / mSCALEaccel, pZmax / mSCALEaccel);
			mCombiDatasets[0].getSeries(3).add(pTime, tAccel, tAccelMin, tAccelMax);

			mAVGaccel = (((tAccel) + (mAVGwindow * mAVGaccel)) / (mAVGwindow + 1));
			mCombiDatasets[0].getSeries(4).add(pTime, mAVGaccel, mAVGaccel, mAVGaccel);
		}
	}

	/**
	 * Only later samples use the new factor; points already plotted keep their old scaling.
	 */
	public void setScaleAccel(double pSCALEaccel) {
		mSCALEaccel = pSCALEaccel;
	}

	public void setScaleGyro(double pSCALEgyro) {
		mSCALEgyro = pSCALEgyro;
	}

	/**
	 * The window width is pDomainScale / pUpdateRate * 10,000,000, truncated to int; for example,
	 * 1000 ticks per second and scale 1.0 give 10000 ms. An update rate of 0 gives Infinity, which
	 * the cast turns into Integer.MAX_VALUE. The per-series item cap is not recomputed.
	 */
	public void setScaleDomain(int pUpdateRate, double pDomainScale) { // ticks p.sec.

		mDomainScale = pDomainScale;
		mUpdateRate = pUpdateRate;

		mDomainRange = (int) ((mDomainScale / mUpdateRate) * 10000000d);
		mDateXAxis.setFixedAutoRange(mDomainRange);
	}

	/**
	 * Sets both scale factors and the domain window in one call, using the same width formula as
	 * setScaleDomain.
	 */
	public void setScale(double pSCALEaccel, double pSCALEgyro, int pUpdateRate, double pDomainScale) {

		mSCALEgyro = pSCALEgyro;
		mSCALEaccel = pSCALEaccel;

		mDomainScale = pDomainScale;
		mUpdateRate = pUpdateRate;

		mDomainRange = (int) ((mDomainScale / mUpdateRate) * 10000000d);
		mDateXAxis.setFixedAutoRange(mDomainRange);
	}

	/**
	 * Euclidean length of the vector, for example (3, 4, 0) gives 5.
	 */
	public double vectABS(double pX, double pY, double pZ) {
		return (Math.sqrt((pX * pX) + (pY * pY) + (pZ * pZ)));
	}

}
