/*
 * Draws a row of FSwtToolItem images on a Canvas and turns mouse input into action runs. Items are
 * laid out left to right by rebuild in list order, and paintToolbar double-buffers them into an
 * off-screen image before copying it to the target GC. A press inside an item arms that item's
 * action and the following release runs it. Hovering marks a hot action, which selects the item's
 * hover image and sets the tooltip. The armed and hot actions are shared between the mouse
 * listener and painting.
 */
package de.jallefen.app.swt;

import de.jallefen.app.FApp;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/** very rudimentary SWT version of a conventional Toolbar
 */
public class FSwtToolbar {

    private final Canvas  mCanvas ;

    private Color         mBackColor;

    // action armed by a mouse press on a FSwtToolItem button
    private FSwtAction    mArmedAction;

    // currently hot action if mouse pointer is hovering over a FSwtToolItem button
    private FSwtAction    mHotAction;

    /**
     * List order sets both hit-test priority and horizontal layout order.
     */
    ArrayList<FSwtToolItem> mToolButtons = new ArrayList<FSwtToolItem>();

    public FSwtToolbar(Shell pParent, int pDecorations) {

        mCanvas = new Canvas(pParent, SWT.NONE);

        mCanvas.addPaintListener(new PaintListener() {

            public void paintControl(PaintEvent e) {
                paintToolbar(e.gc);
            }
        });

        /** internal handleEvent to react for the needed Mouse Events */
        final Listener l = new Listener() {

            // Holds the press point only when a press hit no item; while set, hover detection is
            // skipped, so a drag started on empty space highlights nothing.
            Point origin;

            @Override
            public void handleEvent(Event e) {
                switch (e.type) {
                
                case SWT.MouseDown :
                    mArmedAction = null;
                    for (FSwtToolItem tItem : mToolButtons) {
                        // Strict comparisons exclude the border pixels: an item at x=20 with width
                        // 32 is hit only for x from 21 to 51.
                        if (e.x > tItem.getLocation().x
                                && e.x < tItem.getLocation().x + tItem.getBounds().width
                                && e.y > tItem.getLocation().y
                                && e.y < tItem.getLocation().y + tItem.getBounds().height
                                ) 
                        {
                            mArmedAction = tItem.getAction();
                            // Repaints at once through a temporary GC, which is disposed
                            // afterwards.
                            GC tGC = new GC(mCanvas);
                            paintToolbar(tGC);
                            tGC.dispose();
                            break;
                        }
                    }
                    if (mArmedAction == null) {
                        origin = new Point(e.x, e.y);
                    } else {
                        origin = null;
                    }
                    break;

                case SWT.MouseUp :
                    if (mArmedAction != null) {
                        // Runs whatever action was armed by the press; the release position is not
                        // checked again.
                        mArmedAction.run();
                    }
                    mArmedAction = null;
                    origin = null;
                    GC tGC = new GC(mCanvas);
                    paintToolbar(tGC);
                    tGC.dispose();
                    break;

                case SWT.MouseMove :
                    // Cleared first so leaving all items removes the highlight and tooltip; the
                    // repaint happens only when an item is hit.
                    mHotAction = null;
                    if (origin == null) {
                        for (FSwtToolItem tItem : mToolButtons) {
                            if (e.x > tItem.getLocation().x
                                    && e.x < tItem.getLocation().x + tItem.getBounds().width
                                    && e.y > tItem.getLocation().y
                                    && e.y < tItem.getLocation().y + tItem.getBounds().height
                                    ) 
                            {
                                mHotAction = tItem.getAction();
                                GC tGC2 = new GC(mCanvas);
                                paintToolbar(tGC2);
                                tGC2.dispose();
                                break;
                            }
                        }
                    }
                    // A null text removes the tooltip when no item is hot.
                    setToolTip( (mHotAction != null) ? mHotAction.getToolTipText() : null);
                    break;

                case SWT.MouseExit :
                    mHotAction = null;
                    GC tGC3 = new GC(mCanvas);
                    setToolTip(null);
                    paintToolbar(tGC3);
                    tGC3.dispose();
                    break;
                }
            }
        };

        mCanvas.addListener(SWT.MouseDown , l);
        mCanvas.addListener(SWT.MouseUp   , l);
        mCanvas.addListener(SWT.MouseMove , l);
        mCanvas.addListener(SWT.MouseExit , l);

        // Starts with the canvas default so painting has a fill colour before setBackColor is
        // called.
        mBackColor = mCanvas.getBackground();
    }

    public int getToolBarHeight() {
        // The height is at least 50, otherwise the tallest item plus the 5-pixel top offset used
        // by rebuild; an item 60 high gives 65.
        int tHeigt = 50;
        for (FSwtToolItem tItem : mToolButtons) {
            tHeigt = Math.max(tHeigt, 5 + tItem.getBounds().height);
        }
        return tHeigt;
    }

    public void redraw() {
        if (mCanvas != null)
            mCanvas.redraw();
    }

    /**
     * Fills the client area with the back colour, then draws each item at its location, using the
     * hover image for the hot action and skipping items whose image is null. FApp.App must be an
     * FSwtApp for the display cast to succeed.
     */
    public void paintToolbar(GC pGC) {
        /* create empty ToolBar Image in Background */
        Image tBufferImage = new Image(((FSwtApp)FApp.App).getDisplay()
                , mCanvas.getBounds()
                );
        GC tBufferGC = new GC(tBufferImage);

        Rectangle tCRect = mCanvas.getClientArea();
        tBufferGC.setBackground(getBackColor());
        tBufferGC.fillRectangle(tCRect);
        
        for (FSwtToolItem tItem: mToolButtons) {
            
            Image tImage = tItem.getAction().equals(mHotAction) ? tItem.getHoverImage() 
                            : tItem.getImage();
            if (tImage == null) {
                continue;
            }
            tBufferGC.drawImage(    
                    tImage
                            , tItem.getLocation().x
                            , tItem.getLocation().y
                            );
        }
        
        
        // Copies the finished buffer to the target in one step, so the fill and item draws appear
        // together.
        pGC.drawImage(tBufferImage, 0, 0);

        tBufferImage.dispose();
        tBufferGC.dispose();
    }

    protected void setToolTip(String pTip) {
        mCanvas.setToolTipText(pTip);
    }

    public void addItem(FSwtToolItem pItem, int pStyle, int pIndex) {
        try {
            // An index out of range, negative or past the end, appends the item instead; the item
            // is placed only after rebuild is called.
            mToolButtons.add(pIndex, pItem);
        } catch (IndexOutOfBoundsException e) {
            mToolButtons.add(pItem);
        }
    }
    
    public void clear() {
        mToolButtons.clear();
        // Removes all items and resets layout but does not repaint; call redraw for that.
        rebuild();
    }
    
    /** places all Items correctly on the canvas */
    public void rebuild() {
        // Items sit at y=5 from x=20 with a 10-pixel gap: widths 32 and 48 give x positions 20 and
        // 62.
        int tWidth = 20;
        for (FSwtToolItem tItem : mToolButtons) {
            tItem.setLocation(tWidth, 5);
            tWidth += tItem.getBounds().width + 10;
        }
    }
    

    public Canvas getCanvas() {
        return mCanvas;
    }

    public final synchronized Color getBackColor() {
        return mBackColor;
    }

    /**
     * Redraws so the new colour is painted; painting reads it through the synchronized getter.
     */
    public final synchronized void setBackColor(Color pBackColor) {
        this.mBackColor = pBackColor;
        redraw();
    }


}
