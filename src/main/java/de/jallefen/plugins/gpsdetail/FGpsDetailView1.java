/*
 * Shows live GPS status in three collapsible groups: signal-strength bars that fold down to a row
 * of coloured satellite numbers, a two-column table of position and fix values, and a polar sky
 * plot of satellites placed by elevation and azimuth. Every paint pulls fresh satellite vectors
 * and sentence objects from the FGpsDetailControl returned by getControl(). Both canvases are
 * double-buffered: an IPaint callback draws into an off-screen image, which is then copied onto
 * the canvas. Each group's collapsed state is saved in the config node as "1" or "0" and restored
 * in createContents, which must run before any paint because it builds the groups, canvases and
 * label lists.
 */
package de.jallefen.plugins.gpsdetail;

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

public class FGpsDetailView1 extends FSimpleView implements ICollapsedListener
{
	private static Color sBackgroundColor;
	private FImageRegistry mImageRegistry;
	private FCompoundGroup mSatelliteGroup;
	private FCompoundGroup mDetailsGroup;
	private FCompoundGroup mGlobeGroup;
	/**
	 * Value labels of the details table, in the same order as the keys in createDetailsView, so
	 * index i holds the value for key i.
	 */
	private List<Label> mDetailsValues;
	/**
	 * One label per satellite slot, shown in a single row when the signal group is collapsed;
	 * index i matches index i of the control's satellite vector.
	 */
	private List<Label> mCompressedValues;
	private Canvas mCanvas;
	private IPaint mCanvasPaint;
	private Canvas mGlobCanvas;
	/**
	 * Set by makeCanvas and also read by doUpdateGlobCanvas, so it decides the background fill of
	 * both canvases.
	 */
	private boolean mCanvasBackground;
	private IPaint mCanvasGlobPaint;
	private Font mDefaultFont;

	public FGpsDetailView1(FControl pControl, FNode pSaved)
	{
		super(pControl, pSaved, SWT.BORDER | SWT.CLOSE | SWT.TITLE);
		setText("GPS Details");
		// A null saved node means the view is being created fresh, so the plugin name and the
		// "create" key are written into its config node here.
		if(pSaved == null)
		{
			getConfigNode().putProperty("plugin", pControl.getPlugin().getName());
			getConfigNode().putProperty("create", "gps_show");
		}
		((FSwtApp)FApp.App).getShell().forceFocus();
		((FSwtApp)FApp.App).getShell().forceActive();		
		setMinimumSize(220, 1);
		// Six-point font shared by the satellite labels, the bar numbers and the globe's satellite
		// numbers.
		mDefaultFont = FFonts.getDefaultFont(6, SWT.NORMAL);
	}
	
	@Override
	protected void createContents()
	{
    	mImageRegistry = FImageRegistry.getInstance();
		mImageRegistry.addImage("globe_pattern", FApp.App.getPath("data") + "images/pattern/gpsglobe.png");
    	GridLayout tGridLayout = new GridLayout(1, false);
    	tGridLayout.verticalSpacing = 0;
    	tGridLayout.marginWidth = 0;
    	tGridLayout.marginHeight = 0;
    	setLayout(tGridLayout);
    	GridData tGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
    	tGridData.widthHint = 220;
    	setLayoutData(tGridData);
    	
    	mSatelliteGroup = new FCompoundGroup(this, 0);
    	mSatelliteGroup.setText("Signal Strength");      	
    	mDetailsGroup = new FCompoundGroup(this, 0);
    	mDetailsGroup.setText("GPS Details");
    	mGlobeGroup = new FCompoundGroup(this, 0);
    	mGlobeGroup.setText("Orbital Positions");
    	
    	createSatelliteView();
    	createDetailsView();
    	createGlobeView();      
 	
    	// Packing the expanded composites before the saved collapse states are applied sizes each
    	// group for its full content.
    	mSatelliteGroup.getCompositeExpanded().pack();
    	mDetailsGroup.getCompositeExpanded().pack();
    	mGlobeGroup.getCompositeExpanded().pack();
    	
    	// Any property other than "1" leaves the group expanded.
    	mSatelliteGroup.setCollapsed(getConfigNode().property("satgroup:collapsed").equals("1"));
    	mDetailsGroup.setCollapsed(getConfigNode().property("detailsgroup:collapsed").equals("1"));
    	mGlobeGroup.setCollapsed(getConfigNode().property("globegroup:collapsed").equals("1"));
     	
    	mSatelliteGroup.addListener(this);
    	mDetailsGroup.addListener(this);
    	mGlobeGroup.addListener(this);  
    	pack();
 	}

