/*
 * Shows live GNSS status in a view with three parts: a two-column block of text labels for
 * position, fix, time, speed and dilution values; a per-satellite signal-strength bar chart; and a
 * polar sky plot of satellite positions. The last two sit in collapsible groups. Fix data comes
 * from the FGNSS held by the control, and the satellite list starts as its last list until
 * updateSat swaps it. The labels are refreshed through updateDetails, and both canvases draw into
 * an offscreen image that is then copied to the screen. Each group's collapsed state is read from
 * the config node when the contents are built and written back from the expand and collapse
 * callbacks.
 */
package de.jallefen.plugins.gnss;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.object.gnss.FGNSS;
import de.jallefen.object.gnss.FGNSSAT;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FControl;
import de.jallefen.plugins.gpsdetail.IPaint;
import de.jallefen.project.workbench.util.FColors;
import de.jallefen.project.workbench.util.FFonts;
import de.jallefen.util.FImageRegistry;
import de.jallefen.view.widgets.FCompoundGroup;
import de.jallefen.view.widgets.FSimpleView;
import de.jallefen.view.widgets.ICollapsedListener;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Registers itself as ICollapsedListener on both groups, so each expand or collapse is stored in
 * the config node under a per-group key.
 */
public class FGNSSView extends FSimpleView implements ICollapsedListener {

	/**
	 * Static, so it is shared by every instance; it is set as the signal canvas background, which
	 * doUpdateCanvas uses to fill the buffer.
	 */
	private static Color sBackgroundColor;
	
	
	private FImageRegistry mImageRegistry;
	private FCompoundGroup mSatelliteGroup;
	private Canvas mDetailsCanvas;
	private FCompoundGroup mGlobeGroup;
	private Canvas mCanvas;
	private IPaint mCanvasPaint;
	/**
	 * Set by makeCanvas and read by both doUpdateCanvas and doUpdateGlobCanvas to decide whether
	 * the offscreen buffer is filled before painting.
	 */
	private boolean mCanvasBackground;
	private Canvas mGlobCanvas;
	private IPaint mCanvasGlobPaint;
	/**
	 * A 7-point monospaced font, used for the view and for the text drawn on both canvases.
	 */
	private final Font mDefaultFont;
	
	private Label mLat;
	private Label mLon;
	private Label mALT;
	private Label mFix;
	private Label mDate;
	private Label mTime;
	private Label mSpeed;
	private Label mPDOP;
	private Label mHDOP;
	private Label mVDOP;
	private Label mSatNo;
	private Label mAVGSNR;
	/**
	 * Iterated by both paint methods; entries with an ID of zero or less are skipped there.
	 */
	private List<FGNSSAT> mSat;
	/**
	 * Supplies the label values and also mState, which picks the bar and marker colours of
	 * satellites used for the fix.
	 */
	private FGNSS mGNSS;

	/**
	 * With no saved node, the view is new, so the plugin name and the "gnss_show" create key are
	 * written into its config node.
	 */
	public FGNSSView(final FControl pControl, final FNode pSaved) {
		super(pControl, pSaved, SWT.BORDER | SWT.TITLE | SWT.CLOSE);
		setText("GNSS Details");
		if (pSaved == null) {
			getConfigNode().putProperty("plugin", pControl.getPlugin().getName());
			getConfigNode().putProperty("create", "gnss_show");
		}
		((FSwtApp) FApp.App).getShell().forceFocus();
		((FSwtApp) FApp.App).getShell().forceActive();

		// The minimum width of 280 matches the width hint set in createContents.
		setMinimumSize(280, 1);
		
		this.mDefaultFont = FFonts.getMonospacedFont(7, SWT.NONE);
		
		// Requires the control to be an FGNSSControl; any other control type fails the cast here.
		this.mGNSS = ((FGNSSControl) getControl()).getGNSS();
		this.mSat = this.mGNSS.getLast();
	}
	
	/**
	 * Only replaces the list reference; repainting is left to updateCanvas or updateGlobCanvas.
	 */
	public void updateSat(List<FGNSSAT> pSat) {		
		this.mSat = pSat;	
	}

