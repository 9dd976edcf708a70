/*
 * Shows live GPS receiver state in one view with three collapsible groups: per-satellite signal
 * bars, a two-column table of position and fix values, and a polar sky plot that places satellites
 * by azimuth and elevation. All data comes from the view's FGpsDetailControl, which supplies
 * parallel arrays of satellite numbers, SNR, elevation and azimuth plus the latest RMC, GGA and
 * GSA sentence objects. Both canvases are double-buffered: a paint event, or a runnable queued by
 * updateCanvas/updateGlobCanvas, draws through an IPaint callback into an off-screen image that is
 * then copied to the screen. Colours follow one scheme throughout: used satellites are green when
 * the RMC state is "A" and cyan when it is "V", and unused ones are blue. Each group's collapsed
 * state is kept in the config node, read back in createContents and written by the
 * collapsed/expanded callbacks.
 */
package de.jallefen.plugins.gpsdetail;

import de.jallefen.app.EAppPlatform;
import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.object.gps.FGpsGpgga;
import de.jallefen.object.gps.FGpsGpgsa;
import de.jallefen.object.gps.FGpsGprmc;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FControl;
import de.jallefen.project.workbench.util.FColors;
import de.jallefen.project.workbench.util.FFonts;
import de.jallefen.util.FImageRegistry;
import de.jallefen.view.widgets.FCompoundGroup;
import de.jallefen.view.widgets.FSimpleView;
import de.jallefen.view.widgets.ICollapsedListener;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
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
 * Registers itself as the collapse listener of its own three groups, so it can store their state
 * under the same keys it reads at startup.
 */
public class FGpsDetailView1 extends FSimpleView implements ICollapsedListener {

	private FImageRegistry mImageRegistry;
	private FCompoundGroup mSatelliteGroup;
	private FCompoundGroup mDetailsGroup;
	private FCompoundGroup mGlobeGroup;
	/**
	 * Value labels of the details table, in the same order as tKeys in createDetailsView and
	 * tValues in updateDetails.
	 */
	private List<Label> mDetailsValues;
	/**
	 * One label per satellite slot, shown in place of the bars while the satellite group is
	 * collapsed; index i matches index i of the satellite vector.
	 */
	private List<Label> mCompressedValues;

	private Canvas mCanvas;
	/**
	 * Draws the satellite bars into the buffer that doUpdateCanvas supplies.
	 */
	private IPaint mCanvasPaint;

	private Canvas mGlobCanvas;
	private static Color sBackgroundColor;
	/**
	 * Set by makeCanvas but also read by doUpdateGlobCanvas, so this one flag decides whether both
	 * buffers are cleared first.
	 */
	private boolean mCanvasBackground;
	private IPaint mCanvasGlobPaint;

	public FGpsDetailView1(FControl pControl, FNode pSaved) {
		super(pControl, pSaved, 2144);
		/* set view title */
		setText("GPS Details");

		// Only a new view with no saved node writes the plugin name and the "create" key; a view
		// restored from pSaved keeps the properties already stored there.
		if (pSaved == null) {
			getConfigNode().putProperty("plugin", pControl.getPlugin().getName());
			getConfigNode().putProperty("create", "gps_show");
		}

		((FSwtApp) FApp.App).getShell().forceFocus();
		((FSwtApp) FApp.App).getShell().forceActive();

		// No minimum size is set on Linux; on other platforms the width is held to at least 200
		// pixels.
		if (FApp.getPlatform() != EAppPlatform.LINUX) {
			setMinimumSize(200, 1);
		}
	}