	private void createSatelliteView()
	{
		final FGpsDetailControl tControl = (FGpsDetailControl)getControl();    	
    	makeCanvas(mSatelliteGroup.getCompositeExpanded(), true,  new IPaint(){
    		@Override
    	    public void paint(GC gc, int x, int y, int width, int height)
    		{
    			// When collapsed, the same paint callback refreshes the compact number row instead
    			// of drawing bars.
    			if(!mSatelliteGroup.isCollapsed())
    			{
    				updateSatellites(gc, tControl.getSatVector(), tControl.getSNRVector());
    			}
    			else
    			{
    				updateSatLabel();
    			}
    		}
    	});
    	int tSatVec[] = tControl.getSatVector();
    	// One equal-width column per satellite slot puts all compact labels side by side in a
    	// single row.
    	GridLayout tLayout = new GridLayout(tSatVec.length, true);
    	tLayout.marginHeight = 0;
    	tLayout.marginWidth = 0;
    	mSatelliteGroup.getCompositeCollapsed().setLayout(tLayout);
		mCompressedValues = new ArrayList<Label>();
    	
    	// The number of labels is fixed here from the vector length at creation; updateSatLabel
    	// later indexes these labels by the same positions, so the vector must keep that length.
    	for(int i = 0; i < tSatVec.length; i++)
    	{
        	Label tLabel = new Label(mSatelliteGroup.getCompositeCollapsed(), SWT.FILL);
        	tLabel.setText(String.valueOf(tSatVec[i]));
        	tLabel.setFont(mDefaultFont);
        	mCompressedValues.add(tLabel);    		
        	tLabel.pack();
    	}
	}
	
	/**
	 * Refreshes every compact label from the current satellite vector, then packs the view so
	 * labels whose text width changed are laid out again.
	 */
	private void updateSatLabel()
	{
    	FGpsDetailControl tControl = (FGpsDetailControl)getControl();
    	int tSatVec[] = tControl.getSatVector();    			
		for(int i = 0; i < tSatVec.length; i++)            			
		{   
			satLabelUpdate(tControl, tSatVec, i);
		}
		pack();
	}

	/**
	 * Colours one compact label: an in-use satellite is dark green when the RMC state is "A" and
	 * cyan when it is "V" (any other state leaves the label as it was), a satellite that is not in
	 * use is blue, and an empty slot (number 0 or less) shows a black "--".
	 */
	private void satLabelUpdate(FGpsDetailControl tControl, int[] tSatVec, int i)
	{
		if(!getShell().isDisposed())
		{
			if(tSatVec[i] > 0 )                	
			{   
				if(tControl.satIsInUse(tSatVec[i]) == true)
				{                		
					if(tControl.getGpsRmc().mState.equals( "A"))
					{
						updateCompresValues(tSatVec, i, FColors.DARK_GREEN);
					}
					if (tControl.getGpsRmc().mState.equals( "V"))	
					{
						updateCompresValues(tSatVec, i, FColors.CYAN);
					}
				}           				
				else if(tControl.satIsInUse(tSatVec[i])  == false)
				{     
					updateCompresValues(tSatVec, i, FColors.BLUE);
				}
			}            				
			else
			{
    			mCompressedValues.get(i).setForeground(FColors.BLACK);
    			mCompressedValues.get(i).setText("--");
    			mCompressedValues.get(i).pack();
			}
		}
	}

	/**
	 * Writes the satellite number in the given colour and packs the label so its size follows the
	 * new text.
	 */
	private void updateCompresValues(int[] tSatVec, int i, Color pColors)
{
	mCompressedValues.get(i).setForeground(pColors);
	mCompressedValues.get(i).setText(String.valueOf(tSatVec[i]));
	mCompressedValues.get(i).pack();
} 
    
