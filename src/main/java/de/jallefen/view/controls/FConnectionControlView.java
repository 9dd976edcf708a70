/*
 * Draws a round canvas with the active view as a circle in the middle and every uplink of the
 * other interface views as a small circle on an orbit around it. Clicking an orbit circle attaches
 * the active view's first downlink to that uplink, or detaches it if they are already attached.
 * Each paint rebuilds the shape lists through calcShapes and then draws lines, circles and
 * captions from them. Mouse moves pick the hovered orbit shape, which is then drawn bigger and
 * further in. A right click while unzoomed triples the window. The active view, the hovered shape
 * and the button state are shared between painting and the mouse handlers.
 */
package de.jallefen.view.controls;

import de.jallefen.app.EAppPlatform;
import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.com.FLink;
import de.jallefen.plugins.FControl;
import de.jallefen.project.workbench.util.FColors;
import de.jallefen.view.FViewManager;
import de.jallefen.view.IView;
import de.jallefen.view.widgets.FBorderView;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Border view whose canvas is recomputed on every paint; all geometry scales with the window width
 * relative to the 120-pixel starting size.
 */
public class FConnectionControlView extends FBorderView {

    /**
     * Colors taken from FColors; the fill and outline colors of the orbit circles in drawElements
     * come from these.
     */
    @SuppressWarnings("hiding")
    public static final Color mBLACK      = FColors.BLACK;
    @SuppressWarnings("hiding")
    public static final Color mDARK_GRAY = FColors.DARK_GRAY;
    @SuppressWarnings("hiding")
    public static final Color mWHITE      = FColors.WHITE;
    @SuppressWarnings("hiding")
    public static final Color mGREEN      = FColors.GREEN;
    @SuppressWarnings("hiding")
    public static final Color mRED        = FColors.RED;
    @SuppressWarnings("hiding")
    public static final Color mGRAY       = FColors.GRAY;

    /**
     * Base radius in pixels of an orbit circle at scale 1.0; the enlarged circle of the hovered
     * shape uses twice this.
     */
    private static final int sOrbitShapeRadius = 8;

    /**
     * Base radius in pixels of the center circle at scale 1.0.
     */
    private static final int sCenterShapeRadius = 12;

    /**
     * Base font height factor, multiplied by the scale and by 1.1 or 1.6 in drawCaptions.
     */
    private static final int sTextSize = 2;

    /**
     * True while the window is enlarged; set by doZoom, cleared by doUnzoom, and checked by the
     * mouse listener so a right click zooms only once.
     */
    public boolean mZoomed = false;

    /**
     * Rebuilt on every paint by calcShapes; holds the active view's shape, or nothing when the
     * active view is not among the interface views.
     */
    ArrayList<ViewShape> mCenterShapes = new ArrayList<ViewShape>();
    /**
     * One shape per uplink of every non-active view, in the order they are placed around the
     * orbit.
     */
    ArrayList<ViewShape> mViewShapes = new ArrayList<ViewShape>();
    private IView mActiveView;
    /**
     * Orbit shape under the mouse, or null; it may be an object from an earlier paint, so it is
     * found again in the rebuilt list through ViewShape.equals.
     */
    private ViewShape mZoomedView;

    /**
     * While a button is held, doMouseMove leaves the hovered shape unchanged.
     */
    private boolean mButtonDown;

    /**
     * Bounds before the first zoom; captured once and used as the target of every later unzoom.
     */
    private Rectangle mOrigBounds = null;

    public FConnectionControlView(FControl pControl) {
        // Only on Linux is the window created with SWT.RESIZE; other platforms get no style bits.
        super(pControl, "Connections", FApp.getPlatform() == EAppPlatform.LINUX
                                       ? SWT.RESIZE
                                       : SWT.NONE);
        // Fixed in place, not closable, and started at 120x120, the size getDrawScale treats as
        // scale 1.0.
        this.setMovable(false);
        this.setClosable(false);
        this.setSize(120, 120);
        this.setMinimumSize(120, 120);  // TODO might be necessary to save view's size
    }

    private static Rectangle getDeskArea() {
        return FSwtApp.SwtApp.getDisplay().getPrimaryMonitor().getClientArea();
    }