	@Override
	protected void createContents() {

		mImageRegistry = FImageRegistry.getInstance();
		mImageRegistry.addImage("globe_pattern", FApp.App.getPath("data") + "images/pattern/gpsglobe.png");

		/* set window layout */
		setLayout(new GridLayout(1, false));

		/* create sub views */
		mSatelliteGroup = new FCompoundGroup(this, SWT.NONE);
		mSatelliteGroup.setText("Signal Strength");

		mDetailsGroup = new FCompoundGroup(this, SWT.NONE);
		mDetailsGroup.setText("GPS Details");

		mGlobeGroup = new FCompoundGroup(this, SWT.NONE);
		mGlobeGroup.setText("Orbital Positions");

		// The groups must exist before these calls because each one builds into a group's
		// composites, and createSatelliteView must run before createGlobeView because only
		// makeCanvas sets mCanvasBackground.
		createSatelliteView();
		createDetailsView();
		createGlobeView();

		/* pack groups */
		mSatelliteGroup.getCompositeExpanded().pack();
		mDetailsGroup.getCompositeExpanded().pack();
		mGlobeGroup.getCompositeExpanded().pack();

		// Only the stored value "1" collapses a group; any other value leaves it expanded.
		mSatelliteGroup.setCollapsed(getConfigNode().property("satgroup:collapsed").equals("1") ? true : false);
		mDetailsGroup.setCollapsed(getConfigNode().property("detailsgroup:collapsed").equals("1") ? true : false);
		mGlobeGroup.setCollapsed(getConfigNode().property("globegroup:collapsed").equals("1") ? true : false);

		// Listeners are added after the restored state is applied, so restoring cannot reach
		// collapsed/expanded on this view.
		mSatelliteGroup.addListener(this);
		mDetailsGroup.addListener(this);
		mGlobeGroup.addListener(this);

		pack();
	}

	private void createSatelliteView() {
		final FGpsDetailControl tControl = (FGpsDetailControl) getControl();
		// The bar painter only draws while the group is expanded; when collapsed it refreshes the
		// compact number labels.
		makeCanvas(mSatelliteGroup.getCompositeExpanded(), true, new IPaint() {
			@Override
			public void paint(GC pGC, int pX, int pY, int pWidth, int pHeight) {
				if (!mSatelliteGroup.isCollapsed()) {
					updateSatellites(pGC, tControl.getSatVector(), tControl.getSNRVector());
				} else {
					updateSatLabel();
				}
			}
		});

		int[] tSatVec = tControl.getSatVector();

		// One equal-width column per satellite slot with no margins keeps all compact labels in a
		// single row. The column count is fixed here, so later satellite vectors must keep this
		// length for satLabelUpdate's indexes to be valid.
		GridLayout tLayout = new GridLayout(tSatVec.length, true);
		tLayout.marginHeight = 0;
		tLayout.marginWidth = 0;
		mSatelliteGroup.getCompositeCollapsed().setLayout(tLayout);

		mCompressedValues = new ArrayList<Label>();
		for (int i = 0; i < tSatVec.length; i++) {
			Label tLabel = new Label(mSatelliteGroup.getCompositeCollapsed(), 4);
			tLabel.setText(String.valueOf(tSatVec[i]));
			tLabel.setFont(FFonts.Default_7);
			mCompressedValues.add(tLabel);
			tLabel.pack();
		}
	}

	private void updateSatLabel() {
		FGpsDetailControl tControl = (FGpsDetailControl) getControl();

		int[] tSatVec = tControl.getSatVector();

		// Recolours every slot and then packs the whole view, because label texts can change
		// width.
		for (int i = 0; i < tSatVec.length; i++) {
			satLabelUpdate(tControl, tSatVec, i);
		}
		pack();
	}

