/*
 * Draws one small colored square per device state on an SWT canvas, in a grid that fills rows from
 * left to right. Other threads write states with setState or update, and setUpdate then requests a
 * repaint on the display thread. The paint listener turns the damaged area into block indices with
 * getPacketsFromRect and fills each block with its state's color at getPacketRect. The geometry
 * methods share one grid step of sBlockSize + 1 pixels and take the column count from the current
 * client width, so blocks move when the canvas is resized.
 */
package de.jallefen.plugins.device.devices;

import de.jallefen.app.swt.FSwtApp;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

public class FSimStateCanvas extends Canvas {

    /**
     * Created once per canvas on the application display; the paint listener picks one of them per
     * block state.
     */
    final Color RGB_204A87 = new Color( FSwtApp.SwtApp.getDisplay(), 32, 74, 135 );
    final Color RGB_4E9A06 = new Color( FSwtApp.SwtApp.getDisplay(), 78, 154, 6 );
    final Color RGB_EF2929 = new Color( FSwtApp.SwtApp.getDisplay(), 239, 41, 41);
    final Color RGB_FCE94F = new Color( FSwtApp.SwtApp.getDisplay(), 252, 233, 79);
    final Color RGB_BABDB6 = new Color( FSwtApp.SwtApp.getDisplay(), 186, 189, 182);
    
    /**
     * Each block is 5 px square with a 1 px gap, so the grid step used by every geometry method is
     * 6 px.
     */
    static int      sBlockSize = 5;
    
    /**
     * mPacketCount drives getMaxRows and therefore computeSize; mPackets holds one state per block
     * index and is null until init().
     */
    int             mPacketCount; 
    int[]           mPackets;

    public FSimStateCanvas (Composite pParent, int pStyle) {
        super (pParent, pStyle);
        addPaintListener(new PaintListener() {
            public void paintControl (PaintEvent e) { 

              // determine which blocks in the bitmap should be painted
                List<Integer> tPackets = getPacketsFromRect(new Rectangle(e.x, e.y, e.width, e.height));
                
              // paint those blocks
                if (mPackets != null) {
                    synchronized (mPackets) {
                        for (int i = 0; i < tPackets.size(); i++) {
                            // Indices from getPacketsFromRect can run past the array at the right
                            // and bottom edges, so this check drops blocks that have no state.
                            if (mPackets != null && mPackets.length > tPackets.get(i)) {
                                // States 1 to 4 each have their own color; 0 and any other value
                                // get the grey default.
                                switch (mPackets[tPackets.get(i)]) {
                                    case 1:
                                        e.gc.setBackground ( RGB_FCE94F );
                                        break;
                                    case 2:
                                        e.gc.setBackground ( RGB_4E9A06 );
                                        break;
                                    case 3:
                                        e.gc.setBackground ( RGB_EF2929 );
                                        break;
                                    case 4:
                                        e.gc.setBackground ( RGB_204A87 );
                                        break;
                                    default:
                                        e.gc.setBackground ( RGB_BABDB6 );
                                        break;
                                }
                                Rectangle tRect = getPacketRect(tPackets.get(i));
                                e.gc.fillRectangle(tRect.x, tRect.y, tRect.width, tRect.height);
                            }
                        }
                    }
                }
            }
        });
    }
    
    /**
     * Must run before setState, which writes into this array; calling it again discards all
     * earlier states.
     */
    public synchronized void init (final int pSize) {
        mPackets = new int[pSize];

    }

    /**
     * Only stores the value; the block is repainted after a later setUpdate() or an ordinary
     * paint.
     */
    public synchronized void setState (final int pID, final int pState) {
        mPackets[pID] = pState;
    }
    
    public synchronized void setUpdate () {
        // asyncExec is used because redraw() must run on the display thread; the disposed check
        // covers a canvas closed before the runnable runs.
        FSwtApp.SwtApp.getDisplay().asyncExec(new Runnable() {
            public void run() {
                if (!isDisposed()) {
                    redraw();
                }
            }
          });
    }
    
    /**
     * The copy runs later on the display thread and writes pPackets.length entries, so mPackets
     * must be at least that long.
     */
    public synchronized void update (final int[] pPackets) {
        FSwtApp.SwtApp.getDisplay().asyncExec(new Runnable() {
            public void run() {
                if (!isDisposed()) {
                    for (int i = 0; i < pPackets.length; i++) {
                        mPackets[i] = pPackets[i];
                    }
                }
              }
        });
    }
    
    Rectangle getPacketRect(int pNo) {
        int tStepWidth = sBlockSize + 1;
            int tColumns = getMaxColumns(getClientArea().width);
            if (tColumns == 0) {
                return new Rectangle(0, 0, 0, 0);
            }
        // With a client width of 60 there are 10 columns, so block 23 sits at column 3, row 2, at
        // x 18, y 12, 5 px square.
        return new Rectangle((pNo % tColumns) * tStepWidth, (pNo / tColumns) * tStepWidth, sBlockSize, sBlockSize);
    }
    
    List<Integer> getPacketsFromRect(Rectangle pRect) {
        List<Integer> tPackets = new ArrayList<Integer> ();
        int tStepWidth = sBlockSize + 1;
        int tColumns = getMaxColumns(getClientArea().width);
        if (tColumns == 0) 
            return tPackets;
        // Width 60 gives 10 columns; a rectangle at x 7, y 0, width 10, height 5 spans columns
        // 1..2 of row 0 and yields blocks 1 and 2.
        int lcol = pRect.x / tStepWidth;
        int rcol = (pRect.x + pRect.width) / tStepWidth;
        int urow = pRect.y / tStepWidth;
        int brow = (pRect.y + pRect.height) / tStepWidth;
        for (int i = lcol; i <= rcol; i++)
            for (int j = urow; j <= brow; j++)
                tPackets.add(Integer.valueOf(j * tColumns + i));
        return tPackets;
    }

    int getPacketFromPoint(Point pPoint) {
        int tStepWidth = sBlockSize + 1;
        int tColumns = getMaxColumns(getClientArea().width);
        if (tColumns == 0) 
            return 0;
        // Inverse of getPacketRect: the point (20, 13) with 10 columns falls into column 3, row 2,
        // which is block 23.
        int col = pPoint.x / tStepWidth;
        int row = pPoint.y / tStepWidth;
        return (row * tColumns + col);
    }
    
    int getMaxColumns(int pWidth) {
        // Width 60 fits 10 columns; any width below 6 gives 0, which the other methods treat as
        // nothing to draw.
        return (pWidth / (sBlockSize + 1));
    }
    
    int getMaxRows(int pColumns) {
        if (pColumns == 0) 
        return 0;
    else
        return (mPacketCount % pColumns == 0) ? (mPacketCount / pColumns) : (mPacketCount / pColumns + 1);
    }

    
    public Point computeSize(int wHint, int hHint) {
        // The width is passed through from the hint; for SWT.DEFAULT (-1) the column count is 0,
        // so the height comes out 0.
        return new Point(wHint, getMaxRows(getMaxColumns(wHint)) * (sBlockSize + 1));
    }
}