    @Override
    protected void createContents() {
        super.createContents();
        // The passed rectangle is ignored; the whole control is recomputed and drawn by
        // drawConnectionsControl.
        this.makeCanvas(true, new FBorderView.Paint() {
            @Override
            public void paint(GC gc, int x, int y, int width, int height) {
                drawConnectionsControl(gc);
            }
        });
        Listener l = new Listener() {
            @Override
            public void handleEvent(Event e) {
                switch (e.type) {
                    case SWT.MouseDown:
                        // Zoom on (right) button only if not yet zoomed
                        if (mZoomed == false && e.button == 3) {
                            // Button with id = 3 equals right mouse button click
                            doZoom();
                        } else {
                            // Left and middle clicks, and any click while zoomed, go to the hit
                            // test that toggles a link.
                            doMouseDown(e);
                        }
                        break;
                    case SWT.MouseUp    :
                        doMouseUp(e);
                        break;
                    case SWT.MouseMove  :
                        doMouseMove(e);
                        break;
                    case SWT.MouseExit  :
                        // Leaving the canvas is handed to checkUnzoom from the base view.
                        checkUnzoom(e);
                        break;
                }
            }
        };
        // All four events share the one listener above, which switches on the event type.
        Canvas c = this.getCanvas();
        c.addListener(SWT.MouseDown, l);
        c.addListener(SWT.MouseUp, l);
        c.addListener(SWT.MouseMove, l);
        c.addListener(SWT.MouseExit, l);
    }

    private Rectangle getDrawableArea() {
        // (x = 2, y = 2) -> matches with (border = 2) in FBoderView
        Rectangle r = this.getCanvas().getClientArea();
        // Inset by 2 on every side, so a 120x120 client area gives a 116x116 area starting at (2,
        // 2).
        return new Rectangle(2, 2, r.width - 4, r.height - 4);
    }

    private Point getDrawCenter() {
        Rectangle tArea = this.getDrawableArea();
        // Midpoint of the inset area; for 116x116 at (2, 2) this is (60, 60).
        return new Point(tArea.x + tArea.width / 2, tArea.y + tArea.height / 2);
    }

    private double getDrawScale() {
        // Window width over 120, so a 360-wide zoomed window draws at scale 3.0; the height does
        // not enter the scale.
        return (double) this.getBounds().width / 120.0;
    }