	private void satLabelUpdate(FGpsDetailControl pControl, int[] pSatVec, int pI) {
		if (!getShell().isDisposed()) {
			// Only positive satellite numbers get a colour; zero or negative slots show "--" in
			// black.
			if (pSatVec[pI] > 0) {
				/* satellites in use */
				if (pControl.satIsInUse(pSatVec[pI])) {
					// A used satellite whose RMC state is neither "A" nor "V" is left untouched
					// and keeps its previous text and colour.
					if (pControl.getGpsRmc().mState.equals("A")) {
						/* state: "A"-Active Fix, "V"-Fix not Valid */
						updateCompresValues(pSatVec, pI, FColors.DARK_GREEN);
					}

					if (pControl.getGpsRmc().mState.equals("V")) {
						updateCompresValues(pSatVec, pI, FColors.CYAN);
					}

					/* satellites not in use */
				} else if (!pControl.satIsInUse(pSatVec[pI])) {
					updateCompresValues(pSatVec, pI, FColors.BLUE);
				}

				/* no data - detected but no signal value */
			} else {
				mCompressedValues.get(pI).setForeground(FColors.BLACK);
				mCompressedValues.get(pI).setText("--");
				mCompressedValues.get(pI).pack();
			}
		}
	}

	private void updateCompresValues(int[] pSatVec, int pI, final Color pColors) {
		mCompressedValues.get(pI).setForeground(pColors);
		// The label shows the satellite number, not its SNR.
		mCompressedValues.get(pI).setText(String.valueOf(pSatVec[pI]));
		mCompressedValues.get(pI).pack();
	}

	private void createDetailsView() {
		GridLayout tLayout = new GridLayout();
		tLayout.numColumns = 2;
		tLayout.horizontalSpacing = 12;
		tLayout.verticalSpacing = 0;
		tLayout.marginLeft = 5;

		mDetailsGroup.getCompositeExpanded().setLayout(tLayout);

		// The row order here must match tValues in updateDetails, since values are written by
		// index.
		final String[] tKeys = { "Lat", "Long", "Alt", "Fix", "PDOP", "HDOP", "VDOP", "Date", "UTC", "Speed" };

		mDetailsValues = new ArrayList<Label>();

		for (int i = 0; i < tKeys.length; i++) {
			// Each pass adds a key label and then an empty value label, which fills one row of the
			// two-column grid.
			new Label(mDetailsGroup.getCompositeExpanded(), 4).setText(tKeys[i]);
			mDetailsValues.add(new Label(mDetailsGroup.getCompositeExpanded(), 4));
		}

		// The table is refreshed on every repaint of the expanded composite, and only while the
		// group is expanded.
		mDetailsGroup.getCompositeExpanded().addPaintListener(new PaintListener() {
			// The control is looked up once, when the listener is created.
			FGpsDetailControl tControl = (FGpsDetailControl) getControl();

			@Override
			public void paintControl(PaintEvent pE) {
				if (!mDetailsGroup.isCollapsed())
					updateDetails(tControl.getGpsRmc(), tControl.getGpsGga(), tControl.getGpsGsa());
			}
		});
	}

	private void createGlobeView() {
		final FGpsDetailControl tControl = (FGpsDetailControl) getControl();
		makeGlobCanvas(mGlobeGroup.getCompositeExpanded(), true, new IPaint() {
			@Override
			public void paint(GC pGC, int pX, int pY, int pWidth, int pHeight) {
				if (!mGlobeGroup.isCollapsed())
					updateGlobeView(pGC, tControl.getSatVector(), tControl.getElvVector(), tControl.getAziVector(),
							tControl.getSNRVector());
			}
		});
	}

