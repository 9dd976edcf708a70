/*
 * Draws a scaled preview of the primary monitor's client area on a canvas, with one rounded box
 * for each view the view manager reports, and switches between two zoom levels. Each paint runs
 * drawViewControl, which rebuilds the view and connector hit lists through drawViews, drawView and
 * drawConnectors, then draws the zoom button. Mouse moves test the cursor against those lists to
 * highlight the view under it and to show a snap cursor over a connector handle, redrawing only
 * what changed. A click on the zoom button or the '+' and '-' keys start an animated rescale in
 * doZoom2, which ends with a full redraw.
 */
package de.jallefen.project.workbench;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.plugins.framework.FConnectionSettings;
import de.jallefen.project.workbench.util.FColors;
import de.jallefen.util.FImageRegistry;
import de.jallefen.view.FViewManager;
import de.jallefen.view.widgets.FGraphicComposite;
import de.jallefen.view.widgets.FView;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;

public class FConnectionView extends FGraphicComposite
{

   /**
    * OUT pairs with mZoomScale 2, which shows the desk at half the size of IN, where mZoomScale is
    * 1.
    */
   private enum EZoomMode
   {
      IN,
      OUT
   }

   /**
    * Fonts and colors are built from the display when the class loads, so the application display
    * must already exist by then.
    */
   private static final Color COLOR_BORDER1    = new Color(FSwtApp.SwtApp.getDisplay(), 220, 220, 210);

   private static final Font  FONT_10          = new Font(((FSwtApp)FApp.App).getDisplay(), "Default", 10, SWT.NONE);
   private static final Font  FONT_5           = new Font(((FSwtApp)FApp.App).getDisplay(), "Default", 5, SWT.NONE);

   private static final int   sPreviewCornerRound = 6;
   private static final int   sViewCornerRound    = 4;

   /**
    * Starts as OUT; doZoom2 is the only place that changes it.
    */
   private EZoomMode          mZoomMode;
   /**
    * Divisor applied to the desk size in getDrawScale; it holds fractional values only while
    * doZoom2 animates.
    */
   private double             mZoomScale;
   /**
    * Screen rectangles of the views from the last drawViews call, used for hover hit tests.
    */
   private List<FViewInfo>    mViewInfos;
   /**
    * Every view's handle rectangles from the last paint, kept even when a view is not highlighted,
    * so the snap cursor works over any view.
    */
   private List<Rectangle>    mConnectors;

   /**
    * Last hover state of the zoom button, so it is redrawn only when the state flips.
    */
   private boolean            mZoomHover   = false;

   private Cursor             mCursorDefault;
   private Cursor             mCursorSnap;
   /**
    * View currently drawn highlighted, or null; compared with the new hover result to redraw only
    * the two views that change.
    */
   private FViewInfo          mLastActiveView;

   public FConnectionView(Composite pParent, int pStyle)
   {
      super(pParent, pStyle);

      GridLayout tLayout = new GridLayout(1, false);
      tLayout.marginHeight = 0;
      tLayout.marginWidth = 0;

      setLayout(tLayout);
      setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
      setBackground(getParent().getBackground());


      // Every repaint goes through drawViewControl, which also refills the hit lists.
      makeCanvas(true, new Paint()
      {

         @Override
         public void paint(GC pGC, int pX, int pY, int pWidth, int pHeight)
         {
            drawViewControl(pGC);
         }
      });

      Listener tListener = new Listener()
      {

         @Override
         public void handleEvent(Event pEvent)
         {

            switch (pEvent.type)
            {
               case SWT.MouseUp:
               {
                  Rectangle tRect = getZoomButtonBounds();
                  // Strict comparisons mean a click exactly on the button's edge does not toggle.
                  if (pEvent.x > tRect.x && pEvent.y > tRect.y && pEvent.x < tRect.x + tRect.width && pEvent.y < tRect.y + tRect.height)
                  {
                     // Toggles to the opposite mode; doZoom2 animates from the current scale.
                     doZoom2(mZoomMode == EZoomMode.IN ? EZoomMode.OUT : EZoomMode.IN);
                  }
                  break;
               }
               case SWT.MouseMove:
               {
                  checkViewHover(pEvent);
                  checkZoomHover(pEvent);
                  break;
               }
               case SWT.KeyUp:
               {
                  // doZoom2 returns at once when the requested mode is already active, so repeated
                  // '+' presses do nothing.
                  if (pEvent.character == '+') { doZoom2(EZoomMode.IN); }
                  else if (pEvent.character == '-') { doZoom2(EZoomMode.OUT); }
                  break;
               }
            }
         }
      };

      getCanvas().addListener(SWT.MouseMove, tListener);
      getCanvas().addListener(SWT.MouseUp, tListener);
      getCanvas().addListener(SWT.KeyUp, tListener);

      initialize();
   }

