package de.jallefen.view.controls;

import de.jallefen.app.EAppPlatform;
import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FControl;
import de.jallefen.view.FViewManager;
import de.jallefen.view.widgets.FBorderView;
import de.jallefen.view.widgets.FView;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

	/**
	 * Borderless "Virtual Desk" window showing all managed views at reduced scale. It runs its own
	 * thread that limits redraws, and F1 to F4 jump the desktop to a quadrant.
	 */
	public class FViewControlView extends FBorderView
		implements Runnable, KeyListener
		{


		public static final Color mYELLOW = FSwtApp.SwtApp.getDisplay().getSystemColor( SWT.COLOR_YELLOW );
		public static final Color mDARK_GRAY = FSwtApp.SwtApp.getDisplay().getSystemColor( SWT.COLOR_DARK_GRAY );
		public static final Color mDARK_YELLOW = FSwtApp.SwtApp.getDisplay().getSystemColor( SWT.COLOR_DARK_YELLOW );
		public static final Color mWHITE = FSwtApp.SwtApp.getDisplay().getSystemColor( SWT.COLOR_WHITE );
		public static final Color mGREEN = FSwtApp.SwtApp.getDisplay().getSystemColor( SWT.COLOR_GREEN );
		public static final Color mGRAY = FSwtApp.SwtApp.getDisplay().getSystemColor( SWT.COLOR_GRAY );
		public static final Color mViewBackground = new Color( FSwtApp.SwtApp.getDisplay(),255,200,0 );

		public static final Color mLightGray = new Color( FSwtApp.SwtApp.getDisplay(),85,103,145 );

		private static final int IACT_NONE        = 0;
		private static final int IACT_DRAG_DESKTOP= 1;
		private static final int IACT_DRAG_VIEW   = 2;

		private int mIAMode;
		private int mOrigX;
		private int mOrigY;
		private int mMouseX;
		private int mMouseY;
		
			// Zoom-Support
		private boolean mZoomed = false;
		private Rectangle mOrigBounds = null;

		private FView mDragFrame;

		/**
		 * FViewControl Konstruktor.
		 */
	public FViewControlView( FControl pControl )
		{
		// The window is resizable only on Linux.
		super( pControl,"Virtual Desk",FApp.getPlatform() == EAppPlatform.LINUX ? SWT.RESIZE : SWT.NONE );

			// Fenster nicht verschiebbar und nicht schliessbar machen
		setMovable( false );
		setClosable( false );
			// Vorgegebene Groesse setzen
		setSize( 120,120 );
		setMinimumSize( 120,120 );

			// Position des alten Fensters wiedererlangen
		try
			{
			// Restores the saved origin from the profile node gui/vm. A missing or non-numeric
			// property makes Integer.valueOf throw NumberFormatException, which leads to the
			// fallback below.
			final FNode tNode = FApp.AppDb.getProfile().node( "gui","vm" );

			mOrigX = Integer.valueOf( tNode.property( "deltaX" ) );
			mOrigY = Integer.valueOf( tNode.property( "deltaY" ) );
			// After mOrigX is set to the saved delta, moving by its negative returns the origin to
			// 0. The views are shifted by the saved delta instead.
			moveDesk( -Integer.valueOf( tNode.property( "deltaX" ) ),-Integer.valueOf( tNode.property( "deltaY" ) ),true );
			}
		catch( NumberFormatException tEx )
			{
			// Fallback: no shift and no view movement, only the fit check and a redraw.
			moveDesk( 0,0,false );
			}
		}

	/*
	 * Liest die Bereichsgroesse des primaeren Monitors aus.
	 */
	@SuppressWarnings("restriction")
	private static Rectangle getDeskArea()
		{
		// Client area of the primary monitor only. Other monitors are not part of the map.
		return FSwtApp.SwtApp.getDisplay().getPrimaryMonitor().getClientArea();
		}
		
		/**
		 * Erzeugt die Control im Fenster. Dies sind die Anzeige-Komponenten und die Buttons
		 * zum Steuern des Controls.
		 */
	@Override
	protected void createContents()
		{
		super.createContents();

			// Hauptanzeige der Views
		makeCanvas( true, new Paint() { public void paint( GC pGC, int pX,int pY,int pWidth,int pHeight ) { drawViewControl( pGC ); } } );

		final Listener l = new Listener()
								{
									public void handleEvent( Event e )
										{
										switch (e.type)
											{
											// Right button while not zoomed only enlarges the
											// window. Once zoomed, the right button starts a desk
											// drag.
											case SWT.MouseDown:
													// Bei rechter Maustaste Zoom-Modus.
												if (mZoomed == false && e.button == 3)
													{ doZoom(); }
												else
													{ doMouseDown( e ); }
												break;
											case SWT.MouseUp:    doMouseUp( e );   break;
											case SWT.MouseMove:  doMouseMove( e ); break;
											case SWT.MouseExit:  checkUnzoom( e ); break;
											default:
											}
										}
								};

			// MouseListener eintragen...
		Canvas c = getCanvas();
		c.addListener (SWT.MouseDown,  l);
		c.addListener (SWT.MouseUp,    l);
		c.addListener (SWT.MouseMove,  l);
		c.addListener (SWT.MouseExit, l );
			
		// F1 to F4 are taken from the shell, not from the canvas.
		getShell().addKeyListener( this );

			// Aktualisieren-Thread starten.
		mNeedUpdate = false;
		mLastUpdate = System.currentTimeMillis();
		
		// Flag and timestamp are set before the thread starts, so its first loop sees them.
		mThread = new Thread( this,"Update_Thread" );
		mThread.start();
		}
	
									/*
									 * Berechnet die Groesse des Bereichs innerhalb des
									 * Controls, in welchem das Bild gezeichnet werden kann.
									 */
	private Rectangle getDrawableArea()
		{
		final Rectangle r = getCanvas().getClientArea();
		// Leaves a 2-pixel margin on every side. A 120x120 client area gives 116x116 at (2,2).
		return new Rectangle( 2,2,r.width - 4, r.height - 4 );
		}

		/**
		 * Zeichnet die verkleinerte Desktop-Ansicht mit allen Views.
		 *
		 * @param pGC der Grafikkontext
		 */
	private void drawViewControl( GC pGC )
		{
			// Hintergrund (vor allem die Views) zuerst zeichnen
		drawViews( pGC );

			// Groesse des Bildschirms
		final Rectangle tRect = getDeskArea();
		
			// Clientarea beschaffen
		final Rectangle tArea = getDrawableArea();
		final double tScale = getDrawScale();
		
		pGC.setAntialias( SWT.ON );
		
			// Den sichtbaren Bildschirmbereich hinterlegen
		pGC.setBackground( mLightGray );
		
		final int tArc = 6;
		
		// Order matters: views are drawn, the monitor area is filled over them, then the views are
		// redrawn clipped to that area. Views inside the monitor appear on the fill, while parts
		// outside stay from the first pass.
		pGC.fillRoundRectangle( tArea.x + (int)(mOrigX * tScale),
									tArea.y + (int)(mOrigY * tScale),
									(int)(tRect.width  * tScale),
									(int)(tRect.height * tScale), tArc,tArc );
			
			// Den Ausschnitt erzeugen, in welchem gezeichnet wird
		pGC.setClipping( tArea.x + (int)(mOrigX * tScale),
									tArea.y + (int)(mOrigY * tScale),
									(int)(tRect.width  * tScale),
									(int)(tRect.height * tScale) );
		
			// Die Kontrollansicht nochmal zeichnen...
		drawViews( pGC );
		
			// ...und den Clip-Bereich wiederherstellen
		pGC.setClipping( getCanvas().getClientArea() );
		
			// Nun wird der Rand gezeichnet
		pGC.setForeground( mGRAY );
		// The clip was reset first because this border lies 1 pixel outside the monitor rectangle
		// on each side.
		pGC.setLineWidth( 2 );
		
		pGC.drawRoundRectangle( tArea.x - 1 + (int)(mOrigX    * tScale),
								tArea.y - 1 + (int)(mOrigY    * tScale),
								2 + (int)(tRect.width  * tScale),
								2 + (int)(tRect.height * tScale), tArc, tArc );
		}

									/*
									 * Zeichnet die offenen Views in einem verkleinerten Bild.
									 */
	protected void drawViews( GC pGC )
		{
		final FViewManager tManager = FViewManager.getManager();
		
			// Manchmal kann Views auf null stehen. Dann nicht zeichen.
		if( tManager.getViews() == null )
			return;
		
		final Rectangle tArea = getDrawableArea();
		final double tScale = getDrawScale();
			
			// Alle verwalteten Views durchwandern...
		final ArrayList<FView> tViews = tManager.getViews();
			// ...die Liste wird von hinten nach vorne durchgegangen
		for (int i = tViews.size() - 1; i >= 0; --i)
			{
			// From last to first, so index 0 is drawn on top. getViewAt walks forward and
			// therefore finds that top view first.
			final FView tView = tViews.get(i);
					
				// Die Fenster, welche nicht dargestellt werden sollen,
				// werden auch nicht dargestellt.
			if( !((FViewControlControl)getControl()).getIgnoreList().contains(tView) )
				{					
				final Rectangle tBounds = tView.getBounds();

					// Farben je nach Fokus waehlen.
				final boolean tFocus = tView.getShell().isFocusControl();
				if (tFocus)
					{
					pGC.setBackground( mViewBackground );
					pGC.setForeground( mYELLOW );
					}
				else
					{
					pGC.setBackground( mGRAY );
					pGC.setForeground( mWHITE );
					}

					// Fuellen der Flaeche
				pGC.fillRectangle( tArea.x + (int)((tBounds.x + mOrigX) * tScale),
									tArea.y + (int)((tBounds.y + mOrigY) * tScale),
									(int)(tBounds.width * tScale),
									(int)(tBounds.height * tScale) );

					// Der linke Rand
				pGC.drawLine( tArea.x + (int)((tBounds.x + mOrigX) * tScale),
									tArea.y + (int)((tBounds.y + mOrigY) * tScale),
									tArea.x + (int)((tBounds.x + mOrigX) * tScale),
									tArea.y + (int)((tBounds.y + tBounds.height + mOrigY) * tScale) );

					// Der obere Rand
				pGC.drawLine( tArea.x + (int)((tBounds.x + mOrigX) * tScale),
									tArea.y + (int)((tBounds.y + mOrigY) * tScale),
									tArea.x + (int)((tBounds.x + tBounds.width + mOrigX) * tScale),
									tArea.y + (int)((tBounds.y + mOrigY) * tScale));
					
				// Top and left edges use the light color, bottom and right the dark one, giving a
				// raised look.
				if (tFocus)
					{ pGC.setForeground( mDARK_YELLOW ); }
				else
					{ pGC.setForeground( mDARK_GRAY ); }

					// Der untere Rand
				pGC.drawLine( tArea.x + (int)((tBounds.x + tBounds.width + mOrigX) * tScale),
									tArea.y + (int)((tBounds.y + tBounds.height + mOrigY) * tScale),
									tArea.x + (int)((tBounds.x + mOrigX) * tScale),
									tArea.y + (int)((tBounds.y + tBounds.height + mOrigY) * tScale) );
					
					// Der rechte Rand
				pGC.drawLine( tArea.x + (int)((tBounds.x + tBounds.width + mOrigX) * tScale),
									tArea.y + (int)((tBounds.y + tBounds.height + mOrigY) * tScale),
									tArea.x + (int)((tBounds.x + tBounds.width + mOrigX) * tScale),
									tArea.y + (int)((tBounds.y + mOrigY) * tScale) );
				}
			}
		}
	    
	                                    /*
	                                     * Berechnet den Skalierungsfaktor mittels des kleineren Achsenfaktors.
	                                     */
	private double getDrawScale()
		{
			// Bildschirmmasse und Drawable-Area beschaffen
		final Rectangle tDeskArea = getDeskArea();
		final Rectangle tArea = getDrawableArea();
			
			// Skalierungsfaktoren fuer den Ausschnitt ermitteln
		final double tScaleX = tArea.width  / ( (double) tDeskArea.width  * 2);
		final double tScaleY = tArea.height / ( (double) tDeskArea.height * 2);
			
		return tScaleX < tScaleY ? tScaleX : tScaleY;
		}

									/*
									 * Beschafft das View, welches sich an der gewuenschen X/Y-Koordinate befindet.
									 */
	protected FView getViewAt( int pX,int pY )
		{
		final FViewManager tManager = FViewManager.getManager();
			
			// Manchmal kann Views auf null stehen. Dann nichts suchen.
		if( tManager.getViews() == null )
			return null;
			
			// Clientarea beschaffen
		final Rectangle tArea = getDrawableArea();
		final double tScale = getDrawScale();
			
			// Alle verwalteten Views durchwandern...
		for (FView tView : tManager.getViews())
			{
			if( !((FViewControlControl)getControl()).getIgnoreList().contains(tView) )
				{					
				final Rectangle tBounds = tView.getBounds();

				// Same formula as drawViews, edges inclusive on all sides.
				final int tMinX = tArea.x + (int)((tBounds.x + mOrigX) * tScale);
				final int tMaxX = tMinX   + (int)(tBounds.width * tScale);
				final int tMinY = tArea.y + (int)((tBounds.y + mOrigY) * tScale);
				final int tMaxY = tMinY   + (int)(tBounds.height * tScale);
					
				if( pX >= tMinX && pX <= tMaxX )
					{
					if( pY >= tMinY && pY <= tMaxY )
						return tView;
					}
				}
			}
		
		return null;
		}

	/**
	 * Versucht, den Desktop an die gewuenschte X/Y-Position zu schieben.
	 * Dies ist nicht moeglich, wenn das Bild dabei aus dem
	 * View hinausgeschoben wuerde. In diesem Fall gibt die Methode
	 * 'false' zurueck.
	 */
	public boolean moveDesk( int pDiffX,int pDiffY,boolean pMoveViews )
		{
		final FViewManager tManager = FViewManager.getManager();
		final double tScale = getDrawScale();
			
			// Clientarea beschaffen
		final Rectangle tArea = getDrawableArea();
		final Rectangle tDeskArea = getDeskArea();
			
			// Nachpruefen, ob die Bildverschiebung in Ordnung ist
		if( (mOrigX + pDiffX + tDeskArea.width) * tScale > tArea.width )
			return false;
		if( (mOrigY + pDiffY + tDeskArea.height) * tScale > tArea.height )
			return false;
		
			// Ab Hier ist das Bild sauber im Rahmen. Also wird die neue Desk-Position
			// gesetzt und alle Views werden, falls gewuenscht entsprechend verschoben
			
			// Verschiebungsbetrag notieren
		mOrigX += pDiffX;
		mOrigY += pDiffY;
			
		if (tManager.getViews() != null && pMoveViews)
			{
				// Alle verwalteten Shells durchwandern...
			for (FView tView : tManager.getViews())
				{
				if( !((FViewControlControl)getControl()).getIgnoreList().contains(tView) )
					{
					// Opposite shift: the views keep their drawn place while the desk rectangle
					// moves.
					tView.setLocation( tView.getBounds().x - pDiffX,tView.getBounds().y - pDiffY );
					}
				}
			}

			// Und neu zeichnen.
		updateCanvasNow();
			
		return true;
		}

                                    /*
                                     * Verschiebt die mitgegebene View gemaess X/Y-Delta.
                                     */
    public void moveView( FView pComp,int pDiffX,int pDiffY )
                                        {
                                        pComp.setLocation( pComp.getShell().getLocation().x + pDiffX,pComp.getShell().getLocation().y + pDiffY );

                                        updateCanvasNow();
                                        }

    private Thread mThread;      // Updater-Thread
    private boolean mNeedUpdate; // Wenn das Bild neu gerechnet werden muss...
    private long mLastUpdate;    // ...sobald mindestens 1000ms Pause zw. den Updates sind

    /**
     * Only marks the need and wakes the thread. The real redraw follows at most once per 1000 ms.
     */
    @Override
    public void updateCanvas()
        {
        synchronized( this )
            {
            mNeedUpdate = true;
            notifyAll();
            }
        }

                                    /*
                                     * Erzwingt die Aktualisierung.
                                     */
    protected void updateCanvasNow()
        {
        if( isDisposed() ) { return; }
        // Runs through asyncExec and may arrive after the window closed, hence the isDisposed
        // check.
        super.updateCanvas();
        redraw();
        }

                                    /*
                                     * Der Updater-Thread wartet auf Anforderung zum Aktualisieren
                                     * der View.
                                     */
    public void run()
        {
        boolean tUpdate;

        while( mThread != null )
            {
            tUpdate = false;

            synchronized( this )
                {
                try
                    {
                    if( mNeedUpdate )
                        {
                        // Waits out the rest of the 1000 ms since the last update. An early wakeup
                        // just loops and checks again.
                        long tWait = mLastUpdate + 1000 - System.currentTimeMillis();

                        if( tWait > 0 )
                            { wait( tWait ); }
                        else
                            { tUpdate = true; }
                        }
                    else
                        { wait(); }
                    }
                catch( InterruptedException tEx ) {  }
                }

            // The thread is not the UI thread, so the redraw is handed to the display with
            // asyncExec.
            if( tUpdate )
                {
                mLastUpdate = System.currentTimeMillis();
                FSwtApp.SwtApp.getDisplay().asyncExec( new Runnable() { public void run()
                    {
                    updateCanvasNow();
                    } } );
                }
            }
        }


    
/**
 * Vergroessert das Fenster auf die dreifache Groesse.
 */
protected void doZoom()
	{
	if( mZoomed )
		return;
	
	// The original bounds are captured only on the first zoom and reused afterwards.
	if( mOrigBounds == null )
		mOrigBounds = getBounds();
		
	mZoomed = true;
		
		// Fenster vergroessern
	final Rectangle tBounds = new Rectangle( 0,0,0,0 );
		
	// The window triples in size toward the left and up, keeping its bottom-right corner. 120x120
	// at (1000,800) becomes 360x360 at (760,560).
	tBounds.x      = mOrigBounds.x      - (mOrigBounds.width * 2);
	tBounds.y      = mOrigBounds.y      - (mOrigBounds.height * 2);
	tBounds.width  = mOrigBounds.width  * 3;
	tBounds.height = mOrigBounds.height * 3;
		
	setBounds( tBounds );
		
	updateCanvas();
	}
/**
 * Stellt die urspruengliche Fenstergroesse wieder her.
 */
protected void doUnzoom()
	{
	
	if( !mZoomed )
		return;
	
	mZoomed = false;
	
	// Bounds are restored only if they differ.
	if( !getBounds().equals( mOrigBounds ) )
		{
		setBounds( mOrigBounds );
		updateCanvas();
		if (FApp.getPlatform() == EAppPlatform.LINUX)
		{
			// On Linux the original bounds are applied a second time from another thread through
			// syncExec, so it happens later on the UI thread.
			new Thread()
			{
				@Override
				public void run()
				{
					((FSwtApp) FApp.App).getDisplay().syncExec( new Runnable() { public void run() { setBounds( mOrigBounds ); } } );
				}
			}.start();
		}
		}
	 
		
 
	}
/**
 * Beginnt je nach Maustaste das Ziehen eines Views oder des Desktops.
 *
 * @param e the Event
 */
private void doMouseDown( Event e )
	{
		// Clientarea beschaffen
	final Rectangle tArea = getDrawableArea();
		// View unter dem Mauszeiger ermitteln
	mDragFrame = getViewAt( e.x - tArea.x,e.y - tArea.y );

		// Je nach Maustaste die Interaktion ermitteln
	if (e.button == 1 && mDragFrame != null)
		{ mIAMode = IACT_DRAG_VIEW; }
	else
		if (e.button == 3)
			{ mIAMode = IACT_DRAG_DESKTOP; }
		else
			{ mIAMode = IACT_NONE; }

		// Startpunkt des Ziehens notieren
	mMouseX = e.x;
	mMouseY = e.y;
	}
/**
 * Beendet das Ziehen und aktiviert das View unter dem Mauszeiger.
 *
 * @param e the Event
 */
private void doMouseUp( Event e )
	{
		// Clientarea beschaffen
	final Rectangle tArea = getDrawableArea();
	final FView tView = getViewAt( e.x - tArea.x,e.y - tArea.y );
		
		// Wenn die Maustaste irgendwo ueber einem View losgelassen
		// wurde, so setzen wir den Fokus auf dieses View
	if (tView != null)
		{ tView.getShell().setActive(); }	
		
		// Die Drag-Operation ist zu ende	
	mDragFrame = null;
	mIAMode    = IACT_NONE;
	}
/**
 * Verschiebt je nach Interaktionsmodus den Desktop oder das gezogene View.
 *
 * @param e the Event
 */
private void doMouseMove( Event e )
	{
		// Je nach Interaktionsmodus den Desktop verschieben oder das View bewegen
	final double tScale = getDrawScale();

		// Verschiebungsdifferenz berechnen
	int tDiffX = (int) ((e.x - mMouseX) / tScale);
	int tDiffY = (int) ((e.y - mMouseY) / tScale);
	
	switch (mIAMode)
		{
		// Dragging never takes the origin below 0. The upper limit comes from moveDesk.
		case IACT_DRAG_DESKTOP:
				
				// Moegliche Verschiebungsbetraege optimieren...
			if (mOrigX + tDiffX < 0) { tDiffX = -mOrigX; }
			if (mOrigY + tDiffY < 0) { tDiffY = -mOrigY; }
				
			moveDesk( tDiffX,tDiffY,true );
			break;
		case IACT_DRAG_VIEW:
			moveView( mDragFrame,tDiffX,tDiffY );
			break;
		}

		// ... und Mausposition des letzten Zugriffs notieren
	mMouseX = e.x;
	mMouseY = e.y;
	}

@Override
public void keyPressed( KeyEvent pEvent )
	{
	// Any key, not only F1 to F4, writes the current origin back into this node. The constructor
	// reads it on the next start.
	final FNode tNode = FApp.AppDb.getProfile().node( "gui","vm" );
	
	getShell().forceFocus();
	getShell().forceActive();
	
		// Groesse des Bildschirms
	final Rectangle tRect = getDeskArea();

	// F1 to F4 place the monitor at the top-left, top-right, bottom-left or bottom-right quadrant
	// of the doubled map. If moveDesk refuses, the origin stays where it is.
	if( pEvent.keyCode == SWT.F1 )
		{
		moveDesk( -mOrigX,-mOrigY,true );
		}
	else if( pEvent.keyCode == SWT.F2 )
		{
		moveDesk( tRect.width-mOrigX,-mOrigY,true );
		}
	else if( pEvent.keyCode == SWT.F3 )
		{
		moveDesk( -mOrigX,tRect.height-mOrigY,true );
		}
	else if( pEvent.keyCode == SWT.F4 )
		{
		moveDesk( tRect.width-mOrigX,tRect.height-mOrigY,true );
		}
	
		// Gerade veraenderte Infos wegspeichern.
	tNode.putProperty( "deltaX",mOrigX );
	tNode.putProperty( "deltaY",mOrigY );
	}

@Override
public void keyReleased( KeyEvent arg0 )
	{
	}
	}