	public void updateSatellites(GC pGC, int[] pSatVectors, int[] pSnrVectors) {
		/* enable anti-aliasing */
		pGC.setAntialias(SWT.ON);

		/* set font */
		pGC.setFont(FFonts.Default_6);

		// Each satellite gets an 11-pixel row, so slot i is drawn at y + i*11.
		int tSpacer = 11;

		Rectangle tDrawableArea = mSatelliteGroup.getClientArea();
		// Bars start 20 pixels in, to the right of the satellite number column.
		int tStartX = tDrawableArea.x + 20;
		int tBarWidth = 0;

		FGpsDetailControl tControl = (FGpsDetailControl) getControl();

		for (int i = 0; i < pSatVectors.length; i++) {
			pGC.setAlpha(255);
			pGC.setForeground(FColors.GRAY);

			// draw satellite number
			if (pSatVectors[i] > 0) {
				// Unknown satellite numbers (zero or negative) are drawn as "??" two pixels
				// further left.
				pGC.drawText(String.valueOf(pSatVectors[i]), tDrawableArea.x + 2, tDrawableArea.y + (i * tSpacer), true);
			} else {
				pGC.drawText("??", tDrawableArea.x, tDrawableArea.y + (i * tSpacer), true);
			}

			// The bar and SNR text appear only for positive SNR; the row still shows its satellite
			// number.
			if (pSnrVectors[i] > 0) {
				int tDrawPosX = tDrawableArea.x + 22;

				/* satellites in use */
				if (tControl.satIsInUse(pSatVectors[i])) {

					if (tControl.getGpsRmc().mState.equals("A")) {
						pGC.setAlpha(255);
						/* state: "A"-Active Fix, "V"-Fix not Valid */

						/* detect to long signales for graphic */
						tBarWidth = ((tStartX + pSnrVectors[i]) > tDrawableArea.width) ? (tDrawableArea.width - tStartX)
								: pSnrVectors[i];

						// The bar is tBarWidth*3 pixels wide and 9 high, as a horizontal gradient
						// from foreground to background, here red to green. With a client x of 0
						// and width of 200, tStartX is 20, so an SNR of 45 stays under the cap and
						// gives a 135-pixel bar from x 20.
						pGC.setBackground(FColors.GREEN);
						pGC.setForeground(FColors.RED);
						pGC.fillGradientRectangle(tStartX, tDrawableArea.y + 2 + (i * tSpacer), tBarWidth * 3, 9, false);
						pGC.setForeground(FColors.BLACK);
						pGC.drawText(String.valueOf(pSnrVectors[i]), tDrawPosX, tDrawableArea.y + (i * tSpacer), true);
					} else if (tControl.getGpsRmc().mState.equals("V")) {
						// The foreground is still the gray set at the top of the loop, so a "V"
						// bar fades from gray to cyan at alpha 155.
						pGC.setAlpha(155);

						/* detect to long signales for graphic */
						tBarWidth = ((tStartX + pSnrVectors[i]) > tDrawableArea.width) ? (tDrawableArea.width - tStartX)
								: pSnrVectors[i];

						pGC.setBackground(FColors.CYAN);
						pGC.fillGradientRectangle(tStartX, tDrawableArea.y + 2 + (i * tSpacer), tBarWidth * 3, 9, false);
						pGC.setForeground(FColors.DARK_GRAY);
						pGC.drawText(String.valueOf(pSnrVectors[i]), tDrawPosX, tDrawableArea.y + (i * tSpacer), true);
					}
					/* satellites not in use */

				} else if (!tControl.satIsInUse(pSatVectors[i])) {
					// Unused satellites get a gray-to-blue bar at alpha 100; a used satellite
					// whose state is neither "A" nor "V" gets no bar.
					pGC.setAlpha(100);

					/* detect to long signales for graphic */
					tBarWidth = ((tStartX + pSnrVectors[i]) > tDrawableArea.width) ? (tDrawableArea.width - tStartX)
							: pSnrVectors[i];

					pGC.setBackground(FColors.BLUE);
					pGC.fillGradientRectangle(tStartX, tDrawableArea.y + 2 + (i * tSpacer), tBarWidth * 3, 9, false);
					pGC.setForeground(FColors.BLACK);
					pGC.drawText(String.valueOf(pSnrVectors[i]), tDrawPosX, tDrawableArea.y + (i * tSpacer), true);
				}
			}
		}

		/* disable anti-aliasing */
		pGC.setAntialias(SWT.OFF);
		// The GC passed in is disposed here, so it cannot be drawn on after this call returns.
		pGC.dispose();
	}

