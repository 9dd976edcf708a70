/*
 * Draws a miniature map of the workbench on a canvas: a rounded gray rectangle for the desk area
 * and a beveled box for each view held by the view manager. The constructor makes the component
 * fill its grid cell and gives the canvas a paint callback that calls drawViewControl, so each
 * repaint rebuilds the picture from the current desk and view bounds. Every position is the desk
 * or view coordinate plus the origin offset mOrigX/mOrigY, multiplied by a scale that fits twice
 * the desk size into the canvas, then moved by the drawable area's 2-pixel inset.
 */
package de.jallefen.project.workbench;

import de.jallefen.app.swt.FSwtApp;
import de.jallefen.project.workbench.app.FWorkbench2;
import de.jallefen.project.workbench.util.FColors;
import de.jallefen.view.FViewManager;
import de.jallefen.view.widgets.FGraphicComposite;
import de.jallefen.view.widgets.FView;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;

public class FConnectionView2 extends FGraphicComposite
{
   //------------------------------------------------------------------
   //       STATIC
   //------------------------------------------------------------------

   private static final int   IACT_NONE                  = 0;
   private static final int   IACT_DRAG_DESKTOP          = 1;
   private static final int   IACT_DRAG_VIEW             = 2;


   //------------------------------------------------------------------
   //       MEMBER
   //------------------------------------------------------------------

   private int                mIAMode;

   /**
    * Desk offset in unscaled desk pixels. It is added to every desk and view coordinate before
    * scaling, so the desk and all views shift together. Both values start at 0.
    */
   private int                mOrigX;
   private int                mOrigY;

   private int                mMouseX;
   private int                mMouseY;

   private boolean            mZoomed                    = false;
   private Rectangle          mOrigBounds;
   private FView              mDragFrame;

   private Thread             mThread;
   private boolean            mNeedUpdate;
   private long               mLastUpdate;

   //------------------------------------------------------------------
   //      SETUP/CLEANUP
   //------------------------------------------------------------------


   public FConnectionView2( Composite pParent, int pStyle )
   {
      super( pParent, pStyle );

      // set Layout to this ...
      GridLayout tLayout = new GridLayout( 1, false );
      // Zero margins let the canvas reach the component's edges; getDrawableArea applies its own
      // 2-pixel inset instead.
      tLayout.marginHeight = 0;
      tLayout.marginWidth = 0;
      this.setLayout( tLayout );
      // Fill and grab space in both directions so the map grows with its parent; the scale is
      // recomputed from the canvas size at each paint.
      this.setLayoutData( new GridData(SWT.FILL, SWT.FILL, true, true ) );
      this.setBackground( this.getParent().getBackground() );

      // add CompositCanvas and PAINT-Listener to this ...
      this.makeCanvas( true, new Paint()
      {
         //------------------------------------------------------------------
         //       PAINT - Listener
         //------------------------------------------------------------------

         @Override
         public void paint( GC gc, int x, int y, int width, int height )
         {
            // The damaged region passed in is ignored, so the whole map is redrawn on every paint.
            drawViewControl( gc );
         }

      } );

   }

   /**
    * Opens an empty pop-up menu on the shell and runs a nested event loop until the menu is hidden
    * or disposed. The call blocks its caller but keeps dispatching UI events meanwhile.
    */
   private void showPopup( Event pEvent )
   {
      // CREATE Menu ...
      Menu tPopup = new Menu( this.getShell(), SWT.POP_UP );

      // OPEN Menu ...
      tPopup.setVisible( true );

      Display tDisplay = this.getShell().getDisplay();
      while ( !tPopup.isDisposed() && tPopup.isVisible() )
      {
         // readAndDispatch returns false when no event is waiting; sleeping then keeps the loop
         // from spinning until the display is woken by the next event.
         if ( !tDisplay.readAndDispatch() )
            tDisplay.sleep();
      }

      // JOB done , DISPOSE !!
      tPopup.dispose();

   }


   //------------------------------------------------------------------
   //       METHODS
   //------------------------------------------------------------------