   private void initialize()
   {
      mZoomMode = EZoomMode.OUT;
      mZoomScale = 2.0d;
      mViewInfos = new LinkedList<FViewInfo>();
      mConnectors = new LinkedList<Rectangle>();

      // Registers the arrow and cursor images by key in the shared image registry, relative to the
      // application's data path.
      FImageRegistry.getInstance().addImage("connector_left10", FApp.App.getPath("data") + "images/connector/arrowleft10.png");
      FImageRegistry.getInstance().addImage("connector_right10", FApp.App.getPath("data") + "images/connector/arrowright10.png");
      FImageRegistry.getInstance().addImage("connector_left20", FApp.App.getPath("data") + "images/connector/arrowleft20.png");
      FImageRegistry.getInstance().addImage("connector_right20", FApp.App.getPath("data") + "images/connector/arrowright20.png");
      FImageRegistry.getInstance().addImage("cursor_snap", FApp.App.getPath("data") + "images/connector/cursor_snap.png");

      Image tImage = FImageRegistry.getInstance().getImage("cursor_snap");
      // null lets the canvas fall back to the system cursor
      mCursorDefault = null;
      // Hotspot 0,0 puts the click point at the image's top-left corner.
      mCursorSnap = new Cursor(FSwtApp.SwtApp.getDisplay(), tImage.getImageData(), 0, 0);
   }

   protected void checkZoomHover(Event pEvent)
   {
      Rectangle tRect = getZoomButtonBounds();
      // Same strict hit test as the click handler, so hover and click agree on the button's area.
      boolean tHover = (pEvent.x > tRect.x && pEvent.y > tRect.y && pEvent.x < tRect.x + tRect.width && pEvent.y < tRect.y + tRect.height);
      boolean tRepaint = tHover != mZoomHover;
      mZoomHover = tHover;

      if (tRepaint)
      {
         // Draws only the button onto a temporary GC, without a full repaint, and disposes that GC
         // afterwards.
         GC tGC = new GC(getCanvas());
         drawZoomButton(tGC, tHover);
         tGC.dispose();
      }
   }

   /**
    * Reads the cursor position from the display rather than from the event, so callers such as
    * doZoom2 can pass null.
    */
   protected void checkViewHover(Event pEvent)
   {
      FViewInfo tHoverView = null;
      Point tP = FSwtApp.SwtApp.getDisplay().map(null, getCanvas(), FSwtApp.SwtApp.getDisplay().getCursorLocation());
      for (FViewInfo tInfo : mViewInfos)
      {
         // The hit box reaches 4 pixels beyond the left and top edges but not the right or bottom;
         // the first matching view in list order wins.
         if (tP.x > (tInfo.getModelBounds().x - 4) && tP.y > (tInfo.getModelBounds().y - 4) && tP.x < (tInfo.getModelBounds().x + tInfo.getModelBounds().width) && tP.y < (tInfo.getModelBounds().y + tInfo.getModelBounds().height))
         {
            tHoverView = tInfo;
            break;
         }
      }

      // Only when the hovered view changes are the old view un-highlighted and the new one
      // highlighted, each redrawn in place.
      if (mLastActiveView != tHoverView)
      {
         GC tGC = new GC(getCanvas());
         if (mLastActiveView != null)
         {
            mLastActiveView.setHighlighted(false);
            drawView(tGC, mLastActiveView);
         }
         if (tHoverView != null)
         {
            tHoverView.setHighlighted(true);
            drawView(tGC, tHoverView);
         }
         mLastActiveView = tHoverView;
         tGC.dispose();
      }

      // rectangle under cursor?
      boolean tMatch = false;
      for (Rectangle tRect : mConnectors)
      {
         // Handles use the same extended 4-pixel hit box, so a 4x4 handle covers an 8x8 area up to
         // its right and bottom edges.
         if (tP.x > (tRect.x - 4) && tP.y > (tRect.y - 4) && tP.x < (tRect.x + tRect.width) && tP.y < (tRect.y + tRect.height))
         {
            tMatch = true;
            break;
         }

      }

      getCanvas().setCursor(tMatch ? mCursorSnap : mCursorDefault);
   }