    private void createDetailsView()
    {   	
		GridLayout tLayout = new GridLayout();
		tLayout.numColumns = 2;
		tLayout.horizontalSpacing = 12;
		tLayout.verticalSpacing = 0;
		tLayout.marginLeft = 5;
		mDetailsGroup.getCompositeExpanded().setLayout(tLayout);
		
		// The order of these keys must match the order of the values built in updateDetails.
		final String[] tKeys = {"Lat", "Long", "Alt", "Fix", "PDOP", "HDOP", "VDOP", "Date", "UTC", "Speed"};
		mDetailsValues = new ArrayList<Label>();
		
		for(int i = 0; i < tKeys.length; i++)
		{
			// Each loop pass adds a key label and then its value label, filling one row of the
			// two-column grid.
			new Label(mDetailsGroup.getCompositeExpanded(), SWT.FILL).setText(tKeys[i]);
			mDetailsValues.add(new Label(mDetailsGroup.getCompositeExpanded(), SWT.FILL));
		}
		// Each repaint of the expanded details composite calls updateDetails, which posts the
		// label changes to the UI thread instead of making them during the paint.
		mDetailsGroup.getCompositeExpanded().addPaintListener(new PaintListener() {
			final FGpsDetailControl tControl = (FGpsDetailControl) getControl();
			
			@Override
			public void paintControl(PaintEvent pE)
			{
				if(!mDetailsGroup.isCollapsed())
				{	
					updateDetails(tControl.getGpsRmc(), tControl.getGpsGga(), tControl.getGpsGsa());
				}				
			}
		});
    }

	private void createGlobeView()
	{
		final FGpsDetailControl tControl = (FGpsDetailControl) getControl();

		makeGlobCanvas(mGlobeGroup.getCompositeExpanded(), true, new IPaint() {
			@Override
			public void paint(GC gc, int x, int y, int pWidth, int pHeight)
			{
				if(!mGlobeGroup.isCollapsed())
				{
					updateGlobeView(gc, tControl.getSatVector(), tControl.getElvVector(), tControl.getAziVector(), tControl.getSNRVector());	
				}
			}
		});		
	}
	
	
	/**
	 * Draws one row per satellite, 11 px apart (row i at y + 11*i): the satellite number (or "??"
	 * for an empty slot) on the left, then for a positive SNR a gradient bar starting 20 px in and
	 * the SNR value at x + 22. Bar colour and alpha follow the same rules as the compact labels:
	 * green/red at full alpha for in use with state "A", cyan at alpha 155 for "V", blue at alpha
	 * 100 when not in use. The GC passed in is disposed at the end.
	 */
	public void updateSatellites(GC gc , int[] pSatVectors, int[] pSnrVectors)
    {
    	gc.setAntialias(SWT.ON);
    	gc.setFont(mDefaultFont);
    	int tSpacer = 11;
    	Rectangle tDrawableArea = mSatelliteGroup.getClientArea();
    	int tStartX = tDrawableArea.x + 20;
    	int tBarWidth = 0;
    	FGpsDetailControl tControl = (FGpsDetailControl)getControl();

    	for(int i = 0; i < pSatVectors.length; i++)
    	{
			gc.setAlpha(255);
    	    gc.setForeground(FColors.GRAY);
    	    if(pSatVectors[i] > 0)
    	    {
				gc.drawText(String.valueOf(pSatVectors[i]), tDrawableArea.x + 2, tDrawableArea.y + (i*tSpacer), true);    	    	
    	    }
    	    else
    	    {
    	    	gc.drawText("??", tDrawableArea.x, tDrawableArea.y + (i*tSpacer) , true);
    	    }
			if(pSnrVectors[i] > 0)
			{    	
				int tDrawPosX = tDrawableArea.x + 22;
				if(tControl.satIsInUse(pSatVectors[i]) == true)
				{
					if(tControl.getGpsRmc().mState.equals( "A"))
					{
						gc.setAlpha(255);
						// The SNR is used as the base width unless start plus SNR exceeds the
						// client width; the drawn bar is three times that value, e.g. SNR 45 at
						// start 20 in a 200 px area gives a 135 px bar.
						tBarWidth = tStartX + pSnrVectors[i] > tDrawableArea.width ? tDrawableArea.width - tStartX : pSnrVectors[i];
						gc.setBackground(FColors.GREEN);
						gc.setForeground(FColors.RED);
						gc.fillGradientRectangle(tStartX, tDrawableArea.y + 2 + i*tSpacer, tBarWidth * 3, 9 , false);								
						gc.setForeground(FColors.BLACK);
						gc.drawText(String.valueOf(pSnrVectors[i]), tDrawPosX, tDrawableArea.y + (i*tSpacer), true);			
					}
					else if(tControl.getGpsRmc().mState.equals( "V"))
					{
						gc.setAlpha(155);
						tBarWidth = tStartX + pSnrVectors[i] > tDrawableArea.width ? tDrawableArea.width - tStartX : pSnrVectors[i];
						gc.setBackground(FColors.CYAN);
						gc.fillGradientRectangle(tStartX, tDrawableArea.y + 2 + i*tSpacer, tBarWidth * 3, 9 , false);								
						gc.setForeground(FColors.DARK_GRAY);
						gc.drawText(String.valueOf(pSnrVectors[i]), tDrawPosX, tDrawableArea.y + (i*tSpacer), true);
					}
				}
				else if(tControl.satIsInUse(pSatVectors[i]) == false)
  				{   
					gc.setAlpha(100);
					tBarWidth = tStartX + pSnrVectors[i] > tDrawableArea.width ? tDrawableArea.width - tStartX : pSnrVectors[i];
					gc.setBackground(FColors.BLUE);
					gc.fillGradientRectangle(tStartX, tDrawableArea.y + 2 + i*tSpacer, tBarWidth * 3, 9 , false);
					gc.setForeground(FColors.BLACK);
					gc.drawText(String.valueOf(pSnrVectors[i]), tDrawPosX, tDrawableArea.y + (i*tSpacer), true);
				}	
			}
    	}
    	gc.setAntialias(SWT.OFF);
    	gc.dispose();       	       	
    }
	