   protected void drawViewControl( GC pGC )
   {
      // Views are painted once without clipping, so any part lying outside the desk stays visible.
      // The desk fill below covers their inside parts, and the clipped second pass paints those
      // parts again on top of the desk.
      drawViews( pGC );
      Rectangle tRect = getDeskArea();
      Rectangle tArea = this.getDrawableArea();
      double tScale = this.getDrawScale();
      pGC.setAntialias( SWT.ON );
      pGC.setBackground( FColors.GRAY );
      int tArc = 6;
      // The desk rectangle is placed at the origin offset times the scale. For example, with scale
      // 0.2 and mOrigX = 0 on a 1000-pixel-wide desk, it starts at x = 2 and is 200 pixels wide.
      pGC.fillRoundRectangle( tArea.x + (int) ( mOrigX * tScale ), tArea.y
            + (int) ( mOrigY * tScale ), (int) ( tRect.width * tScale ), (int) ( tRect.height * tScale ), tArc, tArc );
      // Clip to exactly the desk rectangle so the second view pass draws only inside it.
      pGC.setClipping( tArea.x + (int) ( mOrigX * tScale ), tArea.y + (int) ( mOrigY * tScale ), (int) ( tRect.width * tScale ), (int) ( tRect.height * tScale ) );
      drawViews( pGC );
      // Reset clipping to the full client area before drawing the border. The border lies one
      // pixel outside the desk rectangle and would otherwise be cut off.
      pGC.setClipping( this.getCanvas().getClientArea() );
      pGC.setForeground( FColors.DARK_GRAY );
      pGC.setLineWidth( 2 );
      // Offset by -1 and widened by 2 so the 2-pixel border surrounds the desk edge instead of
      // covering it.
      pGC.drawRoundRectangle( tArea.x - 1 + (int) ( mOrigX * tScale ), tArea.y - 1
            + (int) ( mOrigY * tScale ), 2 + (int) ( tRect.width * tScale ), 2 + (int) ( tRect.height * tScale ), tArc, tArc );
   }

   /**
    * Paints each view as a filled box with a bevel: top and left edges in a light color, bottom
    * and right edges in a darker one. The list is walked from last to first, so index 0 is drawn
    * last and ends up on top. Nothing is drawn when the manager has no view list.
    */
   protected void drawViews( GC pGC )
   {
      FViewManager tManager = FViewManager.getManager();
      if ( tManager.getViews() == null )
         return;
      Rectangle tArea = this.getDrawableArea();
      double tScale = this.getDrawScale();
      ArrayList<FView> tViews = tManager.getViews();
      for ( int i = tViews.size() - 1; i >= 0; i-- )
      {
         FView tView = tViews.get( i );
         Rectangle tBounds = tView.getBounds();
         // Focus is read from the view's shell. The focused view uses this component's background
         // with yellow edges; every other view uses dark gray with white edges.
         boolean tFocus = tView.getShell().isFocusControl();
         if ( tFocus )
         {
            pGC.setBackground( this.getBackground() );
            pGC.setForeground( FColors.YELLOW );
         }
         else
         {
            pGC.setBackground( FColors.DARK_GRAY );
            pGC.setForeground( FColors.WHITE );
         }
         // Each screen coordinate is inset + (int)((bound + offset) * scale). The cast truncates,
         // so at scale 0.2 a view at x = 13 maps to 2 + 2 = 4.
         pGC.fillRectangle( tArea.x + (int) ( ( tBounds.x + mOrigX ) * tScale ), tArea.y + (int) ( ( tBounds.y + mOrigY ) * tScale ), (int) ( tBounds.width * tScale ), (int) ( tBounds.height * tScale ) );
         pGC.drawLine( tArea.x + (int) ( ( tBounds.x + mOrigX ) * tScale ), tArea.y + (int) ( ( tBounds.y + mOrigY ) * tScale ), tArea.x + (int) ( ( tBounds.x + mOrigX ) * tScale ), tArea.y + (int) ( ( tBounds.y + tBounds.height + mOrigY ) * tScale ) );
         pGC.drawLine( tArea.x + (int) ( ( tBounds.x + mOrigX ) * tScale ), tArea.y + (int) ( ( tBounds.y + mOrigY ) * tScale ), tArea.x + (int) ( ( tBounds.x + tBounds.width + mOrigX ) * tScale ), tArea.y + (int) ( ( tBounds.y + mOrigY ) * tScale ) );
         if ( tFocus )
            pGC.setForeground( FColors.DARK_YELLOW );
         else
            pGC.setForeground( FColors.DARK_GRAY );
         // Bottom edge, then right edge, both drawn from the bottom-right corner in the darker
         // shade of the bevel.
         pGC.drawLine( tArea.x + (int) ( ( tBounds.x + tBounds.width + mOrigX ) * tScale ), tArea.y + (int) ( ( tBounds.y + tBounds.height + mOrigY ) * tScale ), tArea.x + (int) ( ( tBounds.x + mOrigX ) * tScale ), tArea.y + (int) ( ( tBounds.y + tBounds.height + mOrigY ) * tScale ) );
         pGC.drawLine( tArea.x + (int) ( ( tBounds.x + tBounds.width + mOrigX ) * tScale ), tArea.y + (int) ( ( tBounds.y + tBounds.height + mOrigY ) * tScale ), tArea.x + (int) ( ( tBounds.x + tBounds.width + mOrigX ) * tScale ), tArea.y + (int) ( ( tBounds.y + mOrigY ) * tScale ) );
      }
   }

