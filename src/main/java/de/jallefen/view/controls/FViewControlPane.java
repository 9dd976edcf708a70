/*
 * Draws a scaled overview map of every managed view except the owning one, together with the
 * primary monitor's client area, and lets the mouse rearrange them. Painting and hit testing share
 * one scale from getDrawScale and one desktop origin, mOrigX/mOrigY, so drawn rectangles and
 * clicks line up. mouseDown picks a mode and a target view, mouseMove then pans the desktop or
 * moves the view, and mouseUp ends the gesture. A control-click drag from one IView to another
 * opens a popup for linking the two views.
 */
package de.jallefen.view.controls;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.com.FLink;
import de.jallefen.view.FViewManager;
import de.jallefen.view.IView;
import de.jallefen.view.widgets.FView;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class FViewControlPane extends Canvas implements MouseListener, MouseMoveListener, MouseTrackListener {

  /**
   * Colors created here are owned by this class and disposed in the static block below; the system
   * colors that follow belong to the display and are never disposed here.
   */
  public static final Color mBackColor = new Color(null, 210, 210, 210);
  public static final Color mOrange = new Color(null, 255, 200, 0);
  public static final Color mLightGray = new Color(null, 192, 192, 192);

  public static final Color mWHITE = ((FSwtApp) FApp.App).getDisplay().getSystemColor(SWT.COLOR_WHITE);
  public static final Color mGREEN = ((FSwtApp) FApp.App).getDisplay().getSystemColor(SWT.COLOR_GREEN);
  public static final Color mRED = ((FSwtApp) FApp.App).getDisplay().getSystemColor(SWT.COLOR_RED);

  static {
    // Shared colors are released together with the display
    ((FSwtApp) FApp.App).getDisplay().disposeExec(new Runnable() {
      @Override public void run() {
        mBackColor.dispose();
        mOrange.dispose();
        mLightGray.dispose();
      }
    });
  }

  /**
   * Only one mode is active at a time, set in mouseDown and cleared to IACT_NONE in mouseUp.
   */
  private static final int IACT_NONE = 0;
  private static final int IACT_DRAG_DESKTOP = 1;
  private static final int IACT_DRAG_VIEW = 2;
  private static final int IACT_CONNECT_VIEW = 4;

  /**
   * Link lists of the view pressed in mouseDown (Src) and the view released on in mouseUp (Dst);
   * null when that view is not an IView.
   */
  List<FLink> mSrcUpLinks;
  List<FLink> mSrcDnLinks;
  List<FLink> mDstUpLinks;
  List<FLink> mDstDnLinks;
  private int mIAMode;

  private int mMouseX, mMouseY;
  /**
   * Offset of the desktop inside the map, in screen units; a desktop drag in mouseMove never lets
   * it go below zero.
   */
  private int mOrigX = 0;
  private int mOrigY = 0;
  private FView mDragFrame;
  private FView mParentView;

  public FViewControlPane(Composite pParent, int pStyle) {
    // NO_BACKGROUND skips the erase before painting because paintControl covers the whole area
    // itself.
    super(pParent, pStyle | SWT.NO_BACKGROUND);
    setSize(150, 100);
    setBackground(mBackColor);

    addDisposeListener(new DisposeListener() {
      @Override
      public void widgetDisposed(DisposeEvent e) {
        FViewControlPane.this.widgetDisposed(e);
      }
    });
    addPaintListener(new PaintListener() {
      @Override
      public void paintControl(PaintEvent e) {
        FViewControlPane.this.paintControl(e);
      }
    });
    addMouseListener(this);
    addMouseMoveListener(this);
    addMouseTrackListener(this);
  }

  protected void paintControl(PaintEvent e) {
    GC tGC = e.gc;

    // The map is drawn into an off-screen image and copied in one step, so half-drawn frames are
    // never shown.
    Image tBufferImage = new Image(((FSwtApp) FApp.App).getDisplay(), getBounds());
    GC tBufferGC = new GC(tBufferImage);

    drawViews(tBufferGC);

    tGC.drawImage(tBufferImage, 0, 0);

    tBufferImage.dispose();
    tBufferGC.dispose();
  }

  protected void widgetDisposed(DisposeEvent e) {
  }

  @Override
  public Point computeSize(int wHint, int hHint, boolean changed) {
    int tWidth = 0, tHeight = 0;
    if (wHint != -1) tWidth = wHint;
    if (hHint != -1) tHeight = hHint;
    // A hint of -1 (SWT.DEFAULT) counts as zero, so with no hints the preferred size is 2 by 2.
    return new Point(tWidth + 2, tHeight + 2);
  }

  public void setParentView(FView pView) {
    mParentView = pView;
  }

  public void updateView() {
    ((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable() {
      @Override public void run() {
        redraw();
      }
    });
  }

  protected void drawViews(GC pGC) {
    FViewManager tManager = FViewManager.getManager();
    Point d = getSize();

    // Clear
    pGC.setForeground(mBackColor);
    pGC.setBackground(mBackColor);
    pGC.fillRectangle(0, 0, d.x, d.y);

    if (tManager.getViews() == null) return;
    double tScale = getDrawScale();

    ArrayList<FView> tViews = tManager.getViews();
    // Walking the list backwards draws the first view last, on top, which matches getViewAt
    // picking the first hit.
    for (int i = tViews.size() - 1; i >= 0; i--) {
      FView tView = tViews.get(i);
      if (tView == mParentView) continue;
      else {
        pGC.setForeground(tView.getShell().isFocusControl() ? mOrange : mLightGray);
        pGC.setBackground(mOrange);

        Rectangle tBounds = tView.getBounds();
        // Screen coordinates are shifted by the origin, then scaled; at scale 0.1 a view at x=300
        // with mOrigX=200 is drawn at x=50.
        pGC.fillRectangle((int) ((tBounds.x + mOrigX) * tScale), (int) ((tBounds.y + mOrigY) * tScale), (int) (tBounds.width * tScale), (int) (tBounds.height * tScale));

        if (tView instanceof IView) {
        }
      }
    }

    // Primary Desktop
    Rectangle tRect = ((FSwtApp) FApp.App).getDisplay().getPrimaryMonitor().getClientArea();
    pGC.setBackground(mWHITE);
    pGC.setAlpha(100);
    pGC.fillRectangle((int) (mOrigX * tScale), (int) (mOrigY * tScale), (int) (tRect.width * tScale), (int) (tRect.height * tScale));
    pGC.setAlpha(255);
    pGC.setForeground(mRED);
    pGC.drawRectangle((int) (mOrigX * tScale), (int) (mOrigY * tScale), (int) (tRect.width * tScale), (int) (tRect.height * tScale));

  }

  /** Array: { minX, maxX, minY, maxY } */
  protected int[] getMinMaxDimension() {
    FViewManager tManager = FViewManager.getManager();
    int[] tRect = { 0, 0, 0, 0 };
    // If some views exist but all are skipped, min stays MAX_VALUE and max stays MIN_VALUE until
    // the origin lines below, which yield a negative span; getDrawScale then falls back to the
    // desktop size.
    if (tManager.getViews() == null) return tRect;

    tRect[0] = Integer.MAX_VALUE;
    tRect[1] = Integer.MIN_VALUE;
    tRect[2] = Integer.MAX_VALUE;
    tRect[3] = Integer.MIN_VALUE;

    for (FView tView : tManager.getViews()) {
      if (tView == mParentView) continue;
      else {
        tRect[0] = tView.getBounds().x < tRect[0] ? tView.getBounds().x : tRect[0];
        tRect[2] = tView.getBounds().y < tRect[2] ? tView.getBounds().y : tRect[2];
        tRect[1] = tView.getBounds().x + tView.getBounds().width > tRect[1] ? tView.getBounds().x + tView.getBounds().width : tRect[1];
        tRect[3] = tView.getBounds().y + tView.getBounds().height > tRect[3] ? tView.getBounds().y + tView.getBounds().height : tRect[3];
      }
    }

    // The left and top bounds also take in the desktop's own corner at -mOrigX/-mOrigY, so the
    // shifted desktop always fits.
    tRect[0] = -mOrigX < tRect[0] ? -mOrigX : tRect[0];
    tRect[2] = -mOrigY < tRect[2] ? -mOrigY : tRect[2];

    return tRect;
  }

  protected double getDrawScale() {
    int[] tRect = getMinMaxDimension();
    Rectangle tDesk = ((FSwtApp) FApp.App).getDisplay().getPrimaryMonitor().getClientArea();
    int tW = tDesk.width, tH = tDesk.height;

    // Each extent is the larger of the views' span and the monitor size, and the smaller axis
    // ratio keeps the aspect; a 150x100 pane over a 1920x1080 span gives min(0.078, 0.093) =
    // 0.078.
    tW = (tRect[1] - tRect[0]) < tW ? tW : (tRect[1] - tRect[0]);
    tH = (tRect[3] - tRect[2]) < tH ? tH : (tRect[3] - tRect[2]);
    double tScaleX = getBounds().width / (1.0 * tW);
    double tScaleY = getBounds().height / (1.0 * tH);
    return tScaleX < tScaleY ? tScaleX : tScaleY;
  }

  protected FView getViewAt(int pX, int pY) {
    FViewManager tManager = FViewManager.getManager();

    if (tManager.getViews() != null) {
      double tScale = getDrawScale();

      // Goes in list order, so where views overlap the first one, drawn on top, wins.
      for (FView tView : tManager.getViews()) {
        if (tView == mParentView) continue;
        Rectangle tBounds = tView.getBounds();

        int tMinX = (int) ((tBounds.x + mOrigX) * tScale);
        int tMaxX = (int) (tMinX + tBounds.width * tScale);
        int tMinY = (int) ((tBounds.y + mOrigY) * tScale);
        int tMaxY = (int) (tMinY + tBounds.height * tScale);

        // Edges count as inside, so a click on a border still hits the view.
        if (pX >= tMinX && pX <= tMaxX && pY >= tMinY && pY <= tMaxY) return tView;
      }
    }

    return null;
  }

  public void moveDesk(int pDiffX, int pDiffY) {
    FViewManager tManager = FViewManager.getManager();

    mOrigX += pDiffX;
    mOrigY += pDiffY;

    if (tManager.getViews() != null) {
      for (FView tView : tManager.getViews()) {
        if (tView == mParentView) continue;
        else {
          // Views move opposite to the origin shift, so their screen positions change but the
          // drawn positions (position plus origin) stay put.
          tView.setLocation(tView.getBounds().x - pDiffX, tView.getBounds().y - pDiffY);
        }
      }
    }
    updateView();
  }

  public void moveView(FView pComp, int pDiffX, int pDiffY) {
    pComp.getShell().setLocation(pComp.getShell().getLocation().x + pDiffX, pComp.getShell().getLocation().y + pDiffY);
    updateView();
  }

  @Override public void mouseDoubleClick(MouseEvent pEvent) {
  }

  @Override public void mouseDown(MouseEvent pEvent) {
    mDragFrame = getViewAt(pEvent.x, pEvent.y);
    // Control must be the only modifier held, as the stateMask is compared for equality; the right
    // button pans the desktop even when a view is under the pointer.
    if (pEvent.button == 1 && mDragFrame != null) mIAMode = pEvent.stateMask == SWT.CONTROL ? IACT_CONNECT_VIEW : IACT_DRAG_VIEW;
    else if (pEvent.button == 3) mIAMode = IACT_DRAG_DESKTOP;
    else mIAMode = IACT_NONE;

    mMouseX = pEvent.x;
    mMouseY = pEvent.y;

    // The source links are read now because mouseUp needs them after the pointer has left this
    // view.
    if (mDragFrame instanceof IView) {
      mSrcUpLinks = mDragFrame.getControl().getUplinks();
      mSrcDnLinks = mDragFrame.getControl().getDownlinks();
    }
    else {
      mSrcUpLinks = null;
      mSrcDnLinks = null;
    }
  }

  @Override public void mouseUp(MouseEvent pEvent) {
    FView tView = getViewAt(pEvent.x, pEvent.y);

    if (mIAMode == IACT_CONNECT_VIEW && mDragFrame != null && tView != null) {
      if (tView instanceof IView) {
        mDstUpLinks = tView.getControl().getUplinks();
        mDstDnLinks = tView.getControl().getDownlinks();
      } else {
        mDstUpLinks = null;
        mDstDnLinks = null;
      }

      // A link can only be offered if the source has a downlink and the target has an uplink.
      if (mSrcDnLinks != null && mSrcDnLinks.size() > 0 &&
          mDstUpLinks != null && mDstUpLinks.size() > 0) {
        Menu tPopup = new Menu(getShell(), SWT.POP_UP);
        int tCnt = 1;
        for (FLink tLink : mDstUpLinks) {
          MenuItem tItem = new MenuItem(tPopup, SWT.POP_UP);
          tItem.setText(tCnt + " - " + tLink.getCaption());
          // The data holds the 1-based number shown in the caption; the listener subtracts one to
          // get the list index.
          tItem.setData(tCnt);
          tItem.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event e) {
              if (e.widget instanceof MenuItem) {
                MenuItem tItem = (MenuItem) e.widget;
                Integer tIdx = (Integer) tItem.getData();
                // The selected target uplink is always attached to the source's first downlink;
                // both lists are read from the fields when the item is chosen, not when the menu
                // was built.
                mDstUpLinks.get(tIdx - 1).attach(mSrcDnLinks.get(0));
              }
            }
          });
          tCnt ++;
        }
        tPopup.setVisible(true);
      }
    }
    else if (tView != null) {
      // Any release on a view other than a completed link gesture brings that view's shell to the
      // front.
      tView.getShell().setActive();
    }

    mDragFrame = null;
    mIAMode = IACT_NONE;
  }

  @Override public void mouseMove(MouseEvent pEvent) {
    double tScale = getDrawScale();

    // Pointer movement in map pixels is divided by the scale to get screen units; 5 pixels at
    // scale 0.1 moves 50 units.
    int tDiffX = (int) ((pEvent.x - mMouseX) / tScale);
    int tDiffY = (int) ((pEvent.y - mMouseY) / tScale);

    switch (mIAMode) {
      // The pan is clipped so the origin stays at or above zero; with mOrigX=20 and a step of -50
      // the step becomes -20.
      case IACT_DRAG_DESKTOP: if (mOrigX + tDiffX < 0) tDiffX = -mOrigX;
                              if (mOrigY + tDiffY < 0) tDiffY = -mOrigY;
                              moveDesk(tDiffX, tDiffY); break;
      case IACT_DRAG_VIEW: moveView(mDragFrame, tDiffX, tDiffY); break;
    }

    // The last position is updated on every move, even when no mode is active, so each step is
    // measured from the previous event.
    mMouseX = pEvent.x;
    mMouseY = pEvent.y;
  }

  @Override public void mouseHover(MouseEvent pEvent) {
  }

  @Override public void mouseEnter(MouseEvent pEvent) {
  }

  @Override public void mouseExit(MouseEvent pEvent) {
  }

}