    /**
     * Calculates center and orbit of connection elements (ViewShape Class) and saves it in the mCenterShape and
     * mViewShapes ArrayList.
     *
     */
    protected void calcShapes() {
        // Both lists are emptied first because this runs on every paint; shapes from the last
        // paint are dropped.
        this.mCenterShapes.clear();
        this.mViewShapes.clear();

        // Get View Count
        int tViewCnt = 0;
        // Counts uplinks and downlinks of all interface views, the active one included, to divide
        // the circle; a null list counts as zero.
        for (IView tView : FViewManager.getManager().getInterfaceViews()) {
            tViewCnt += tView.getControl().getDownlinks() != null
                        ? tView.getControl().getDownlinks().size()
                        : 0;
            tViewCnt += tView.getControl().getUplinks() != null
                        ? tView.getControl().getUplinks().size()
                        : 0;
        }
        // Degrees per slot by integer division; 3 links give 360 / 3 = 120, and no links give 0.
        int tSlices = tViewCnt != 0
                      ? 360 / tViewCnt
                      : 0;

        int tMargin = 7;
        // The margin is added to every slot, so slots do not divide the circle evenly: with 120 +
        // 7 = 127 degrees, three shapes sit at 0, 127 and 254 degrees.
        tSlices += tMargin;

        Rectangle tArea = this.getDrawableArea();
        Point tCenter = this.getDrawCenter();
        double tScale = this.getDrawScale();
        // Orbit radius is half the shorter side minus one scaled orbit radius, keeping circles
        // inside the area; 116x116 at scale 1.0 gives 58 - 8 = 50.
        int tRadius = tArea.width < tArea.height
                      ? (int) (tArea.width / 2-(double) sOrbitShapeRadius * tScale)
                      : (int) (tArea.height / 2-(double) sOrbitShapeRadius * tScale);

        // add All CenterShapes
        boolean tHasDownLink = false;
        // Orbit shapes are built only when an active view exists and its downlink list is
        // non-null, even if that list is empty.
        if (this.mActiveView != null) {
            tHasDownLink = this.mActiveView.getControl().getDownlinks() != null;
        }
        int tCnt = 0;
        // The active view goes to the center list; every other view adds one orbit shape per
        // uplink.
        for (IView tView : FViewManager.getManager().getInterfaceViews()) {
            // get the active view in the middle of view control
            if (tView.equals(this.mActiveView)) {
                // Link index -1 leaves the shape without a link; its normal and zoomed centers are
                // the same point and both radii are 12 scaled.
                ViewShape tShape = new ViewShape(tView,
                                                 -1,
                                                 tCenter,
                                                 tCenter,
                                                 (int) ((double) sCenterShapeRadius * tScale),
                                                 (int) ((double) sCenterShapeRadius * tScale));
                this.mCenterShapes.add(tShape);
            } else {
                // if there is an active view and it has downlinks
                if (tHasDownLink
                    && tView.getControl().getUplinks() != null) {
                    // add all ViewShapes to ViewShape-ArrayList (mViewShapes)
                    int s = tView.getControl().getUplinks().size();
                    // tCnt runs across all views, so slot numbers continue from one view to the
                    // next instead of restarting.
                    for (int i = 0; i < s; i++) {

                        /*
                         * Konvertierung von Maß (tSlices:360) auf "Math.PI" -> Berechnung circonferential angle in radians,
                         */
                        double tArc = (2 * Math.PI * (tCnt++ * tSlices)) / 360;

                        // tViewCnt represents a 360 degree circonferential

                        this.mViewShapes
                                .add(new ViewShape(tView,
                                                   i,
                                                   new Point(((int) (tCenter.x + (double) tRadius
                                                                                 * Math.cos(tArc))),
                                                             ((int) (tCenter.y + (double) tRadius
                                                                                 * Math.sin(tArc)))),
                                                   new Point((int) (tCenter.x
                                                                    + ((double) tRadius
                                                                       - sOrbitShapeRadius
                                                                       * tScale)
                                                                      * Math.cos(tArc)),
                                                             (int) (tCenter.y
                                                                    + ((double) tRadius
                                                                       - sOrbitShapeRadius
                                                                       * tScale)
                                                                      * Math.sin(tArc))),
                                                   (int) (sOrbitShapeRadius * tScale),
                                                   (int) (sOrbitShapeRadius * tScale * 2)));
                    }
                }
            }
        }
    }

    /**
     * draw center and orbit of connection elements (lines, circles, captions) Collection of all draw
     * functions for this View Class
     *
     * @param pGC use for image drawing with SWT library
     */
    private void drawConnectionsControl(GC pGC) {
        // Shapes are rebuilt before drawing so they match the current size, active view and link
        // state; lines come first so the circles cover their ends, and captions last on top.
        this.calcShapes();
        this.drawConnectors(pGC);
        this.drawElements(pGC);
        this.drawCaptions(pGC);
    }