	/**
	 * Builds the details block, then the signal group, then the globe group, stacked in a
	 * one-column grid. The create methods run only after all three containers exist, because they
	 * lay out into them.
	 */
	@Override
	protected void createContents() {
		
		this.mImageRegistry = FImageRegistry.getInstance();
		// Registers the globe pattern image under the key "globe_pattern", with a path built from
		// the application's "data" directory.
		this.mImageRegistry.addImage("globe_pattern", FApp.App.getPath("data")+"images/pattern/gpsglobe.png");
		
		setFont(this.mDefaultFont);
		
		GridLayout tGridLayout;
		GridData tGridData;

		tGridLayout = new GridLayout(1, false);	
		tGridLayout.verticalSpacing = 0;
		tGridLayout.marginWidth = 0;
		tGridLayout.marginHeight = 0;
		setLayout(tGridLayout);

		tGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tGridData.widthHint = 280;		
		setLayoutData(tGridData);

		// Compound Group Details
		this.mDetailsCanvas = new Canvas(this, SWT.NONE);
		
		// Compound Group Satellite
		this.mSatelliteGroup = new FCompoundGroup(this, SWT.NONE);
		this.mSatelliteGroup.setText("Signal Strength");
		
		// Compound Group Globe
		this.mGlobeGroup = new FCompoundGroup(this, SWT.NONE);
		this.mGlobeGroup.setText("Orbital Positions");
		
		
		// The order matters: each create method reaches its container through the fields assigned
		// just above.
		createDetailsView();
		createSatelliteView();
		createGlobeView();
	
		this.mSatelliteGroup.getCompositeExpanded().pack();
		this.mGlobeGroup.getCompositeExpanded().pack();
		
		// Only the stored value "1" collapses a group; expanded() writes "0" and collapsed()
		// writes "1".
		this.mSatelliteGroup.setCollapsed(getConfigNode().property("satgroup:collapsed").equals("1"));
		this.mGlobeGroup.setCollapsed(getConfigNode().property("globegroup:collapsed").equals("1"));
		
		// The listeners are added after the restore, so restoring the saved state cannot call
		// collapsed() or expanded() on this view.
		this.mSatelliteGroup.addListener(this);
		this.mGlobeGroup.addListener(this);
		
		pack();
		
		// After packing, the width is forced to 220 while x, y and height are kept; updateDetails
		// repeats this on every refresh.
		setBounds(this.getBounds().x, this.getBounds().y, 220, this.getBounds().height);
		
		this.mSatelliteGroup.getCompositeExpanded().pack();
		this.mGlobeGroup.getCompositeExpanded().pack();
		

	}

	/**
	 * The painter skips all drawing while the group is collapsed.
	 */
	private void createSatelliteView() {
		makeCanvas(this.mSatelliteGroup.getCompositeExpanded(), true, new IPaint() {
			@Override
			public void paint(final GC gc, final int x, final int y, final int width, final int height) {
				if(!mSatelliteGroup.isCollapsed()) {
					updateSatellites(gc);
				}				
			}
		});
	}

