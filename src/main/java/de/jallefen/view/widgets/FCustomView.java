/*
 * Draws a borderless, shaped window: a frame of nine mask images around the client area, a
 * caption, an optional close icon, and a shell region with the transparent corner pixels cut away.
 * Behaviour follows the window-state bit flags. With MOVE the window follows a mouse drag, with
 * ZOOM it grows on mouse enter and shrinks back on exit, and with CLOSE a press and release both
 * on the close icon close it. createContents must run before painting or zooming, because it loads
 * the mask images and routes paint and mouse events to paint and handleEvent. Subclasses add their
 * own drawing through the drawOnBack and drawOnFront hooks.
 */
package de.jallefen.view.widgets;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FControl;
import de.jallefen.util.FImageRegistry;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;

public class FCustomView extends FView implements Listener
{
  /**
   * Size set by the constructor, and the reference width for getDrawScale.
   */
  private final static Point sDefaultSize = new Point(580, 380);
  
  private Image mMask_ul;
  private Image mMask_ml;
  private Image mMask_bl;
  private Image mMask_um;
  private Image mMask_mm;
  private Image mMask_bm;
  private Image mMask_ur;
  private Image mMask_mr;
  private Image mMask_br;
  private Image mMask_close;
  
  /**
   * Shell-relative pointer position at the last press; null while no button is held, which stops
   * drag-moving.
   */
  protected Point mMouseOrigin;
  
  /**
   * Bounds before zooming, restored on mouse exit; dragging shifts them so the restore lands at
   * the new spot.
   */
  private Rectangle mOrigBounds;
  
  /**
   * Public mirror of mZoomed, set and cleared together with it.
   */
  public boolean mIZoomed = false;
  
  private boolean mZoomed = false;
  private boolean mCanClose = false;
  
  /**
   * Multiplier applied to width and height on zoom; stays 0 until setZoomScale is called.
   */
  protected int mZoomScale;
  
  /**
   * Flags combined into the window state and tested as (state & FLAG) == FLAG; CLOSE | MOVE, which
   * is 0x5, is the default of the constructors that take no state.
   */
  public final static int CLOSE = 0x1;
  public final static int RESIZE = 0x2;
  public final static int MOVE = 0x4;
  public final static int ZOOM = 0x8;
  
  /**
   * These constants are built when the class loads, so FApp.App must already be an FSwtApp with a
   * live display by then.
   */
  public static final Color DARKSCREEN = new Color(((FSwtApp)FApp.App).getDisplay(), 55, 68, 100);
  public static final Color LIGHTSCREEN = new Color(((FSwtApp)FApp.App).getDisplay(), 85, 103, 145);
  