    /**
     * draws line connection to View with input port object.
     *
     */
    protected void drawConnectors(GC pGC) {
        // Antialiasing is switched on for this pass only and off again at the end.
        pGC.setAntialias(SWT.ON);
        pGC.setLineWidth(2);
        Point tMid = this.getDrawCenter();
        for (ViewShape tShape : this.mViewShapes) {
            // Lines to uplinks already connected to the active view's downlinks are black, the
            // rest dark gray; with no active view the GC keeps its current color.
            if (this.mActiveView != null) {
                pGC.setForeground(FLink.areConnected(tShape.link,
                                                     this.mActiveView.getControl()
                                                                     .getDownlinks())
                                  ? FSwtApp.SwtApp.getDisplay().getSystemColor(SWT.COLOR_BLACK)
                                  : FSwtApp.SwtApp.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
            }
            Point tCenter = tShape.center;
            // draw lines to display area with port connection
            pGC.drawLine(tMid.x, tMid.y, tCenter.x, tCenter.y);
        }
        pGC.setAntialias(SWT.OFF);
    }

    /**
     * draw ViewShape as circle.
     *
     */
    protected void drawElements(GC pGC) {
        pGC.setAntialias(SWT.ON);
        // White fill behind the center circle; every circle is filled first and then outlined so
        // its outline stays visible.
        pGC.setBackground(this.mWHITE);

        // TODO How to get this color from SWT???
        Color tForeground = new Color(FSwtApp.SwtApp.getDisplay(), 255, 200, 0);
        // The color created above outlines the center circle; as an SWT resource made per paint it
        // is disposed at the end of this method.
        pGC.setForeground(tForeground);
        pGC.setLineWidth(3);
        // draw big circle in the middle (active view)
        for (ViewShape tShape : this.mCenterShapes) {
            Point tCenter = tShape.center;
            pGC.fillOval(tCenter.x - tShape.radius,
                         tCenter.y - tShape.radius,
                         tShape.radius * 2,
                         tShape.radius * 2);
            pGC.drawOval(tCenter.x - tShape.radius,
                         tCenter.y - tShape.radius,
                         tShape.radius * 2,
                         tShape.radius * 2);
        }
        pGC.setForeground(this.mDARK_GRAY);
        pGC.setLineWidth(2);
        // draw all small circles (connection points) in outer orbit
        for (ViewShape tShape : this.mViewShapes) {
            // The hovered shape is skipped here and drawn last, so its enlarged circle lies over
            // its neighbours.
            if (!tShape.equals(this.mZoomedView)) {
                FLink tLink = null;
                if (   this.mActiveView != null
                    && this.mActiveView.getControl().getDownlinks() != null
                    && this.mActiveView.getControl().getDownlinks().size() > 0) {
                    // Only the active view's first downlink is tested for attachability.
                    tLink = this.mActiveView.getControl().getDownlinks().get(0);
                }
                // Green if the shape's uplink is already connected to the active view's downlinks,
                // red if it could attach to the first downlink, gray otherwise.
                if (FLink.areConnected(tShape.link, this.mActiveView.getControl().getDownlinks())) {
                    pGC.setBackground(this.mGREEN);
                } else if (   tLink != null
                           && tShape.link != null
                           && tShape.link.canAttach(tLink)) {
                    pGC.setBackground(this.mRED);
                } else {
                    pGC.setBackground(this.mGRAY);
                }

                Point tCenter = tShape.center;
                pGC.fillOval(tCenter.x - tShape.radius,
                             tCenter.y - tShape.radius,
                             tShape.radius * 2,
                             tShape.radius * 2);
                pGC.drawOval(tCenter.x - tShape.radius,
                             tCenter.y - tShape.radius,
                             tShape.radius * 2,
                             tShape.radius * 2);
            }
        }
        // draw zoomed view (pointing area by mouse)
        for (ViewShape tShape : this.mViewShapes) {
            // Looks only for the hovered shape and stops after drawing it, so at most one shape is
            // drawn enlarged.
            if (!tShape.equals(this.mZoomedView)) {
                continue;
            }
            FLink tLink = null;
            if (   this.mActiveView != null
                && this.mActiveView.getControl().getDownlinks() != null
                && this.mActiveView.getControl().getDownlinks().size() > 0) {
                tLink = this.mActiveView.getControl().getDownlinks().get(0);
            }
            if (FLink.areConnected(tShape.link, this.mActiveView.getControl().getDownlinks())) {
                pGC.setBackground(this.mGREEN);
            } else if (   tLink != null
                       && tShape.link.canAttach(tLink)) {
                pGC.setBackground(this.mRED);
            } else {
                pGC.setBackground(this.mGRAY);
            }

            // Uses the zoomed center and radius from calcShapes, further inward and twice as large
            // as the normal circle.
            Point tCenter = tShape.center_zoomed;
            pGC.fillOval(tCenter.x - tShape.radius_zoomed,
                         tCenter.y - tShape.radius_zoomed,
                         tShape.radius_zoomed * 2,
                         tShape.radius_zoomed * 2);
            pGC.drawOval(tCenter.x - tShape.radius_zoomed,
                         tCenter.y - tShape.radius_zoomed,
                         tShape.radius_zoomed * 2,
                         tShape.radius_zoomed * 2);
            break;
        }

        // Releases the color created for this paint.
        tForeground.dispose();
        pGC.setAntialias(SWT.OFF);
    }

    /**
     * Draws name / caption /label of ViewShape
     *
     * @param pGC use for image drawing with SWT library
     */
    protected void drawCaptions(GC pGC) {
        // Font heights grow with window width: at scale 1.0 they are (int) 2.2 = 2 and (int) 3.2 =
        // 3, at scale 3.0 they are 6 and 9.
        double tScale = this.getDrawScale();

        Display tDisplay = FSwtApp.SwtApp.getDisplay();
        Font tFont1 = new Font(tDisplay,
                               "Default",
                               (int) ((double) sTextSize * tScale * 1.1),
                               SWT.NORMAL);
        // Larger font for the hovered shape; the first is for all other shapes.
        Font tFont2 = new Font(tDisplay,
                               "Default",
                               (int) ((double) sTextSize * tScale * 1.6),
                               SWT.NORMAL);
        pGC.setAntialias(SWT.ON);
        pGC.setForeground(FSwtApp.SwtApp.getDisplay().getSystemColor(SWT.COLOR_BLACK));
        // draw texts on big circle in the middle
        for (ViewShape tShape : this.mCenterShapes) {
            ArrayList<String> tStrings = new ArrayList<String>();
            // get view Defintions // TODO What is this for????
            String tCaption = tShape.view.getCaption();
            // The center caption is split on spaces: the first two words share the first line,
            // which gets a trailing newline when words remain, and each further word gets its own
            // line, so "A B C D" gives "A B\n", "C", "D".
            StringTokenizer tTokenizer = new StringTokenizer(tCaption, " ", false);
            String tText = tTokenizer.hasMoreTokens()
                           ? tTokenizer.nextToken()
                           : "";
            tText += tTokenizer.hasMoreTokens()
                     ? (" " + tTokenizer.nextToken())
                     : "";
            tText += tTokenizer.hasMoreTokens()
                     ? "\n"
                     : "";
            tStrings.add(tText);
            // do while there are values in tCaption
            while (tTokenizer.hasMoreTokens()) {
                tStrings.add(tTokenizer.nextToken());
            }
            // save stringtokenizer as Array of String type
            String[] tCaptions = tStrings.toArray(new String[] {});
            // Clever solution to take the right text size
            for (int i = 0; i < tCaptions.length; i++) {
                Point tCharSize;
                // Center shapes carry no link and so never equal the hovered shape; they always
                // get the smaller font.
                if (!tShape.equals(this.mZoomedView)) {
                    pGC.setFont(tFont1);
                    tCharSize = pGC.textExtent("A");
                } else {
                    pGC.setFont(tFont2);
                    tCharSize = pGC.textExtent("A");
                }
                tText = tCaptions[i];
                Point tTextSize = pGC.textExtent(tText);
                // Each line is centered horizontally and the block of lines vertically: with a
                // 10-pixel character height and 3 lines, line tops sit at -15, -5 and +5 from the
                // center.
                Point tCenter = tShape.center;
                // put "Text" string in the middle of the middle big circle
                // x = tCenter.x - tTextSize.x / 2 /-> Shape Center length
                // minus length of middle value of string length before text
                // drawing
                pGC.drawText(tText,
                             tCenter.x - tTextSize.x / 2,
                             tCenter.y - tCharSize.y * tCaptions.length / 2 + tCharSize.y * i,
                             true);
            }
        }

        pGC.setForeground(FSwtApp.SwtApp.getDisplay().getSystemColor(SWT.COLOR_BLACK));
        pGC.setLineWidth(2);
        // draw text on all ViewShapes
        for (ViewShape tShape : this.mViewShapes) {
            ArrayList<String> tStrings = new ArrayList<String>();
            // Orbit shapes show their uplink's caption, or the view's caption when there is no
            // link or its caption is empty; lines break only at newlines here, not at spaces.
            String tCaption = tShape.link != null && !tShape.link.getCaption().isEmpty()
                              ? tShape.link.getCaption()
                              : tShape.view.getCaption();
            StringTokenizer tTokenizer = new StringTokenizer(tCaption, "\n", false);
            while (tTokenizer.hasMoreTokens()) {
                tStrings.add(tTokenizer.nextToken());
            }
            String[] tCaptions = tStrings.toArray(new String[] {});
            for (int i = 0; i < tCaptions.length; i++) {
                String tText = tCaptions[i];
                // Other shapes use the small font around their normal center; the hovered one uses
                // the big font around its zoomed center.
                if (!tShape.equals(this.mZoomedView)) {
                    pGC.setFont(tFont1);
                    Point tCharSize = pGC.textExtent("A");
                    Point tTextSize = pGC.textExtent(tText);
                    Point tCenter = tShape.center;
                    pGC.drawText(tText,
                                 tCenter.x - tTextSize.x / 2,
                                 tCenter.y - tCharSize.y * tCaptions.length / 2 + tCharSize.y * i,
                                 true);
                } else {
                    pGC.setFont(tFont2);
                    Point tCharSize = pGC.textExtent("A");
                    Point tTextSize = pGC.textExtent(tText);
                    Point tCenter = tShape.center_zoomed;
                    pGC.drawText(tText,
                                 tCenter.x - tTextSize.x / 2,
                                 tCenter.y - tCharSize.y * tCaptions.length / 2 + tCharSize.y * i,
                                 true);
                }
            }
        }
        pGC.setAntialias(SWT.OFF);
        // Both fonts are SWT resources created per paint and released here.
        tFont1.dispose();
        tFont2.dispose();
    }

    /**
     * check if point is whithin measures of ViewShape
     */
    protected boolean isInside(Point pPoint, Point pCenter, int pRadius) {
        // Euclidean distance test including the rim: center (10, 10) and point (13, 14) are 5
        // apart, which counts as inside for radius 5.
        int tX = pCenter.x - pPoint.x;
        int tY = pCenter.y - pPoint.y;
        return Math.sqrt(tX * tX + tY * tY) <= pRadius;
    }

    public IView getActiveView() {
        return this.mActiveView;
    }

    public void setActiveView(IView pView) {
        // Assigns and repaints unless the argument is this control view itself.
        if (!this.equals(pView)) {
            this.mActiveView = pView;
            this.updateCanvas();
        }
    }

    @Override
    protected void doZoom() {
        if (this.mZoomed) {
            return;
        }
        // Original bounds are taken only on the first zoom, so every zoom grows from that same
        // rectangle.
        if (this.mOrigBounds == null) {
            this.mOrigBounds = this.getBounds();
        }
        this.mZoomed = true;
        Rectangle tBounds = new Rectangle(0, 0, 0, 0);
        // Width and height triple and the window moves left and up by twice its old size, keeping
        // the bottom-right corner: x 100 with width 120 becomes x -140 with width 360, still
        // ending at 220.
        tBounds.x = this.mOrigBounds.x - this.mOrigBounds.width * 2;
        tBounds.y = this.mOrigBounds.y - this.mOrigBounds.height * 2;
        tBounds.width = this.mOrigBounds.width * 3;
        tBounds.height = this.mOrigBounds.height * 3;
        this.setBounds(tBounds);
        this.updateCanvas();
    }

    @Override
    protected void doUnzoom() {
        if (!this.mZoomed) {
            return;
        }
        this.mZoomed = false;
        // Bounds are restored and the canvas repainted only if they differ from the saved
        // original.
        if (!this.getBounds().equals(this.mOrigBounds)) {
            this.setBounds(this.mOrigBounds);
            this.updateCanvas();

            // Workaround: without the following syncExec() the canvas may
            // retain its zoomed size under Linux; not needed on other platforms
            if (FApp.getPlatform() == EAppPlatform.LINUX) {
                (new Thread() {
                    @Override
                    public void run() {
                        ((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the display thread when it processes the queued
                                // runnable, setting the saved bounds a second time.
                                setBounds(mOrigBounds);
                            }
                        });
                    }
                }).start();
            }
        }
    }