	/**
	 * With two columns, the twelve labels fill row by row: Lat|Lon, Alt|Fix, Date|UTC, Speed|PDOP,
	 * HDOP|VDOP and SATs|AVSNR. The texts set here are only captions until updateDetails replaces
	 * them.
	 */
	private void createDetailsView() { 

		GridData tGridData;
		final GridLayout tLayout = new GridLayout();
		tLayout.numColumns = 2;
		tLayout.horizontalSpacing = 10;
		tLayout.verticalSpacing = 0;
		tLayout.marginWidth = 0;
		tLayout.marginHeight = 0;
		
		tGridData = new GridData(SWT.FILL, SWT.FILL, true, false);		
		this.mDetailsCanvas.setLayout(tLayout);
		this.mDetailsCanvas.setLayoutData(tGridData);
				
		// Labels:
		tGridData = new GridData(GridData.FILL_HORIZONTAL);
		// A single GridData instance is shared by every label below.
		tGridData.horizontalSpan = 1;
		
		this.mLat = new Label(this.mDetailsCanvas, SWT.SHADOW_IN);
		this.mLat.setText("Lat:");
		this.mLat.setLayoutData(tGridData);
	
		this.mLon = new Label(this.mDetailsCanvas, SWT.SHADOW_IN);
		this.mLon.setText("Lon:");
		this.mLon.setLayoutData(tGridData);
		
		this.mALT = new Label(this.mDetailsCanvas, SWT.SHADOW_IN);
		this.mALT.setText("Alt:");
		this.mALT.setLayoutData(tGridData);
		
		this.mFix = new Label(this.mDetailsCanvas, SWT.SHADOW_IN);
		this.mFix.setText("Fix:");
		this.mFix.setLayoutData(tGridData);
		
		this.mDate = new Label(this.mDetailsCanvas, SWT.SHADOW_IN);
		this.mDate.setText("Date:");
		this.mDate.setLayoutData(tGridData);
		
		this.mTime = new Label(this.mDetailsCanvas, SWT.SHADOW_IN);
		this.mTime.setText("UTC:");
		this.mTime.setLayoutData(tGridData);
		
		this.mSpeed = new Label(this.mDetailsCanvas, SWT.SHADOW_IN);
		this.mSpeed.setText("Speed:");
		this.mSpeed.setLayoutData(tGridData);
		
		this.mPDOP = new Label(this.mDetailsCanvas, SWT.SHADOW_IN);
		this.mPDOP.setText("PDOP:");
		this.mPDOP.setLayoutData(tGridData);
		
		this.mHDOP = new Label(this.mDetailsCanvas, SWT.SHADOW_IN);
		this.mHDOP.setText("HDOP:");
		this.mHDOP.setLayoutData(tGridData);
		
		this.mVDOP = new Label(this.mDetailsCanvas, SWT.SHADOW_IN);
		this.mVDOP.setText("VDOP:");
		this.mVDOP.setLayoutData(tGridData);
		
		this.mSatNo = new Label(this.mDetailsCanvas, SWT.SHADOW_IN);
		this.mSatNo.setText("SATs:");
		this.mSatNo.setLayoutData(tGridData);
		
		this.mAVGSNR = new Label(this.mDetailsCanvas, SWT.SHADOW_IN);
		this.mAVGSNR.setText("AVSNR:");
		this.mAVGSNR.setLayoutData(tGridData);

						
	}
	
	/**
	 * Like the signal view, this paints nothing while its group is collapsed.
	 */
	private void createGlobeView() {
		final FGNSSControl tControl = (FGNSSControl) getControl();

		makeGlobCanvas(this.mGlobeGroup.getCompositeExpanded(), true, new IPaint() {
			@Override
			public void paint(final GC gc, final int x, final int y, final int width, final int height) {
				if(!mGlobeGroup.isCollapsed()) {
					updateGlobeView(gc);
				}				
			}
		});		
		
	}