	/**
	 * Does nothing unless both the RMC and GSA objects are present; a missing GGA only blanks the
	 * altitude as 0.0 with no unit. The label updates run later on the display thread through
	 * asyncExec, and each label is skipped once the view is disposed.
	 */
	public void updateDetails(final FGpsGprmc pGprmc, final FGpsGpgga pGpgga, final FGpsGpgsa pGpgsa)
	{
			
		if(pGprmc != null && pGpgsa != null)
		{					
			FSwtApp.SwtApp.getDisplay().asyncExec(new Runnable()
			{
				@Override
				public void run()
				{
					double tAltitude = pGpgga != null ? pGpgga.mAltitude : 0.0;
					String tAltitudeUnits = pGpgga != null ? pGpgga.mAltitudeUnits : "";
					String tLongitude = "";
					String tLatitude = "";
					// tLongitude holds the latitude degrees and tLatitude the longitude degrees,
					// so the first value still lands in the "Lat" row and the second in the "Long"
					// row.
					tLongitude = String.valueOf(pGprmc.mLatDeg);
					// Strings longer than nine characters are cut to their first eight, e.g.
					// "52.5200066" (10 characters) becomes "52.52000"; a nine-character string is
					// kept whole.
					tLongitude = tLongitude.length() > 9 ? tLongitude.substring(0, 8) : tLongitude;
					tLatitude = String.valueOf(pGprmc.mLongDeg);
                    tLatitude = tLatitude.length() > 9 ? tLatitude.substring(0, 8) : tLatitude;
                    
                    // Index i here pairs with key i and with label i of mDetailsValues.
                    final String[] tValues = {tLongitude	+ "\u00b0 " + pGprmc.mLatDir, 
											  tLatitude	 	+ "\u00b0 " + pGprmc.mLongDir,
											  tAltitude 	+ " " + tAltitudeUnits,
											  pGpgsa.mFixType,
											  pGpgsa.mPDOP, 
											  pGpgsa.mHDOP, 
											  pGpgsa.mVDOP, 
											  pGprmc.mDateFormatted,
											  pGprmc.mTimeFormatted, 
											  pGprmc.mSpeed};
									
             	    for(int i = 0; i < tValues.length; i++)
               		{  
                  		if(!isDisposed())
                     	{	                       			                            	                         				                     	
		                    mDetailsValues.get(i).setText(tValues [i]);
                      		mDetailsValues.get(i).pack();
                     	}			                           		
					}	                    			
				}
			});			
		}  
	}
	