   private void doZoom2(EZoomMode pMode)
   {
      // Nothing to animate when already in the requested mode.
      if (mZoomMode == pMode) { return; }

      Rectangle tRect = getDeskArea();
      Rectangle tArea = getDrawableArea();
      double tScale = getDrawScale();
      int tOldWidth = (int)(tRect.width * tScale);
      int tOldHeight = (int)(tRect.height * tScale);

      // The foreground holds a snapshot of the whole control at the old scale; the background is a
      // canvas-sized image in the background color, used to erase.
      Image tForeImage = new Image(((FSwtApp)FApp.App).getDisplay(), tOldWidth, tOldHeight);
      Image tBackImage = new Image(((FSwtApp)FApp.App).getDisplay(), tArea);
      GC tForeGC = new GC(tForeImage);
      GC tBackGC = new GC(tBackImage);
      GC pViewGC = new GC(getCanvas());

      tBackGC.setBackground(getCanvas().getBackground());
      tBackGC.fillRectangle(0, 0, tArea.width, tArea.height);

      drawViewControl(tForeGC);

      final int tZoomSteps = FConnectionSettings.getZoomSteps();
      // The step points from the current scale toward the target: leaving OUT with 4 steps gives
      // -0.25, so mZoomScale goes 2, 1.75, 1.5, 1.25 across the three loop passes and is then set
      // to 1.
      double tStep = 1d / (mZoomMode == EZoomMode.OUT ? -tZoomSteps : tZoomSteps);
      for (int i = 0; i < tZoomSteps - 1; i++)
      {
         // transition
         mZoomScale += tStep;
         tScale = getDrawScale();
         int tNewWidth = (int)(tRect.width * tScale);
         int tNewHeight = (int)(tRect.height * tScale);

         int tX, tY;

         // Growing (leaving OUT) takes the larger size and shrinking takes the smaller, so tX and
         // tY mark the edge of the newly scaled image.
         if (mZoomMode == EZoomMode.OUT)
         {
            tX = tOldWidth < tNewWidth ? tNewWidth : tOldWidth;
            tY = tOldHeight < tNewHeight ? tNewHeight : tOldHeight;
         }
         else
         {
            tX = tOldWidth > tNewWidth ? tNewWidth : tOldWidth;
            tY = tOldHeight > tNewHeight ? tNewHeight : tOldHeight;
         }

         int tW = tArea.width - tX;
         int tH = tArea.height - tY;

         // Erases the strip right of tX and the band below tY, removing leftovers of a larger
         // earlier frame before the snapshot is stretched.
         pViewGC.drawImage(tBackImage, tX, 0, tW, tArea.height, tX, 0, tW, tArea.height);
         pViewGC.drawImage(tBackImage, 0, tY, tX, tH, 0, tY, tX, tH);

         pViewGC.drawImage(tForeImage, 0, 0, tOldWidth, tOldHeight, 0, 0, tNewWidth, tNewHeight);
      }

      mZoomMode = pMode;
      // Snaps to the exact scale, since the loop stops one step short of it.
      mZoomScale = (mZoomMode == EZoomMode.IN) ? 1 : 2;

      // The final frame is drawn off-screen and copied in one call to the canvas.
      drawViewControl(tBackGC);
      pViewGC.drawImage(tBackImage, 0, 0);

      tForeImage.dispose();
      tForeGC.dispose();
      tBackImage.dispose();
      tBackGC.dispose();
      pViewGC.dispose();

      // The views moved under the cursor, so hover highlight and cursor are worked out again.
      checkViewHover(null);
   }