	/**
	 * Draws one row per satellite whose ID is above zero: the ID text at the column x, then a bar
	 * from 26 px further right with the SNR written on it. A satellite with SNR 0 gets only its
	 * ID. Satellites used for the fix get an opaque red-to-green gradient when mState is "A" and a
	 * cyan bar at alpha 155 otherwise; unused satellites get a blue bar at alpha 100.
	 */
	public void updateSatellites(final GC gc) {

		int tStartX;
		int tBarWidth;
		int tDrawSNR;
		int tBarStart;
		int tCount = 0;
		// Each row is 11 px high; the 9 px bar starts 2 px below the top of its text.
		int tSpacer = 11; // Zeilenabstand
		// Bars are drawn at twice the clamped SNR value; for example, SNR 40 in a 280-px-wide area
		// gives a bar 80 px long.
		double tBarScale = 2; // line length scale
		
		gc.setAntialias(SWT.ON);

		gc.setFont(this.mDefaultFont); // Schriftart
		
		// Row positions come from the group's client area, not from the canvas that owns the GC.
		final Rectangle tDrawableArea = this.mSatelliteGroup.getClientArea();	
		tStartX = tDrawableArea.x; // Position links
		
		// Eintrag für jeden Sat
		for (final FGNSSAT ttSAT : this.mSat) {
			tBarStart = tStartX + 26;
			tDrawSNR = tBarStart + 2;
			
			gc.setAlpha(255); // Deckkraft
			gc.setForeground(FColors.GRAY); // Textfarbe
			// SNR Liste erstellen
			if (ttSAT.mSatID > 0) {
				gc.drawText(ttSAT.getID(), tStartX, tDrawableArea.y + tCount * tSpacer, true);
				
				if (ttSAT.mSNR > 0) {
						
					if (ttSAT.mUsed4Fix) {
						if (this.mGNSS.mState.equals("A")) {
						gc.setAlpha(255);
						// The clamp uses the unscaled SNR. For example, with width 60, start 26
						// and SNR 45, the test 71 > 60 gives 34, and the bar is then drawn 68 px
						// long.
						tBarWidth = (tBarStart + ttSAT.mSNR > tDrawableArea.width) ? (tDrawableArea.width - tBarStart) : ttSAT.mSNR;
						
						gc.setBackground(FColors.GREEN);
						gc.setForeground(FColors.RED);
						// With vertical set to false, the gradient runs left to right, from the
						// foreground (red) to the background (green).
						gc.fillGradientRectangle(tBarStart, tDrawableArea.y + 2 + tCount * tSpacer, (int) Math.round(tBarWidth * tBarScale), 9, false);
						gc.setForeground(FColors.BLACK);
						gc.drawText(String.valueOf(ttSAT.mSNR), tDrawSNR, tDrawableArea.y + tCount * tSpacer, true);
						} else {
							gc.setAlpha(155);
							tBarWidth = (tBarStart + ttSAT.mSNR > tDrawableArea.width) ? (tDrawableArea.width - tBarStart) : ttSAT.mSNR;
							
							gc.setBackground(FColors.CYAN);
							gc.fillGradientRectangle(tBarStart, tDrawableArea.y + 2 + tCount * tSpacer, (int) Math.round(tBarWidth * tBarScale), 9, false);
							gc.setForeground(FColors.DARK_GRAY);
							gc.drawText(String.valueOf(ttSAT.mSNR), tDrawSNR, tDrawableArea.y + tCount * tSpacer, true);
						}
					} else {
						gc.setAlpha(100);
						tBarWidth = (tBarStart + ttSAT.mSNR > tDrawableArea.width) ? (tDrawableArea.width - tBarStart) : ttSAT.mSNR;
						
						gc.setBackground(FColors.BLUE);
						gc.fillGradientRectangle(tBarStart, tDrawableArea.y + 2 + tCount * tSpacer, (int) Math.round(tBarWidth * tBarScale), 9, false);
						gc.setForeground(FColors.BLACK);
						gc.drawText(String.valueOf(ttSAT.mSNR), tDrawSNR, tDrawableArea.y + tCount * tSpacer, true);
						
						

					}
				}
				// The pre-increment means the 23rd row drawn makes tCount 23, which is above 22,
				// so the 24th satellite starts a new column 130 px to the right. Skipped IDs never
				// advance the count.
				if (++tCount > 22) {
					tStartX += 130;
					tCount = 0;
				}
			
			}			
		}
		gc.setAntialias(SWT.OFF);
		gc.dispose();
	}
	
	
	/**
	 * Queues the label refresh with asyncExec, so it can be called off the UI thread. The mGNSS
	 * fields are read when the runnable runs, not when this method is called.
	 */
	public void updateDetails() {		
		FSwtApp.SwtApp.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				
				FGNSSView.this.setBounds(FGNSSView.this.getBounds().x, FGNSSView.this.getBounds().y, 220, FGNSSView.this.getBounds().height);	

				// "%,.6f" uses the default locale for its decimal and grouping marks; for example,
				// 48.1234567 with direction N shows as 48.123457°N.
				FGNSSView.this.mLat.setText("Lat:         " + String.format("%,.6f", FGNSSView.this.mGNSS.mLatDeg) + "\u00b0" + FGNSSView.this.mGNSS.mLatDir);
				FGNSSView.this.mLon.setText("Lon:       " + String.format("%,.6f", FGNSSView.this.mGNSS.mLongDeg) + "\u00b0" + FGNSSView.this.mGNSS.mLongDir);
				FGNSSView.this.mALT.setText("Alt:         "+ FGNSSView.this.mGNSS.mAltitude + " " + FGNSSView.this.mGNSS.mAltitudeUnits);
				FGNSSView.this.mFix.setText("Fix:         "+ FGNSSView.this.mGNSS.mFixType);
				FGNSSView.this.mDate.setText("Date:      " + FGNSSView.this.mGNSS.mDateFormatted);
				FGNSSView.this.mTime.setText("UTC:       " + FGNSSView.this.mGNSS.mTimeFormatted);
				FGNSSView.this.mSpeed.setText("Speed:   " + FGNSSView.this.mGNSS.mSpeed + "m/s");
				FGNSSView.this.mPDOP.setText("PDOP:   "+ FGNSSView.this.mGNSS.mPDOP);
				FGNSSView.this.mHDOP.setText("HDOP:   "+ FGNSSView.this.mGNSS.mHDOP);
				FGNSSView.this.mVDOP.setText("VDOP:   "+ FGNSSView.this.mGNSS.mVDOP);
				FGNSSView.this.mSatNo.setText("SATs:      "+ FGNSSView.this.mGNSS.mSatsInView);
				// The caption set here is "~SNR:", replacing the initial "AVSNR:", and the value
				// shows two decimals.
				FGNSSView.this.mAVGSNR.setText("~SNR:     "+ String.format("%,.2f", FGNSSView.this.mGNSS.mAVGSNR));
			}
		});
	}

	/**
	 * Draws a sky plot: the centre is the zenith and the outer ring is the horizon. tDia is the
	 * client width minus 34 px, which leaves room for the 10-px-radius markers.
	 */
	public void updateGlobeView(final GC pGC) {

		int tParts; // radial segments
		int tTopLeft;
		
		double tDistance;
		double tAngle;
		int tScx;
		int tScy;
		final int tSatDia = 10;

		final int tDia = mGlobeGroup.getCompositeExpanded().getClientArea().width
				- (tSatDia * 3 + 4);
		pGC.setAntialias(SWT.ON);
		pGC.setForeground(FColors.DARK_GRAY);
		
		// draw latitude circles
		pGC.setFont(FFonts.getMonospacedFont(14, SWT.BOLD));
		tParts = 5;
		for (int i = 1; i <= tParts; i++) {
			// For tDia 226, tDia/2 is 113 and 113/5 is 22. Ring 1 is at 96 with size 45, and ring
			// 5 is at 8 with size 225, so all rings centre near 118.
			tTopLeft = (tDia / 2) - ((tDia / 2) / tParts * i) + 5;
			pGC.drawOval(tTopLeft, tTopLeft, ((tDia) / tParts) * i,
					((tDia) / tParts) * i);
		} // for

		// draw longitude lines
		for (int i = 0; i <= tParts + 1; i++) {
			// Iterations 1 to 6 give angles of 15° to 90°, and iteration 0 gives 180°. Each angle
			// also draws its mirror about the horizontal, so the plot gets diameters every 15°.
			tAngle = i > 0 ? (i * (Math.PI / 12d)) : (Math.PI);
			
			final int dx = ((int) ((tDia) / 2 * Math.cos(tAngle)));
			final int dy = ((int) ((tDia) / 2 * Math.sin(tAngle)));
			pGC.drawLine((tDia + (tSatDia)) / 2 + dx,(tDia + (tSatDia)) / 2 + dy,(tDia + (tSatDia)) / 2 - dx,(tDia + (tSatDia)) / 2 - dy);
			pGC.drawLine((tDia + (tSatDia)) / 2 + dx,(tDia + (tSatDia)) / 2 - dy,(tDia + (tSatDia)) / 2 - dx,(tDia + (tSatDia)) / 2 + dy);
		} // for


		pGC.setForeground(FColors.BLACK);
		
		pGC.setAntialias(SWT.OFF);
		
		// label north south east west
		pGC.drawText("N", tDia / 2, 8, true);
		pGC.drawText("S", tDia / 2, tDia - 18, true);
		pGC.drawText("E", tDia - 10, tDia / 2 - 4, true);
		pGC.drawText("W", 10, tDia / 2 - 4, true);
		
		pGC.setAntialias(SWT.ON);
		pGC.setFont(mDefaultFont);

		/*
		 * Sats
		 */
		for (final FGNSSAT ttSAT : this.mSat) {
			if (ttSAT.mSatID > 0) {
				// The radius shrinks linearly with elevation: an elevation of 90 lands on the
				// centre and 0 on the outer radius (tDia+10)/2.
				tDistance = (tDia + (tSatDia)) / 2.0 * (90 - ttSAT.mElevation) / 90d;
				// Using 90 minus the azimuth puts 0° (north) at the top and 90° (east) on the
				// right. For example, with centre 118, elevation 45 and azimuth 90, the distance
				// is 59, so the marker lands at (177, 118).
				tAngle = Math.toRadians(90 - ttSAT.mAzimuth);
				tScx = (tDia + (tSatDia)) / 2 + (int) (tDistance * Math.cos(tAngle));
				tScy = (tDia + (tSatDia)) / 2 - (int) (tDistance * Math.sin(tAngle));
					// Red is the default and stays for SNR 0. It also stays for a used satellite
					// whose mState is neither "A" nor "V".
					pGC.setBackground(FColors.RED);
					pGC.setForeground(FColors.BLACK);
					
					if (ttSAT.mSNR > 0 ) {
						
						if (ttSAT.mUsed4Fix && this.mGNSS.mState.equals("A") ) {
							
							pGC.setBackground(FColors.GREEN);
							pGC.setForeground(FColors.BLACK);
						} else if (ttSAT.mUsed4Fix && this.mGNSS.mState.equals("V")) {
							
							pGC.setBackground(FColors.CYAN);
							pGC.setForeground(FColors.WHITE);							
						} else if (!ttSAT.mUsed4Fix) {
							pGC.setBackground(FColors.BLUE);
							pGC.setForeground(FColors.WHITE);
						} 		

						} 
					// Fills a circle of diameter 20 centred on the satellite, then writes two
					// lines on it: the short type and the ID.
					pGC.fillOval(tScx - tSatDia, tScy - tSatDia, tSatDia * 2, tSatDia * 2);	
					int tXSpacing = tScx + 4 - tSatDia;
					pGC.drawText(ttSAT.getTypeShort(), tXSpacing, tScy - tSatDia - 1, true);
					pGC.drawText(ttSAT.mSatID + "", tXSpacing, tScy - 3, true);
				

			}
		}

		pGC.setAntialias(SWT.OFF);
		pGC.dispose();
	}


	/**
	 * Creates the signal canvas with NO_BACKGROUND, so SWT does not erase it before painting; the
	 * double-buffered copy covers its area instead. It fills and grabs space in its group with a
	 * 260x260 hint, and its paint events go to doUpdateCanvas.
	 */
	private void makeCanvas(final Composite pComp, final boolean pDrawBackground, final IPaint pIPaint) {
		
		pComp.setLayout(new GridLayout());
		final GridData tGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		final GridLayout tLayout = new GridLayout();
		tLayout.marginHeight = 0;
		tLayout.marginWidth = 0;
		tGridData.heightHint = 260;
		tGridData.widthHint = 260;
		this.mCanvas = new Canvas(pComp, SWT.NO_BACKGROUND);
		this.mCanvasBackground = pDrawBackground;
		this.mCanvas.setLayoutData(tGridData);
		this.mCanvas.setBackground(FGNSSView.sBackgroundColor);
		mCanvasPaint = pIPaint;

		this.mCanvas.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(final PaintEvent e) {
				FGNSSView.this.doUpdateCanvas(e.gc, e.x, e.y, e.width, e.height);
			}
		});

	}

	/**
	 * Double-buffered paint: an image the size of the client area is created, optionally filled,
	 * and drawn into by the stored painter, then copied at 0,0. The target is the event GC, or a
	 * fresh GC on the canvas when pGC is null, as it is from UpdateRunnable.
	 */
	private void doUpdateCanvas(final GC pGC, final int x, final int y, final int width,final int height) {
		final Rectangle r = this.mCanvas.getClientArea();

		// A zero-height client area is skipped, since SWT rejects an image with zero height.
		if (r.height > 0) {
			final Image tBufferImage = new Image(FSwtApp.SwtApp.getDisplay(), r);
			final GC tBufferGC = new GC(tBufferImage);
			// fill the background if it has to be erased
			if (this.mCanvasBackground) {
				tBufferGC.setBackground(this.mCanvas.getBackground());
				tBufferGC.fillRectangle(r);
			}
			final GC tCanvas = new GC(this.mCanvas);
			// The region arguments are passed on, but the painters built in this class ignore them
			// and redraw everything.
			mCanvasPaint.paint(tBufferGC, x, y, width, height);

			// draw BufferImage in Real GC or this.mCanvas GC
			final GC tGC = pGC != null ? pGC : tCanvas;
			tGC.drawImage(tBufferImage, 0, 0);
			if (pGC == null) {
				tGC.dispose();
			}
			tCanvas.dispose();
			tBufferGC.dispose();
			tBufferImage.dispose();
		}
	}

	/**
	 * Queues a full repaint with asyncExec, so it can be called from any thread.
	 */
	protected void updateCanvas() {
		final UpdateRunnable tRunnable = new UpdateRunnable();
		FSwtApp.SwtApp.getDisplay().asyncExec(tRunnable);
	}

	/**
	 * Queues a repaint of the given region; doUpdateCanvas still draws the whole buffer.
	 */
	protected void updateCanvas(final int x, final int y, final int width,
			final int height) {
		final UpdateRunnable tRunnable = new UpdateRunnable(x, y, width, height);
		FSwtApp.SwtApp.getDisplay().asyncExec(tRunnable);
	}
	
	/**
	 * Unlike makeCanvas, this does not grab extra space or set a background colour, so the globe
	 * stays at its 260x260 hint.
	 */
	private void makeGlobCanvas(final Composite pComp, final boolean pDrawBackground, final IPaint pIPaint) {

		pComp.setLayout(new GridLayout());
		final GridData tGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		final GridLayout tLayout = new GridLayout();
		tLayout.marginHeight = 0;
		tLayout.marginWidth = 0;
		tGridData.heightHint = 260;
		tGridData.widthHint = 260;
		this.mGlobCanvas = new Canvas(pComp, SWT.NO_BACKGROUND);		
		this.mGlobCanvas.setLayout(tLayout);
		this.mGlobCanvas.setLayoutData(tGridData);
		
		mCanvasGlobPaint = pIPaint;

		this.mGlobCanvas.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(final PaintEvent e) {
				FGNSSView.this.doUpdateGlobCanvas(e.gc, e.x, e.y, e.width, e.height);
			}
		});
	}

	/**
	 * Same double-buffering as doUpdateCanvas, applied to the globe canvas and its stored painter.
	 */
	private void doUpdateGlobCanvas(final GC pGC, final int x, final int y, final int width,final int height) {
		final Rectangle r = this.mGlobCanvas.getClientArea();

		if (r.height > 0) {
			final Image tBufferImage = new Image(FSwtApp.SwtApp.getDisplay(), r);
			final GC tBufferGC = new GC(tBufferImage);
			// fill the background if it has to be erased
			if (this.mCanvasBackground) {
				tBufferGC.setBackground(this.mGlobCanvas.getBackground());				 
				tBufferGC.fillRectangle(r);
			}
			final GC tGlob = new GC(mGlobCanvas);
			//Im ImageRectangel rechnen und anschließend auf mGlobCanvas kopieren
			mCanvasGlobPaint.paint(tBufferGC, x, y, width, height);

			// draw BufferImage in Real GC or this.mGlobCanvas GC
			final GC tGC = pGC != null ? pGC : tGlob;
			tGC.drawImage(tBufferImage, 0, 0);
			if (pGC == null) {
				tGC.dispose();
			}
			tBufferGC.dispose();
			tGlob.dispose();
			tBufferImage.dispose();
		}
	}

	/**
	 * Queues a full globe repaint on the UI thread.
	 */
	protected void updateGlobCanvas() {
		final GlobUpdater tRunnable = new GlobUpdater();
		FSwtApp.SwtApp.getDisplay().asyncExec(tRunnable);
	}

	protected void updateGlobCanvas(final int x, final int y, final int width,
			final int height) {
		final GlobUpdater tRunnable = new GlobUpdater(x, y, width, height);
		FSwtApp.SwtApp.getDisplay().asyncExec(tRunnable);
	}

	/**
	 * Runnable for asynchronous update of the canvas display
	 */
	private class UpdateRunnable implements Runnable {
		private int x;
		private int y;
		private int width;
		private int height;
		private final boolean full;

		UpdateRunnable() {
			this.full = true;
		}

		UpdateRunnable(final int x, final int y, final int width,
				final int height) {
			this.full = false;
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}

		@Override
		public void run() {
			// The view may be closed between queueing and running, and touching a disposed widget
			// throws, so the runnable returns early.
			if (isDisposed()) {
				return;
			}
			if (this.full) {
				final Point p = FGNSSView.this.mCanvas.getSize();
				FGNSSView.this.doUpdateCanvas(null, 0, 0, p.x, p.y);
			} else {
				FGNSSView.this.doUpdateCanvas(null, this.x, this.y, this.width,
						this.height);
			}
			// Afterwards the whole view is marked for repainting.
			FGNSSView.this.redraw();
		}
	}
	
	/**
	 * Runnable for asynchronous update of the globe canvas display
	 */
	private class GlobUpdater implements Runnable {
		private int x;
		private int y;
		private int width;
		private int height;
		private final boolean full;

		GlobUpdater() {
			this.full = true;
		}

		GlobUpdater(final int x, final int y, final int width,
				final int height) {
			this.full = false;
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}

		@Override
		public void run() {
			if (isDisposed()) {
				return;
			}
			if (this.full) {
				final Point p = FGNSSView.this.mGlobCanvas.getSize();
				FGNSSView.this.doUpdateGlobCanvas(null, 0, 0, p.x, p.y);
			} else {
				FGNSSView.this.doUpdateGlobCanvas(null, this.x, this.y, this.width,
						this.height);
			}
			FGNSSView.this.update();
		}
	}

	/**
	 * Only flushes pending paint requests; labels and the satellite list keep their values.
	 */
	@Override
	public void clear() {
		update();		
	}

	/**
	 * Groups other than the two created in createContents are ignored.
	 */
	@Override
	public void collapsed(FCompoundGroup pGroup) {
		if (pGroup.equals(this.mSatelliteGroup)) {
			getConfigNode().putProperty("satgroup:collapsed", "1");
		}
		else if (pGroup.equals(this.mGlobeGroup)) {
			getConfigNode().putProperty("globegroup:collapsed", "1");
		}
	}
		

	@Override
	public void expanded(FCompoundGroup pGroup) {
		if (pGroup.equals(this.mSatelliteGroup)) {
			getConfigNode().putProperty("satgroup:collapsed", "0");
		}
		else if (pGroup.equals(this.mGlobeGroup)) {
			getConfigNode().putProperty("globegroup:collapsed", "0");
		}	
	}

}