	/**
	 * Draws the sky plot: five rings, spokes every 15 degrees, N/S/E/W labels, then one disc per
	 * satellite whose number is positive. The plot diameter is the expanded composite's width
	 * minus 48, e.g. width 223 gives 175. The passed GC is disposed at the end.
	 */
	public void updateGlobeView(GC pGC, int[] pSatVector, int[] pElvVector, int[] pAziVector, int[] pSnrVector)
	{
    	int tDia = mGlobeGroup.getCompositeExpanded().getClientArea().width - 48;	       
		pGC.setAntialias(SWT.ON);
    	pGC.setForeground(FColors.DARK_GRAY);
		int tParts = 5;
	
		for(int i = 1; i <= tParts; i++)
		{	
			// Ring i is tDia/5*i wide; with tDia 175, tDia/2 is 87 and 87/5 is 17 in integer
			// maths, so ring 1 starts at 87-17+5 = 75 with width 35, and ring 5 starts at 7 with
			// width 175.
			int tTopLeft = tDia/2 - tDia/2/tParts *i + 5;
			pGC.drawOval(tTopLeft, tTopLeft , tDia / tParts * i, tDia / tParts * i);
		}
    	
    	for(int i = 0; i <= tParts + 1; i++)
    	{
    		// Pass 0 uses PI (a horizontal line) and passes 1 to 6 use 15 to 90 degrees; each pass
    		// draws the line and its mirror across the horizontal axis, so the spokes fall on
    		// every multiple of 15 degrees.
    		double tAngle = i > 0 ? (Math.PI / 12 * i ) : Math.PI;
    		int dx = (int) (tDia/2 * Math.cos(tAngle));
    		int dy = (int) (tDia/2 * Math.sin(tAngle));
    		pGC.drawLine((tDia + 10) / 2 + dx, (tDia + 10) / 2 + dy, (tDia + 10) / 2 - dx, (tDia + 10) / 2 - dy);
    		pGC.drawLine((tDia + 10) / 2 + dx, (tDia + 10) / 2 - dy, (tDia + 10) / 2 - dx, (tDia + 10) / 2 + dy);
    	}
		pGC.setForeground(FColors.BLACK);
    	pGC.drawText("N", tDia / 2, -4, true);
    	pGC.drawText("S", tDia / 2 + 4, tDia + 4, true);
    	pGC.drawText("E", tDia + 8, tDia / 2 + 3, true);
    	pGC.drawText("W", 0, tDia / 2 + 3, true);
    	pGC.setFont(mDefaultFont);
    	// From here the plot centre is tDia/2 of the widened diameter, e.g. 185/2 = 92.
    	tDia = tDia + 10;
		if(pSatVector != null)
    	{    			
			FGpsDetailControl tControl = (FGpsDetailControl)getControl();
			for(int i = 0; i < pSatVector.length; i++)	
			{  	 				
				if(pSatVector[i] > 0)
				{
	       			// Elevation 90 lands at the centre and elevation 0 at the rim: with tDia 185
	       			// and elevation 30, the distance is 92.5*60/90, about 61.7.
	       			double tDistance = (tDia/2.0 * (90 - pElvVector[i])) / 90.0;
	    	        // Turning azimuth into 90 minus azimuth, with y subtracted below, puts azimuth
	    	        // 0 straight up (north) and 90 to the right (east); azimuth 90 at distance
	    	        // 61.7 gives x 92+61 = 153 and y 92.
	    	        double tAngle = Math.toRadians(90 - pAziVector[i]);
	    	        int tSatDia = 8;
	    	        int mCircleRadius = tDia / 2;
	    	        mCircleRadius -= tSatDia;
	    	        int tScx = tDia/ 2  + (int) (tDistance * Math.cos(tAngle));
	    	        int tScy = tDia/ 2  - (int) (tDistance * Math.sin(tAngle)); 		
					// Red stays as the fill when the SNR is 0 or less, or when an in-use satellite
					// has an RMC state other than "A" or "V".
					pGC.setBackground(FColors.RED); 		
					pGC.setForeground(FColors.BLACK);							
					if(pSnrVector[i] > 0)
					{      		  			
						if(tControl.satIsInUse(pSatVector[i]) == true && tControl.getGpsRmc().mState.equals( "A"))
						{  		  				
							pGC.setBackground(FColors.GREEN);
							pGC.setForeground(FColors.BLACK);
						}
						else if(tControl.satIsInUse(pSatVector[i]) == true && tControl.getGpsRmc().mState.equals( "V"))
						{
							pGC.setBackground(FColors.CYAN);
							pGC.setForeground(FColors.WHITE);
						}
						else if(tControl.satIsInUse(pSatVector[i]) == false)
						{   
							pGC.setBackground(FColors.BLUE);
							pGC.setForeground(FColors.WHITE);
						}
					}
		       		pGC.fillOval(tScx - tSatDia, tScy - tSatDia, tSatDia * 2, tSatDia * 2);
		       		// Two-digit numbers start 3 px further left than one-digit numbers so the text
		       		// stays roughly centred in the 16 px disc.
		       		int tXSpacing = pSatVector[i] > 9 ? tScx + 3 - tSatDia : tScx + 6 - tSatDia;
					pGC.drawText(String.valueOf(pSatVector[i]), tXSpacing, tScy + 2 - tSatDia, true);
				}	
			}
    	}
		pGC.setAntialias(SWT.OFF);
		pGC.dispose();
	}

    
	/**
	 * Sets up the signal canvas at a height hint of 145 and stores the paint callback that
	 * doUpdateCanvas calls on every paint event or posted update.
	 */
	private void makeCanvas(Composite pComp, boolean pDrawBackground, IPaint pIPaint)
	{		
		pComp.setLayout(new GridLayout());
		GridData tGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tGridData.heightHint = 145;
		mCanvas = new Canvas(pComp, SWT.NO_BACKGROUND);
		mCanvasBackground = pDrawBackground;
		mCanvas.setLayout(new GridLayout());
		mCanvas.setLayoutData(tGridData);
		mCanvas.setBackground(sBackgroundColor);
		mCanvasPaint = pIPaint;		
		
		mCanvas.addPaintListener(new PaintListener()
		{
			@Override
			public void paintControl(PaintEvent e)
			{
				doUpdateCanvas(e.gc, e.x, e.y, e.width, e.height);
			}
		});
	}
	