    /**
     * Reaction for Mouse Click event and logic what to do
     *
     * @param e Mouse event
     */
    private void doMouseDown(Event e) {
        // Marks the button as held so doMouseMove keeps the hovered shape fixed until release.
        this.mButtonDown = true;
        // e.x and e.y represents the actual mouse position
        Point tPos = new Point(e.x, e.y);
        // Only the active view's first downlink, index 0, is attached or detached here.
        FLink tLink = null;
        if (   this.mActiveView != null
            && this.mActiveView.getControl().getDownlinks() != null
            && this.mActiveView.getControl().getDownlinks().size() > 0) {
            tLink = this.mActiveView.getControl().getDownlinks().get(0);
        }
        // Hits are tested only against enlarged circles, and the first hit ends the loop; with no
        // downlink on the active view nothing changes.
        for (ViewShape tShape : this.mViewShapes) {
            // only zoomed canvas should react for click
            if (this.isInside(tPos, tShape.center_zoomed, tShape.radius_zoomed) && tLink != null) {
                // just an extra check if link really exists
                if (tShape.link != null) {
                    // Toggles: an existing attachment to the shape's uplink is removed, otherwise
                    // one is made, passing downlink 0 and the shape's uplink index.
                    if (tLink.isAttached(tShape.link)) {
                        // detach views if a connection exists between them
                        FViewManager.getManager()
                                    .detachViews(this.mActiveView,
                                                 0,
                                                 tShape.view,
                                                 tShape.linkIndex);
                    } else {
                        FViewManager.getManager()
                                    .attachViews(this.mActiveView,
                                                 0,
                                                 tShape.view,
                                                 tShape.linkIndex);
                    }
                }
                break;
            }
        }
        // Repaints in every case, which rebuilds the shapes so their colors show the new link
        // state.
        this.updateCanvas();
        this.redraw();
    }