	public void updateDetails(final FGpsGprmc pGprmc, final FGpsGpgga pGpgga, final FGpsGpgsa pGpgsa) {

		// Nothing is shown until both RMC and GSA data exist; GGA is optional, and without it the
		// altitude shows 0.0 with no unit.
		if ((pGprmc != null) && (pGpgsa != null)) {
			// Label changes are queued on the SWT display thread, which is the only thread allowed
			// to modify widgets; they run later.
			FSwtApp.SwtApp.getDisplay().asyncExec(new Runnable() {

				@Override
				public void run() {
					double tAltitude = ((pGpgga != null) ? pGpgga.mAltitude : 0);
					String tAltitudeUnits = (pGpgga != null) ? pGpgga.mAltitudeUnits : ""; //$NON-NLS-1$
					String tLongitude = ""; //$NON-NLS-1$
					String tLatitude = ""; //$NON-NLS-1$

					// tLongitude is filled from mLatDeg and goes to the Lat row, while tLatitude
					// takes mLongDeg for the Long row.
					tLongitude = String.valueOf(pGprmc.mLatDeg);
					// Strings longer than nine characters are cut to eight, so "52.5200066"
					// becomes "52.52000", while a nine-character string is kept whole.
					tLongitude = (tLongitude.length() > 9) ? tLongitude.substring(0, 8) : tLongitude;

					tLatitude = String.valueOf(pGprmc.mLongDeg);
					tLatitude = (tLatitude.length() > 9) ? tLatitude.substring(0, 8) : tLatitude;

					String[] tValues = {
							/* latitude (NS) */
							tLongitude + "\u00B0 " + pGprmc.mLatDir, //$NON-NLS-1$
							/* longitude (EW) */
							tLatitude + "\u00B0 " + pGprmc.mLongDir, //$NON-NLS-1$
							/* altitude */
							tAltitude + " " + tAltitudeUnits, //$NON-NLS-1$
							/* active-fix */
							pGpgsa.mFixType,
							/* PDOP */
							pGpgsa.mPDOP,
							/* HDOP */
							pGpgsa.mHDOP,
							/* VDOP */
							pGpgsa.mVDOP,
							/* date */
							pGprmc.mDateFormatted,
							/* UTC time format */
							pGprmc.mTimeFormatted,
							/* speed */
							pGprmc.mSpeed };

					for (int i = 0; i < tValues.length; i++) {
						// The view may be disposed before this queued code runs, so each label
						// write checks first.
						if (!isDisposed()) {
							mDetailsValues.get(i).setText(tValues[i]);
							mDetailsValues.get(i).pack();
						}
					}
				}
			});
		}
	}