	/**
	 * Paints through an off-screen image the size of the client area, then copies it to the canvas
	 * at 0,0. A paint event passes its own GC, which is left for SWT to dispose; the posted
	 * runnables pass null, so a GC made on the canvas is used and disposed here. A zero-height
	 * area is skipped because no image of that size can be made.
	 */
	private void doUpdateCanvas(GC pGC, int x, int y, int width, int height)
	{
		Rectangle r = mCanvas.getClientArea();
		if(r.height > 0)
		{
			Image tBufferImage = new Image(FSwtApp.SwtApp.getDisplay(), r);
			GC tBufferGC = new GC(tBufferImage);
			if(mCanvasBackground)
			{
				tBufferGC.setBackground(mCanvas.getBackground());
				tBufferGC.fillRectangle(r);
			}			
			GC tCanvas = new GC(mCanvas);
			mCanvasPaint.paint(tBufferGC, x, y, width, height);
			GC tGC = pGC != null ? pGC : tCanvas;
			tGC.drawImage(tBufferImage,0,0);
			if(pGC == null)
			{
				tGC.dispose();
			}
			tCanvas.dispose();
			tBufferGC.dispose();
			tBufferImage.dispose();			
		}
	}
	
	/**
	 * Posts a full repaint of the signal canvas to the display thread, so it can be called from a
	 * thread that is not the UI thread.
	 */
	protected void updateCanvas()
	{
		UpdateRunnable tRunnable = new UpdateRunnable();
		FSwtApp.SwtApp.getDisplay().asyncExec(tRunnable);
	}
	
	protected void updateCanvas(int x, int y, int width, int height)
	{
		UpdateRunnable tRunnable = new UpdateRunnable(x, y, width, height);
		FSwtApp.SwtApp.getDisplay().asyncExec(tRunnable);		
	}

	/**
	 * Builds the globe canvas at a fixed 175 by 175 hint; the second setLayout call replaces the
	 * zero-margin layout set just before it.
	 */
	private void makeGlobCanvas(Composite pComp, boolean pDrawBackground, IPaint pIPaint)
	{		
		pComp.setLayout(new GridLayout());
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
		
		mGlobCanvas.addPaintListener(new PaintListener()
		{
			@Override
			public void paintControl(PaintEvent e)
			{
				doUpdateGlobCanvas(e.gc, e.x, e.y, e.width, e.height);
			}
		});
	}
	