    private void doMouseUp(Event e) {
        this.mButtonDown = false;
    }

    /**
     * Reaction for Mouse Move Event: marks the shape under the mouse as zoomed view
     */
    private void doMouseMove(Event e) {
        // While a button is held the hover state stays as it is.
        if (!this.mButtonDown) {
            ViewShape tOldView = this.mZoomedView;
            this.mZoomedView = null;
            for (ViewShape tShape : this.mViewShapes) {
                // The shape already hovered stays hovered while the mouse is in its larger zoomed
                // circle; others must be entered through their normal circle, so the enlarged
                // shape is not lost as soon as the mouse leaves its small circle.
                if (tShape.equals(tOldView)) {
                    if (this.isInside(new Point(e.x, e.y),
                                      tShape.center_zoomed,
                                      tShape.radius_zoomed)) {
                        this.mZoomedView = tShape;
                    } else {
                        continue;
                    }
                } else {
                    if (this.isInside(new Point(e.x, e.y), tShape.center, tShape.radius)) {
                        this.mZoomedView = tShape;
                    } else {
                        continue;
                    }
                }
                // The first matching shape wins; if none matches the hovered shape stays null.
                break;
            }
            // Compares objects by reference and redraws when they differ.
            if (tOldView != this.mZoomedView) {
                this.updateCanvas();
            }
        }
    }