	public void updateGlobeView(GC pGC, int[] pSatVector, int[] pElvVector, int[] pAziVector, int[] pSnrVector) {
		// The plot diameter is the composite's client width less 25 pixels of room for the compass
		// letters.
		int tDia = (mGlobeGroup.getCompositeExpanded().getClientArea().width) - 25;

		pGC.setAntialias(SWT.ON);
		pGC.setForeground(FColors.DARK_GRAY);

		int tParts = 5;

		/* draw concentric circles */
		for (int i = 1; i <= tParts; i++) {
			// Circle i has diameter tDia/5*i and stays centred: with tDia 150, circle 5 is 150
			// wide at top-left 5 and circle 1 is 30 wide at top-left 65, both centred on 80.
			int tTopLeft = (tDia / 2) - ((tDia / 2) / tParts * i) + 5;
			pGC.drawOval(tTopLeft, tTopLeft, tDia / tParts * i, tDia / tParts * i);
		}

		/* draw radials in angles */
		for (int i = 0; i <= tParts + 1; i++) {

			// Passes 1 to 6 step by 0.2618 rad up to about 1.5708 rad (vertical); pass 0 uses PI,
			// giving a horizontal line.
			double tAngle = (i > 0) ? 0.2617993877991494 * i : Math.PI;

			int dx = (int) ((tDia / 2) * Math.cos(tAngle));
			int dy = (int) ((tDia / 2) * Math.sin(tAngle));

			// Each pass draws two full diameters through the centre (tDia+10)/2, mirrored across
			// the horizontal axis, so the six angles cover all four quadrants.
			pGC.drawLine((tDia + 10) / 2 + dx, (tDia + 10) / 2 + dy, (tDia + 10) / 2 - dx, (tDia + 10) / 2 - dy);
			pGC.drawLine((tDia + 10) / 2 + dx, (tDia + 10) / 2 - dy, (tDia + 10) / 2 - dx, (tDia + 10) / 2 + dy);
		}

		pGC.setForeground(FColors.BLACK);
		pGC.drawText("N", tDia / 2, -4, true);

		pGC.drawText("S", (tDia / 2) + 4, tDia + 4, true);

		pGC.drawText("E", tDia + 8, (tDia / 2) + 3, true);

		pGC.drawText("W", 0, (tDia / 2) + 3, true);

		pGC.setFont(FFonts.Default_6);

		// Adding 10 makes tDia/2 equal the centre used for the grid: 150 becomes 160, giving
		// centre 80.
		tDia += 10;

		if (pSatVector != null) {
			FGpsDetailControl tControl = (FGpsDetailControl) getControl();

			for (int i = 0; i < pSatVector.length; i++) {
				if (pSatVector[i] > 0) {

					// The distance from the centre shrinks as elevation grows: 90 degrees lands at
					// the centre, 0 degrees at 80 pixels with tDia 160, and 45 degrees at 40
					// pixels.
					double tDistance = (((tDia / 2d) * (90 - pElvVector[i])) / 90d);
					// Using 90 minus the azimuth, with y subtracted below, puts azimuth 0 straight
					// up under "N" and azimuth 90 to the right under "E".
					double tAngle = Math.toRadians(90 - pAziVector[i]);

					int tSatDia = 8;
					int mCircleRadius;
					mCircleRadius = tDia / 2 - tSatDia;

					int tScx = (tDia / 2) + (int) (tDistance * Math.cos(tAngle));
					int tScy = (tDia / 2) - (int) (tDistance * Math.sin(tAngle));

					// Red is the default, which stays for satellites with no positive SNR and for
					// used ones whose state is neither "A" nor "V".
					pGC.setBackground(FColors.RED);
					pGC.setForeground(FColors.BLACK);

					if (pSnrVector[i] > 0) {
						/* satellites is use */
						if (tControl.satIsInUse(pSatVector[i]) && tControl.getGpsRmc().mState.equals("A")) {
							/* state: "A"-Active Fix, "V"-Fix not Valid */
							pGC.setBackground(FColors.GREEN);
							pGC.setForeground(FColors.BLACK);
						} else if (tControl.satIsInUse(pSatVector[i]) && tControl.getGpsRmc().mState.equals("V")) {
							pGC.setBackground(FColors.CYAN);
							pGC.setForeground(FColors.WHITE);
						} else if (!tControl.satIsInUse(pSatVector[i])) {
							pGC.setBackground(FColors.BLUE);
							pGC.setForeground(FColors.WHITE);
						}
					}

					// A 16-pixel disc is centred on the computed point.
					pGC.fillOval(tScx - tSatDia, tScy - tSatDia, tSatDia * 2, tSatDia * 2);

					// Two-digit numbers start three pixels further left than one-digit ones, so
					// both sit roughly centred in the disc.
					int tXSpacing = (pSatVector[i] > 9) ? (tScx + 3 - tSatDia) : (tScx + 6 - tSatDia);

					pGC.drawText(String.valueOf(pSatVector[i]), tXSpacing, tScy + 2 - tSatDia, true);
				}
			}
		}

		pGC.setAntialias(SWT.OFF);
		pGC.dispose();
	}

	// **************************************************************************
	//
	// Updating the canvas
	//
	// **************************************************************************