  public static final Color WHITE = ((FSwtApp)FApp.App).getDisplay().getSystemColor(SWT.COLOR_WHITE);
  public static final Color GRAY = ((FSwtApp)FApp.App).getDisplay().getSystemColor(SWT.COLOR_GRAY);
  public static final Color DARK_GRAY = ((FSwtApp)FApp.App).getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY);
  public static final Color BLACK = ((FSwtApp)FApp.App).getDisplay().getSystemColor(SWT.COLOR_BLACK);
  public static final Color BLUE = ((FSwtApp)FApp.App).getDisplay().getSystemColor(SWT.COLOR_BLUE);
  public static final Color GREEN = ((FSwtApp)FApp.App).getDisplay().getSystemColor(SWT.COLOR_GREEN);
  public static final Color RED = ((FSwtApp)FApp.App).getDisplay().getSystemColor(SWT.COLOR_RED);
  public static final Color ORANGE = new Color(((FSwtApp)FApp.App).getDisplay(), 255, 200, 0);
  public static final Color CYAN = ((FSwtApp)FApp.App).getDisplay().getSystemColor(SWT.COLOR_CYAN);
  
  
  public static final Font FontArial = new Font(((FSwtApp)FApp.App).getDisplay(), "Arial", 8, SWT.BOLD);
  
  private int mWindowState;
  
  protected GridLayout mLayout;
  
  protected Shell mShell;

  protected Label mLabel;
  protected ToolBar mToolBar;
  
  protected Composite mComposite;
  protected ToolBar mBottomToolBar;
  
  public FCustomView(FControl pControl, String pCaption, int pDecorations)
  {
    this(pControl, pCaption, null, pDecorations);
  }
  
  public FCustomView(FControl pControl, String pCaption, FNode pSaved, int pDecorations)
  {
    // Constructors without a window state fall back to a closable, movable window.
    this(pControl, pCaption, CLOSE | MOVE, pSaved, pDecorations);
  }
  
  public FCustomView(FControl pControl, String pCaption, int pWindowState, int pDecorations)
  {
    this(pControl, pCaption, pWindowState, null, pDecorations);
  }
  
  public FCustomView(FControl pControl, String pCaption, int pWindowState, FNode pSaved, int pDecorations)
  {
    super(pControl, pSaved, pDecorations);
    
    setText(pCaption);
    setWindowState(pWindowState);
    
    setSize(sDefaultSize);
  }

  protected void intiGUI() {}
  
  protected void setZoomScale(int pZoomScale)
  {
    mZoomScale = pZoomScale;
  }
  
  protected int getZoomScale()
  {
    return mZoomScale;
  }
  
  protected void setWindowState(int pState)
  {
    if (mWindowState != pState)
    {
      mWindowState = pState;
    }
  }
  
  protected int getWindowState()
  {
    return mWindowState;
  }
  
  protected void createContents()
  {
    // Masks are registered, fetched by key and cached in fields, so paint and applyRegion use them
    // without lookups.
    String tPath = FApp.App.getPath("data") + "images/main/";

    FImageRegistry tRegistry = FImageRegistry.getInstance();
    tRegistry.addImage("mask_ul", tPath + "viewmask_ul.png");
    tRegistry.addImage("mask_ml", tPath + "viewmask_ml.png");
    tRegistry.addImage("mask_bl", tPath + "viewmask_bl.png");
    tRegistry.addImage("mask_um", tPath + "viewmask_um.png");
    tRegistry.addImage("mask_mm", tPath + "viewmask_mm.png");
    tRegistry.addImage("mask_bm", tPath + "viewmask_bm.png");
    tRegistry.addImage("mask_ur", tPath + "viewmask_ur.png");
    tRegistry.addImage("mask_mr", tPath + "viewmask_mr.png");
    tRegistry.addImage("mask_br", tPath + "viewmask_br.png");
    tRegistry.addImage("mask_close", tPath + "close_01.gif");

    
    mMask_ul = tRegistry.getImage("mask_ul");
    mMask_ml = tRegistry.getImage("mask_ml");
    mMask_bl = tRegistry.getImage("mask_bl");
    mMask_um = tRegistry.getImage("mask_um");
    mMask_mm = tRegistry.getImage("mask_mm");
    mMask_bm = tRegistry.getImage("mask_bm");
    mMask_ur = tRegistry.getImage("mask_ur");
    mMask_mr = tRegistry.getImage("mask_mr");
    mMask_br = tRegistry.getImage("mask_br");
    mMask_close = tRegistry.getImage("mask_close");
    
    mShell = getShell();
    
    FBorderView.setColors(mShell);
    
    mShell.addPaintListener(new PaintListener() {
      public void paintControl(PaintEvent e)
      {
        FCustomView.this.paint(e.gc);
      }
    });
    
    // Every mouse event type listed here, and Dispose, goes to handleEvent on this object.
    mShell.addListener(SWT.MouseEnter, this);
    mShell.addListener(SWT.MouseExit, this);
    mShell.addListener(SWT.MouseDown, this);
    mShell.addListener(SWT.MouseUp, this);
    mShell.addListener(SWT.MouseMove, this);
    mShell.addListener(SWT.MouseHover, this);
    
    mShell.addListener(SWT.Dispose, this);

    // The region depends on the current shell size, so it is cut here and cut again whenever
    // zooming changes the bounds.
    applyRegion();
  }
  
  public void paint(GC pGC)
  {
    // Everything is rendered into an off-screen image the size of the shell, then copied to pGC in
    // one draw. The order is background fill, drawOnBack, frame masks, close icon, caption,
    // drawOnFront.
    Image tBufferImage = new Image(((FSwtApp)FApp.App).getDisplay(), this.getShell().getBounds());

    GC tBufferGC = new GC(tBufferImage);
    
    Rectangle tR1 = mMask_ul.getBounds();
    Rectangle tR2 = mMask_ml.getBounds();
    Rectangle tR3 = mMask_bl.getBounds();
    Rectangle tR4 = mMask_um.getBounds();
    Rectangle tR5 = mMask_mm.getBounds();
    Rectangle tR6 = mMask_bm.getBounds();
    Rectangle tR7 = mMask_ur.getBounds();
    Rectangle tR8 = mMask_mr.getBounds();
    Rectangle tR9 = mMask_br.getBounds();
    Rectangle tR10 = mMask_close.getBounds();

    
    Rectangle tCR = this.getShell().getClientArea();
    
    Color tBCol = this.getShell().getBackground();
    
    tBufferGC.setBackground(tBCol);
    tBufferGC.fillRectangle(tCR);

    drawOnBack(tBufferGC);
    
    // Corners are drawn at native size and edges are stretched between them. Example: with ul and
    // bl masks 20 px tall and a 380 px client height, ml is stretched to 340 px starting at y =
    // 20.
    tBufferGC.drawImage(mMask_ul, 0, 0);
    tBufferGC.drawImage(mMask_ml, tR2.x, tR2.y, tR2.width, tR2.height, 0, tR1.height, tR2.width, (tCR.height - tR1.height - tR3.height));
    tBufferGC.drawImage(mMask_bl, 0, tCR.height - tR3.height);
    
    tBufferGC.drawImage(mMask_um, tR4.x, tR4.y, tR4.width, tR4.height, tR1.width, 0, tCR.width - tR1.width - tR7.width, tR4.height);
    // The middle mask fills whatever remains between the four edges.
    tBufferGC.drawImage(mMask_mm, tR5.x, tR5.y, tR5.width, tR5.height, tR2.width, tR4.height, tCR.width - tR2.width - tR8.width, tCR.height - tR4.height - tR6.height);
    tBufferGC.drawImage(mMask_bm, tR6.x, tR6.y, tR6.width, tR6.height, tR3.width, tCR.height - tR6.height, tCR.width - tR3.width - tR9.width, tR6.height);
    
    tBufferGC.drawImage(mMask_ur, tCR.width - tR7.width, 0);
    tBufferGC.drawImage(mMask_mr, tR8.x, tR8.y, tR8.width, tR8.height, tCR.width - tR8.width, tR7.height, tR8.width, tCR.height - tR7.height - tR9.height);
    tBufferGC.drawImage(mMask_br, tCR.width - tR7.width, tCR.height - tR9.height);
    
    // Placed 8 px from the right and 6 px from the top; checkClose and canClose test the same box.
    if ((getWindowState() & CLOSE) == CLOSE)
      tBufferGC.drawImage(mMask_close, tCR.width - tR10.width - 8, 6);
    
    tBufferGC.setAntialias(SWT.ON);
    tBufferGC.setFont(FontArial);
    // A new Color carrying the system gray's RGB, disposed below with the other temporaries.
    Color tFCol = new Color(((FSwtApp)FApp.App).getDisplay(), ((FSwtApp)FApp.App).getDisplay().getSystemColor(SWT.COLOR_GRAY).getRGB());
    tBufferGC.setForeground(tFCol);
    tBufferGC.drawText(getCaption(), 10, 6, true);
    tBufferGC.setAntialias(SWT.OFF);
    
    drawOnFront(tBufferGC);
    
    pGC.drawImage(tBufferImage, 0, 0);
    
    tBCol.dispose();
    tFCol.dispose();
    tBufferImage.dispose();
    tBufferGC.dispose();
    
    tBufferImage = null;
    tBufferGC = null;
  }


  /**
   * Cuts the fully transparent pixels of the corner masks out of the shell region.
   */
  protected void applyRegion()
  {
    Region tRegion = new Region();
    
    tRegion.add(getShell().getClientArea());
    
    ImageData imagedata = mMask_ul.getImageData();

    for(int y = 0; y < imagedata.height; y++)
    { 
      for(int x = 0; x < imagedata.width; x++) 
      { 
        if (imagedata.getAlpha(x, y) == 0)
          tRegion.subtract(new Rectangle(x, y, 1, 1));
      } 
    }
    
    // Each mask is placed at its own corner: bl is shifted down by shell height minus mask height,
    // ur right by shell width minus mask width, and br both ways. Example: a 10 px wide ur mask on
    // a 580 px wide shell covers x 570 to 579.
    imagedata = mMask_bl.getImageData();
    
    for(int y = 0; y < imagedata.height; y++)
    { 
      for(int x = 0; x < imagedata.width; x++) 
      { 
        if (imagedata.getAlpha(x, y) == 0)
          tRegion.subtract(new Rectangle(x, getShell().getBounds().height - mMask_bl.getBounds().height + y, 1, 1));
      } 
    }
    
    imagedata = mMask_ur.getImageData();

    for(int y = 0; y < imagedata.height; y++)
    { 
      for(int x = 0; x < imagedata.width; x++) 
      { 
        if (imagedata.getAlpha(x, y) == 0)
          tRegion.subtract(new Rectangle(getShell().getBounds().width - mMask_ur.getBounds().width + x, y, 1, 1));
      } 
    }
    
    imagedata = mMask_br.getImageData();
    
    for(int y = 0; y < imagedata.height; y++)
    { 
      for(int x = 0; x < imagedata.width; x++) 
      { 
        if (imagedata.getAlpha(x, y) == 0)
          tRegion.subtract(new Rectangle(getShell().getBounds().width - mMask_br.getBounds().width + x, getShell().getBounds().height - mMask_br.getBounds().height + y, 1, 1));
      } 
    }
    
    getShell().setRegion(tRegion);
    
    tRegion.dispose();
    tRegion = null;
  }
  
  /**
   * Hook that paint calls after the background fill and before the frame masks.
   */
  protected void drawOnBack(GC pGC)
  {
    
  }
  
  /**
   * Hook that paint calls last, after the caption, so its drawing lies above the frame.
   */
  protected void drawOnFront(GC pGC)
  {
    
  }
  
  protected double getDrawScale()
  {
    // Ratio of the current shell width to the default 580 px, e.g. 1.5 for an 870 px wide shell.
    return getShell().getBounds().width * 1.0 / sDefaultSize.x;
  }
  
  protected Point getDrawCenter()
  {
    Rectangle tArea = getDrawableArea();
    
    // Uses integer division; a 580 x 380 client area gives the drawable area (5, 25, 570, 350) and
    // the centre (290, 200).
    return new Point((tArea.x + tArea.width / 2), (tArea.y + tArea.height / 2));
  }
  
  protected Rectangle getDrawableArea()
  {
    Rectangle tArea = getShell().getClientArea();
    
    // Leaves 25 px at the top for the caption and 5 px on the other sides.
    tArea.x = 5;
    tArea.y = 25;
    tArea.width -= 10;
    tArea.height -= 30;
    
    return tArea;
  }
  
  public void updateView()
  {
    updateView(this);
  }
  
  protected void updateView(FCustomView pView)
  {
    // Repaints pView later on the display thread with a GC opened on this view's shell, outside a
    // paint event. The disposed check runs when the runnable executes, since the shell may be gone
    // by then.
    final FCustomView tView = pView;

    ((FSwtApp)FApp.App).getDisplay().asyncExec(new Runnable() {
      public void run()
      {
        if (getShell().isDisposed())
          return;
        GC tGC = new GC(getShell());
        tView.paint(tGC);
        tGC.dispose();
        tGC = null;
      }
    });
  }

  
  protected void doMouseEnter(Event e)
  {
    // Only the first enter zooms; mZoomed blocks repeats until an exit.
    if (((getWindowState() & ZOOM) == ZOOM) && !mZoomed)
    {
      mZoomed = true;
      mIZoomed = true;
      
      mOrigBounds = getShell().getBounds();
      
      Rectangle tDesk = ((FSwtApp)FApp.App).getDisplay().getPrimaryMonitor().getClientArea();
      
      Rectangle tBounds = new Rectangle(mOrigBounds.x, mOrigBounds.y, mOrigBounds.width, mOrigBounds.height);
      // The window is moved up and left by one original size and enlarged by the zoom scale, then
      // clamped to the primary monitor's client area. Example: original (700, 500, 200, 100) with
      // scale 3 gives (500, 400, 600, 300); on a 1280 x 1024 area no clamp applies.
      tBounds.x -= tBounds.width; 
      tBounds.y -= tBounds.height;
      tBounds.width *= getZoomScale();
      tBounds.height *= getZoomScale();
      
      // A negative coordinate becomes 0.
      if (tBounds.x < 0)
        tBounds.x = tBounds.x - tBounds.x;
      if (tBounds.y < 0)
        tBounds.y = tBounds.y - tBounds.y;
      
      // A window running past the right or bottom edge is pulled back until its far edge meets
      // that edge.
      if (tBounds.x + tBounds.width > tDesk.width)
        tBounds.x = tDesk.width - tBounds.width;
      if (tBounds.y + tBounds.height > tDesk.height)
        tBounds.y = tDesk.height - tBounds.height;
      
      getShell().setBounds(tBounds);
      
      // The region must be cut again for the new size, or the corners would stay cut at the old
      // positions.
      applyRegion();
    }
  }
  
  protected void doMouseExit(Event e)
  {
    if (mZoomed)
    {
      mZoomed = false;
      mIZoomed = false;
      
      // Bounds and region are reset only when the bounds changed; the frame is repainted either
      // way.
      if (!getShell().getBounds().equals(mOrigBounds))
      {
        getShell().setBounds(mOrigBounds);
        applyRegion();
      }
      
      updateView(this);
    }
  }
  
  protected void doMouseDown(Event e)
  {
    mMouseOrigin = new Point(e.x, e.y);
  }
  
  protected void doMouseUp(Event e)
  {
    mMouseOrigin = null;
  }
  
  protected void doMouseMove(Event e)
  {
    if (((getWindowState() & MOVE) == MOVE) && (mMouseOrigin != null))
    {
      // Event coordinates are shell-relative; mapping them to display coordinates and subtracting
      // the press offset keeps the grabbed point under the pointer.
      Point p = ((FSwtApp)FApp.App).getDisplay().map(getShell(), null, e.x, e.y);
      
      getShell().setLocation(p.x - mMouseOrigin.x, p.y - mMouseOrigin.y);
      if (mOrigBounds != null) {
        // Shifts the saved bounds by the same drag, so leaving the window restores it where it was
        // dragged rather than where the zoom began.
        mOrigBounds.x += e.x - mMouseOrigin.x;
        mOrigBounds.y += e.y - mMouseOrigin.y;
      }
    }
  }
  
  protected void doMouseHover(Event e)
  {
    
  }
  
  protected void doDispose(Event e)
  {
    
  }
  
  public void handleEvent(Event e)
  {
    switch (e.type)
    {
      case SWT.Dispose:
      {
        doDispose(e);
        break;
      }
      case SWT.MouseEnter:
      {
        doMouseEnter(e);
        break;
      }
      case SWT.MouseExit:
      {
        doMouseExit(e);
        break;
      }
      case SWT.MouseDown:
      {
        // The close hit test on press runs first, so that canClose can later require both the
        // press and the release to be on the icon.
        checkClose(e);
        doMouseDown(e);
        break;
      }
      case SWT.MouseUp:
      {
        // A release on the close icon closes the window instead of ending the drag.
        if (canClose(e))
          close();
        else
          doMouseUp(e);
        break;
  
      }
      case SWT.MouseMove:
      {
        doMouseMove(e);
        break;
      }
      case SWT.MouseHover:
      {
        doMouseHover(e);
        break;
      }
    }
  }
  
  protected void checkClose(Event e)
  {
    // The hit box matches where paint draws the icon. Example: with getBounds().width 580 and a 16
    // x 16 icon, x must lie in 556 to 572 and y in 6 to 22.
    mCanClose = ((getWindowState() & CLOSE) == CLOSE) &&
                (e.x >= getBounds().width - mMask_close.getBounds().width - 8) &&
                (e.x <= getBounds().width - 8) &&
                (e.y >= 6) &&
                (e.y <= mMask_close.getBounds().height + 6);
  }
  
  protected boolean canClose(Event e)
  {
    // Repeats the box test and ANDs it with the press result, so a press elsewhere released on the
    // icon, or a press on it released elsewhere, does not close.
    mCanClose = ((getWindowState() & CLOSE) == CLOSE) &&
    (e.x >= getBounds().width - mMask_close.getBounds().width - 8) &&
    (e.x <= getBounds().width - 8) &&
    (e.y >= 6) &&
    (e.y <= mMask_close.getBounds().height + 6) &&
    mCanClose;
    
    return mCanClose;
  }
}