   private void showPopup(Event pEvent)
   {
      Menu tPopup = new Menu(getShell(), SWT.POP_UP);
      tPopup.setVisible(true);

      Display tDisplay = getShell().getDisplay();
      while (!tPopup.isDisposed() && tPopup.isVisible())
      {
         if (tDisplay.readAndDispatch())
         {
            tDisplay.sleep();
         }
      }
      tPopup.dispose();
   }

   protected void drawViewControl(GC pGC)
   {
      Rectangle tRect = getDeskArea();
      Rectangle tArea = getDrawableArea();
      double tScale = getDrawScale();

      // desktop
      pGC.setAntialias(SWT.ON);
      pGC.setBackground(FColors.GRAY);
      // The desk preview fills from the top-left of the drawable area at desk size times draw
      // scale.
      pGC.fillRoundRectangle(tArea.x, tArea.y, (int)(tRect.width * tScale), (int)(tRect.height * tScale), sPreviewCornerRound,
         sPreviewCornerRound);

      // views
      drawViews(pGC);

      // zoom
      drawZoomButton(pGC, false);

      // borders
      pGC.setClipping(tArea.x, tArea.y, (int)(tRect.width * tScale), (int)(tRect.height * tScale));
      pGC.setClipping(getCanvas().getClientArea());
      pGC.setForeground(FColors.DARK_GRAY);
      pGC.setLineWidth(2);
      // The border is widened by 1 pixel on each side so the 2-pixel line frames the preview.
      pGC.drawRoundRectangle(tArea.x - 1, tArea.y - 1, 2 + (int)(tRect.width * tScale), 2 + (int)(tRect.height * tScale),
         sPreviewCornerRound, sPreviewCornerRound);
   }

   protected void drawZoomButton(GC pGC, boolean pActive)
   {
      Rectangle tRect = getZoomButtonBounds();
      int tX = tRect.x;
      int tY = tRect.y;
      int tW = tRect.width;
      int tH = tRect.height;

      pGC.setAntialias(SWT.ON);
      pGC.setBackground(pActive ? FColors.RED : FColors.DARK_GRAY);
      pGC.fillOval(tX, tY, tW, tH);
      pGC.setForeground(pActive ? FColors.DARK_RED : COLOR_BORDER1);
      pGC.setLineWidth(2);
      pGC.drawOval(tX, tY, tW, tH);

      pGC.setLineWidth(2);

      // OUT mode draws the vertical stroke as well, giving a plus that offers zooming in; IN mode
      // shows only the minus.
      if (mZoomMode == EZoomMode.OUT)
      {
         pGC.drawLine(tX + (tW / 2), tY + 3, tX + (tW / 2), tY + tH - 3);
      }
      pGC.drawLine(tX + 3, tY + (tH / 2), tX + tW - 3, tY + (tH / 2));
      pGC.setAntialias(SWT.OFF);
   }

   protected void drawViews(GC pGC)
   {
      // Both hit lists are rebuilt on every paint, so they always match what was last drawn.
      mViewInfos.clear();
      mConnectors.clear();

      FViewManager tManager = FViewManager.getManager();
      if (tManager.getViews() == null) { return; }

      Rectangle tRect = null;
      Rectangle tArea = getDrawableArea();
      double tScale = getDrawScale();

      pGC.setAntialias(SWT.ON);
      for (FView tView : tManager.getViews())
      {
         tRect = tView.getBounds();
         // Maps a view's desk coordinates to canvas coordinates: desk x 960 at scale 0.1 lands 96
         // pixels right of the drawable area's left edge.
         Rectangle tClipArea = new Rectangle(tArea.x + (int)(tRect.x * tScale), tArea.y + (int)(tRect.y * tScale), (int)(tRect.width * tScale), (int)(tRect.height * tScale));

         FViewInfo tInfo = new FViewInfo();
         tInfo.setModelBounds(tClipArea);
         tInfo.setReferenceView(tView);
         mViewInfos.add(tInfo);

         drawView(pGC, tInfo);
      }
      pGC.setAntialias(SWT.OFF);
   }