	/**
	 * Same buffer-and-copy sequence as doUpdateCanvas, applied to the globe canvas and its paint
	 * callback.
	 */
	private void doUpdateGlobCanvas(GC pGC, int x, int y, int width, int height)
	{
		Rectangle r = mGlobCanvas.getClientArea();
		if(r.height > 0)
		{
			Image tBufferImage = new Image(FSwtApp.SwtApp.getDisplay(), r);
			GC tBufferGC = new GC(tBufferImage);
			if(mCanvasBackground)
			{
				tBufferGC.setBackground(mGlobCanvas.getBackground());
				tBufferGC.fillRectangle(r);
			}
					
			GC tGlob = new GC(mGlobCanvas);
			mCanvasGlobPaint.paint(tBufferGC, x, y, width, height);
			GC tGC = pGC != null ? pGC : tGlob;
			tGC.drawImage(tBufferImage,0,0);
			if(pGC == null)
			{
				tGC.dispose();
			}
			tBufferGC.dispose();
			tGlob.dispose();
			tBufferImage.dispose();		
		}
	}

	/**
	 * Posts a full repaint of the globe canvas to the display thread.
	 */
	protected void updateGlobCanvas()
	{
		GlobUpdater tRunnable = new GlobUpdater();
		FSwtApp.SwtApp.getDisplay().asyncExec(tRunnable);
	}
		
	protected void updateGlobCanvas(int x, int y, int width, int height)
	{
		GlobUpdater tRunnable = new GlobUpdater(x, y, width, height);
		FSwtApp.SwtApp.getDisplay().asyncExec(tRunnable);		
	}

	/**
	 * Resets the control's stored GPS values and then calls update().
	 */
	@Override
	public void clear()
	{
		((FGpsDetailControl)getControl()).resetValues();
		update();
	}

	@Override
	public void collapsed(FCompoundGroup pGroup)
	{
		if(pGroup.equals(mSatelliteGroup))
		{
			getConfigNode().putProperty("satgroup:collapsed", "1");
		}
		else if(pGroup.equals(mDetailsGroup))
		{
			getConfigNode().putProperty("detailsgroup:collapsed", "1");
		}
		else if(pGroup.equals(mGlobeGroup))
		{
			getConfigNode().putProperty("globegroup:collapsed", "1");
		}
	}
	
	@Override
	public void expanded(FCompoundGroup pGroup)
	{
		if(pGroup.equals(mSatelliteGroup))
		{
			getConfigNode().putProperty("satgroup:collapsed", "0");
		}
		else if(pGroup.equals(mDetailsGroup))
		{
			getConfigNode().putProperty("detailsgroup:collapsed", "0");
		}
		else if(pGroup.equals(mGlobeGroup))
		{
			getConfigNode().putProperty("globegroup:collapsed", "0");
		}
	}
	
	/**
	 * Runs a signal-canvas repaint on the display thread: the no-argument form repaints the whole
	 * canvas size and the other form passes the given area to the paint callback. It stops if the
	 * view has been disposed by then, and calls redraw() after painting.
	 */
	private class UpdateRunnable implements Runnable
	{
		private int x, y, width, height;
		private final boolean full;
		
		UpdateRunnable()
		{
			full = true;
		}
		
		UpdateRunnable(int x, int y, int width, int height)
		{
			full = false;
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}
		
		@Override
		public void run()
		{
			if(isDisposed()) return;
			if(full)
			{
				Point p = mCanvas.getSize();
				doUpdateCanvas(null, 0, 0, p.x, p.y);
			}
			else
			{
				doUpdateCanvas(null, x, y, width, height);
			}
			redraw();
		}
	}
	
	/**
	 * Globe counterpart of UpdateRunnable; after painting it calls update() rather than redraw().
	 */
	private class GlobUpdater implements Runnable
	{
		private int x, y, width, height;
		private final boolean full;
		
		GlobUpdater()
		{
			full = true;
		}
		
		GlobUpdater(int x, int y, int width, int height)
		{
			full = false;
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}

		@Override
		public void run()
		{
			if(isDisposed()) return;
			if(full)
			{
				Point p = mGlobCanvas.getSize();
				doUpdateGlobCanvas(null, 0, 0, p.x, p.y);
			}
			else
			{
				doUpdateGlobCanvas(null, x, y, width, height);
			}
			update();
		}
	}	
}