	private void makeCanvas(Composite pComp, boolean pDrawBackground, IPaint pIPaint) {
		// The canvas fills its group, asking for 145 pixels of height.
		pComp.setLayout(new GridLayout());
		GridData tGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tGridData.heightHint = 145;

		// NO_BACKGROUND stops the canvas from clearing itself before each paint, since the
		// buffered image covers the whole area.
		mCanvas = new Canvas(pComp, SWT.NO_BACKGROUND);
		mCanvasBackground = pDrawBackground;

		mCanvas.setLayout(new GridLayout());
		mCanvas.setLayoutData(tGridData);

		mCanvas.setBackground(sBackgroundColor);
		mCanvasPaint = pIPaint;

		mCanvas.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				doUpdateCanvas(e.gc, e.x, e.y, e.width, e.height);
			}
		});
	}

	/**
	 * Allocates a client-area-sized image on every call, lets the painter draw into it, copies it
	 * to the screen at 0,0 and frees all GCs and the image.
	 */
	private void doUpdateCanvas(GC pGC, int pX, int pY, int pWidth, int pHeight) {
		Rectangle r = mCanvas.getClientArea();
		// An empty client area is skipped, because SWT rejects an Image with zero height.
		if (r.height > 0) {
			Image tBufferImage = new Image(FSwtApp.SwtApp.getDisplay(), r);
			GC tBufferGC = new GC(tBufferImage);
			if (mCanvasBackground) {
				tBufferGC.setBackground(mCanvas.getBackground());
				tBufferGC.fillRectangle(r);
			}

			GC tCanvas = new GC(mCanvas);
			mCanvasPaint.paint(tBufferGC, pX, pY, pWidth, pHeight);
			// Inside a paint event the event's GC is used; for calls queued from updateCanvas a
			// new GC on the canvas draws directly.
			GC tGC = (pGC != null) ? pGC : tCanvas;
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
	 * Queues a full-canvas repaint through asyncExec, so it may be called from any thread.
	 */
	protected void updateCanvas() {
		UpdateRunnable tRunnable = new UpdateRunnable();
		FSwtApp.SwtApp.getDisplay().asyncExec(tRunnable);
	}

	protected void updateCanvas(int pX, int pY, int pWidth, int pHeight) {
		UpdateRunnable tRunnable = new UpdateRunnable(pX, pY, pWidth, pHeight);
		FSwtApp.SwtApp.getDisplay().asyncExec(tRunnable);
	}

	/**
	 * Carries either a full-canvas request or a region to the display thread.
	 */
	private class UpdateRunnable implements Runnable {
		private int x;
		private int y;
		private int width;
		private int height;
		private boolean full;

		UpdateRunnable() {
			full = true;
		}

		UpdateRunnable(int pX, int pY, int pWidth, int pHeight) {
			full = false;
			this.x = pX;
			this.y = pY;
			this.width = pWidth;
			this.height = pHeight;
		}

		@Override
		public void run() {
			// The view may be closed between queueing and running.
			if (isDisposed())
				return;

			if (full) {
				Point p = mCanvas.getSize();
				doUpdateCanvas(null, 0, 0, p.x, p.y);
			} else {
				doUpdateCanvas(null, x, y, width, height);
			}
			// After drawing directly it also schedules a normal repaint of the view.
			redraw();
		}
	}

	// **************************************************************************
	//
	// Updating the Globe Canvas
	//
	// **************************************************************************

	private void makeGlobCanvas(Composite pComp, boolean pDrawBackground, IPaint pIPaint) {
		pComp.setLayout(new GridLayout());
		// Unlike the bar canvas, the globe canvas keeps a fixed 175-pixel square and does not grab
		// extra space.
		GridData tGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		GridLayout tLayout = new GridLayout();

		tLayout.marginHeight = 0;
		tLayout.marginWidth = 0;
		tGridData.heightHint = 175;
		tGridData.widthHint = 175;

		mGlobCanvas = new Canvas(pComp, SWT.NO_BACKGROUND);

		mGlobCanvas.setLayout(tLayout);
		mGlobCanvas.setLayout(new GridLayout());
		mGlobCanvas.setLayoutData(tGridData);

		mCanvasGlobPaint = pIPaint;

		mGlobCanvas.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				doUpdateGlobCanvas(e.gc, e.x, e.y, e.width, e.height);
			}
		});
	}

	private void doUpdateGlobCanvas(GC pGC, int pX, int pY, int pWidth, int pHeight) {
		Rectangle r = mGlobCanvas.getClientArea();
		if (r.height > 0) {
			Image tBufferImage = new Image(FSwtApp.SwtApp.getDisplay(), r);
			GC tBufferGC = new GC(tBufferImage);

			// This uses mCanvasBackground, set by makeCanvas for the satellite canvas.
			if (mCanvasBackground) {
				tBufferGC.setBackground(mGlobCanvas.getBackground());
				tBufferGC.fillRectangle(r);
			}

			GC tGlob = new GC(mGlobCanvas);
			mCanvasGlobPaint.paint(tBufferGC, pX, pY, pWidth, pHeight);
			GC tGC = (pGC != null) ? pGC : tGlob;
			tGC.drawImage(tBufferImage, 0, 0);
			if (pGC == null) {
				tGC.dispose();
			}
			tBufferGC.dispose();
			tGlob.dispose();
			tBufferImage.dispose();
		}
	}

	protected void updateGlobCanvas() {
		GlobUpdater tRunnable = new GlobUpdater();
		FSwtApp.SwtApp.getDisplay().asyncExec(tRunnable);
	}

	protected void updateGlobCanvas(int pX, int pY, int pWidth, int pHeight) {
		GlobUpdater tRunnable = new GlobUpdater(pX, pY, pWidth, pHeight);
		FSwtApp.SwtApp.getDisplay().asyncExec(tRunnable);
	}

	/**
	 * Same request carrier as UpdateRunnable, but for the globe canvas, and it ends with update()
	 * rather than redraw().
	 */
	private class GlobUpdater implements Runnable {
		private int x;
		private int y;
		private int width;
		private int height;
		private boolean full;

		GlobUpdater() {
			full = true;
		}

		GlobUpdater(int pX, int pY, int pWidth, int pHeight) {
			full = false;
			this.x = pX;
			this.y = pY;
			this.width = pWidth;
			this.height = pHeight;
		}

		@Override
		public void run() {
			if (isDisposed())
				return;

			if (full) {
				Point p = mGlobCanvas.getSize();
				doUpdateGlobCanvas(null, 0, 0, p.x, p.y);
			} else {
				doUpdateGlobCanvas(null, x, y, width, height);
			}
			update();
		}
	}

	/* ********************************************************************* */

	@Override
	public void clear() {
		((FGpsDetailControl) getControl()).resetValues();
		// The control's values are reset first, so any repaint that follows draws from the reset
		// data.
		update();
	}

	@Override
	public void collapsed(FCompoundGroup pGroup) {

		// Writes "1" under the key that createContents reads; groups other than these three are
		// ignored.
		if (pGroup.equals(mSatelliteGroup)) {
			getConfigNode().putProperty("satgroup:collapsed", "1");
		} else if (pGroup.equals(mDetailsGroup)) {
			getConfigNode().putProperty("detailsgroup:collapsed", "1");
		} else if (pGroup.equals(mGlobeGroup)) {
			getConfigNode().putProperty("globegroup:collapsed", "1");
		}
	}

	@Override
	public void expanded(FCompoundGroup pGroup) {
		// Writes "0", so the group starts expanded the next time the view is built.
		if (pGroup.equals(mSatelliteGroup)) {
			getConfigNode().putProperty("satgroup:collapsed", "0");
		} else if (pGroup.equals(mDetailsGroup)) {
			getConfigNode().putProperty("detailsgroup:collapsed", "0");
		} else if (pGroup.equals(mGlobeGroup)) {
			getConfigNode().putProperty("globegroup:collapsed", "0");
		}
	}
}