    /**
     * Geometry of one circle: its view, the uplink it stands for, and its normal and enlarged
     * position and radius.
     */
    private final class ViewShape {

        public IView view;
        public int linkIndex;
        public FLink link;
        public Point center, center_zoomed;
        public int radius, radius_zoomed;

        public ViewShape(IView pView, int pLinkIndex, Point pCenter, Point pCenter_zoomed,
                         int pRadius, int pRadius_zoomed) {
            this.view = pView;
            this.linkIndex = pLinkIndex;
            // Orbit shapes look up their uplink by index; center shapes pass -1 and keep a null
            // link.
            if (this.linkIndex >= 0) {
                this.link = this.view.getControl().getUplinks().get(this.linkIndex);
            }
            this.center = pCenter;
            this.radius = pRadius;
            this.center_zoomed = pCenter_zoomed;
            this.radius_zoomed = pRadius_zoomed;
        }

        @Override
        public boolean equals(Object pObject) {
            if (pObject == null) {
                return false;
            }
            if (pObject instanceof ViewShape) {
                // Compares by view, link, centers and radii, so a shape from an earlier paint
                // matches its rebuilt copy; a shape with a null view or link equals nothing, not
                // even itself.
                return    this.view != null
                       && this.view.equals(((ViewShape) pObject).view)
                       && this.link != null
                       && this.link.equals(((ViewShape) pObject).link)
                       && this.center.equals(((ViewShape) pObject).center)
                       && this.center_zoomed.equals(((ViewShape) pObject).center_zoomed)
                       && this.radius == ((ViewShape) pObject).radius
                       && this.radius_zoomed == ((ViewShape) pObject).radius_zoomed;
            } else {
                return false;
            }
        }

    }

}