   protected void drawView(GC pGC, FViewInfo pInfo)
   {
      FView tView = pInfo.getReferenceView();
      Rectangle tBounds = pInfo.getModelBounds();

      pGC.setBackground(FColors.DARK_GRAY);
      pGC.setForeground(FColors.WHITE);
      pGC.fillRoundRectangle(tBounds.x, tBounds.y, tBounds.width, tBounds.height, sViewCornerRound, sViewCornerRound);
      pGC.setForeground(pInfo.isHighlighted() ? FColors.RED : COLOR_BORDER1);
      pGC.setLineWidth(2);
      pGC.drawRoundRectangle(tBounds.x, tBounds.y, tBounds.width, tBounds.height, sViewCornerRound, sViewCornerRound);

      // Clips the caption to the view box so long text is cut off at its edge; clipping then goes
      // back to the desk area.
      pGC.setClipping(tBounds.x, tBounds.y, tBounds.width, tBounds.height);
      pGC.setForeground(FColors.WHITE);
      // The 10-point font in IN mode, the 5-point font in the smaller OUT preview.
      pGC.setFont(mZoomMode == EZoomMode.IN ? FONT_10 : FONT_5);
      pGC.drawText(tView.getCaption(), tBounds.x + 5, tBounds.y + 5, true);
      pGC.setClipping(getDeskArea());

      drawConnectors(pGC, pInfo);
   }

   protected void drawConnectors(GC pGC, FViewInfo pInfo)
   {
      Rectangle tBounds = pInfo.getModelBounds();

      // links
      List<Rectangle> tConnectors = new LinkedList<Rectangle>();
      // Four 4x4 handles at the left, right, top and bottom middles of the box.
      tConnectors.add(new Rectangle(tBounds.x, tBounds.y + (tBounds.height / 2), 4, 4));
      tConnectors.add(new Rectangle(tBounds.x + tBounds.width - 3, tBounds.y + (tBounds.height / 2), 4, 4));
      tConnectors.add(new Rectangle(tBounds.x + (tBounds.width / 2), tBounds.y - 1, 4, 4));
      tConnectors.add(new Rectangle(tBounds.x + (tBounds.width / 2), tBounds.y + tBounds.height - 3, 4, 4));
      for (Rectangle tRect : tConnectors)
      {
         // Rectangle equality compares values, so handles that coincide between neighboring views
         // are stored once.
         if (!mConnectors.contains(tRect)) { mConnectors.add(tRect); }
      }

      // Handles are painted only on the highlighted view.
      if (pInfo.isHighlighted())
      {
         pGC.setBackground(FColors.BLUE);
         for (Rectangle tRect : tConnectors)
         {
            pGC.fillRectangle(tRect);
         }
      }
   }

   private Rectangle getDrawableArea()
   {
      Rectangle r = getCanvas().getClientArea();
      return r;
   }

   private static Rectangle getDeskArea()
   {
      return FSwtApp.SwtApp.getDisplay().getPrimaryMonitor().getClientArea();
   }

   private double getDrawScale()
   {
      Rectangle tDeskArea = getDeskArea();
      Rectangle tArea = getDrawableArea();
      // Taking the smaller axis scale keeps the whole desk inside the canvas: a 400x300 canvas, a
      // 1920x1080 desk and zoom scale 2 give 400/3840 ≈ 0.104 against 300/2160 ≈ 0.139, so 0.104
      // and a preview 200 pixels wide.
      double tScaleX = (double)tArea.width / (double)((double)tDeskArea.width * mZoomScale);
      double tScaleY = (double)tArea.height / (double)((double)tDeskArea.height * mZoomScale);
      return (tScaleX < tScaleY) ? tScaleX : tScaleY;
   }

   private Rectangle getZoomButtonBounds()
   {
      Rectangle tRect = getDeskArea();
      Rectangle tArea = getDrawableArea();
      double tScale = getDrawScale();
      // An 18x18 square 20 pixels in from the right edge of the scaled desk and 5 below the top,
      // so it moves with the zoom level.
      return new Rectangle((int)(tRect.width * tScale) - 20, tArea.y + 5, 18, 18);
   }
}