   /**
    * Draws the same boxes and bevels as drawViews, with the same back-to-front order, focus colors
    * and null check.
    */
   protected void drawViews2( GC pGC )
   {
      FViewManager tManager = FViewManager.getManager();
      if ( tManager.getViews() == null )
         return;
      Rectangle tArea = this.getDrawableArea();
      double tScale = this.getDrawScale();
      ArrayList<FView> tViews = tManager.getViews();
      for ( int i = tViews.size() - 1; i >= 0; i-- )
      {
         FView tView = tViews.get( i );
         Rectangle tBounds = tView.getBounds();
         boolean tFocus = tView.getShell().isFocusControl();
         if ( tFocus )
         {
            pGC.setBackground( this.getBackground() );
            pGC.setForeground( FColors.YELLOW );
         }
         else
         {
            pGC.setBackground( FColors.DARK_GRAY );
            pGC.setForeground( FColors.WHITE );
         }
         pGC.fillRectangle( tArea.x + (int) ( ( tBounds.x + mOrigX ) * tScale ), tArea.y + (int) ( ( tBounds.y + mOrigY ) * tScale ), (int) ( tBounds.width * tScale ), (int) ( tBounds.height * tScale ) );
         pGC.drawLine( tArea.x + (int) ( ( tBounds.x + mOrigX ) * tScale ), tArea.y + (int) ( ( tBounds.y + mOrigY ) * tScale ), tArea.x + (int) ( ( tBounds.x + mOrigX ) * tScale ), tArea.y + (int) ( ( tBounds.y + tBounds.height + mOrigY ) * tScale ) );
         pGC.drawLine( tArea.x + (int) ( ( tBounds.x + mOrigX ) * tScale ), tArea.y + (int) ( ( tBounds.y + mOrigY ) * tScale ), tArea.x + (int) ( ( tBounds.x + tBounds.width + mOrigX ) * tScale ), tArea.y + (int) ( ( tBounds.y + mOrigY ) * tScale ) );
         if ( tFocus )
            pGC.setForeground( FColors.DARK_YELLOW );
         else
            pGC.setForeground( FColors.DARK_GRAY );
         pGC.drawLine( tArea.x + (int) ( ( tBounds.x + tBounds.width + mOrigX ) * tScale ), tArea.y + (int) ( ( tBounds.y + tBounds.height + mOrigY ) * tScale ), tArea.x + (int) ( ( tBounds.x + mOrigX ) * tScale ), tArea.y + (int) ( ( tBounds.y + tBounds.height + mOrigY ) * tScale ) );
         pGC.drawLine( tArea.x + (int) ( ( tBounds.x + tBounds.width + mOrigX ) * tScale ), tArea.y + (int) ( ( tBounds.y + tBounds.height + mOrigY ) * tScale ), tArea.x + (int) ( ( tBounds.x + tBounds.width + mOrigX ) * tScale ), tArea.y + (int) ( ( tBounds.y + mOrigY ) * tScale ) );
      }
   }

   /**
    * The canvas client area shrunk by 2 pixels on every side. The origin is fixed at (2,2), not
    * taken from the client area's own x and y. Width or height becomes negative when the canvas is
    * under 4 pixels.
    */
   private Rectangle getDrawableArea()
   {
      Rectangle r = this.getCanvas().getClientArea();
      return new Rectangle( 2, 2, r.width - 4, r.height - 4 );
   }

   /**
    * Bounds of the application's work area. The running application object must be an FWorkbench2
    * for the cast to succeed.
    */
   private static Rectangle getDeskArea()
   {
      return ( (FWorkbench2) FSwtApp.SwtApp ).getWorkArea().getBounds();
   }

   private double getDrawScale()
   {
      Rectangle tDeskArea = getDeskArea();
      Rectangle tArea = getDrawableArea();
      // The smaller of the two axis ratios is used, so twice the desk size fits both ways and the
      // aspect ratio is kept. Example: drawable 400x320 with desk 1000x600 gives 0.2 and about
      // 0.267, so 0.2 wins and the desk fills 200x120.
      double tScaleX = ( tArea.width ) / ( tDeskArea.width * 2.0 );
      double tScaleY = ( tArea.height ) / ( tDeskArea.height * 2.0 );
      return ( tScaleX < tScaleY ) ? tScaleX : tScaleY;
   }
}
