/*
 * Draws a grid of fixed-size square blocks, one per packet, laid out left to right and wrapped at
 * the canvas's client width, each coloured by its packet's integer state. The paint listener asks
 * getPacketsFromRect which indices touch the damaged area, then fills each one at the rectangle
 * from getPacketRect. setPacketCount sizes the state array and relays out, setPackets replaces all
 * states, and setPacket changes one state and redraws only its block. computeSize reports the
 * height needed for mPacketCount blocks at a given width, and double-click or hover events record
 * the pointer position for getMouseLocation.
 */
package de.jallefen.plugins.firmware2;

import de.jallefen.app.swt.FSwtApp;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * provides a table to display a configurable number of fixed size blocks arranged to the available width to fit a grid accordingly
 */
public class FResourceSectorTable extends Canvas 
{
    FLogger mLogger = FLoggerFactory.getLogger(FResourceSectorTable.class);

    /**
     * Colours for the packet states, created on the application display; states 1 to 4 each have
     * their own colour and every other state uses RGB_BABDB6.
     */
    final Color RGB_204A87 = new Color(FSwtApp.SwtApp.getDisplay(), 0x20, 0x4a, 0x87);
    final Color RGB_4E9A06 = new Color(FSwtApp.SwtApp.getDisplay(), 0x4e, 0x9a, 0x06);
    final Color RGB_EF2929 = new Color(FSwtApp.SwtApp.getDisplay(), 0xef, 0x29, 0x29);
    final Color RGB_FCE94F = new Color(FSwtApp.SwtApp.getDisplay(), 0xfc, 0xe9, 0x4f);
    final Color RGB_BABDB6 = new Color(FSwtApp.SwtApp.getDisplay(), 0xba, 0xbd, 0xb6);
    
    /**
     * Edge length in pixels of one block; each block takes a step of sBlockSize + 1, which leaves
     * a one-pixel gap between neighbours.
     */
    static int sBlockSize = 5;
    int mPacketCount; /* length of mPackets */
    /**
     * State per packet index, read by the paint listener; indices at or past its length are never
     * painted.
     */
    int[] mPackets = new int[0];
    Point mMouseLocation;
	public FResourceSectorTable(Composite pParent, int pStyle) 
	{
		super(pParent, pStyle);
		
		addPaintListener(new PaintListener()
        {
            @Override
            public void paintControl(PaintEvent e)
            {               
                List<Integer> tPackets = getPacketsFromRect(new Rectangle(e.x, e.y, e.width, e.height));
                
                synchronized (mPackets) 
                {
                    for(int i=0; i < tPackets.size(); i++) 
                    {
                        // Cells past the last packet, for example partly covered cells in the
                        // final row, give indices beyond the array and are skipped, so that area
                        // stays unpainted.
                        if (mPackets != null && mPackets.length > tPackets.get(i)) 
                        {
                            switch (mPackets[tPackets.get(i)]) 
                            {
                            case 1:
                                e.gc.setBackground(RGB_FCE94F);
                                break;
                            case 2:
                                e.gc.setBackground(RGB_4E9A06);
                                break;
                            case 3:
                                e.gc.setBackground(RGB_EF2929);
                                break;
                            case 4:
                                e.gc.setBackground(RGB_204A87);
                                break;
                            default:
                                e.gc.setBackground(RGB_BABDB6);
                            }
                            
                            Rectangle tRect = getPacketRect(tPackets.get(i));
                            
                            e.gc.fillRectangle(tRect.x, tRect.y, tRect.width, tRect.height);
                        }
                    }
                }
            }
            
        });
		
		addListeners();
	}
	
    private void addListeners() 
    {
        Listener tListener = new Listener()
        {
            @Override // mouse event
            public void handleEvent(Event pEvent) 
            {                
                Point tMouseLocation = new Point(pEvent.x, pEvent.y);
                
                setMouseLocation(tMouseLocation);
            }
        };

        addListener(SWT.MouseDoubleClick, tListener);
        addListener(SWT.MouseHover, tListener);
    }

    protected void setMouseLocation(Point pMouseLocation)
    {
        mMouseLocation = pMouseLocation;
    }

    public Point getMouseLocation()
    {
        return mMouseLocation; 
    }
    
    Rectangle getPacketRect(int pNo)
    {
        // With sBlockSize 5 the step is 6; at a client width of 100 there are 16 columns, so
        // packet 35 sits at column 3, row 2 and gets the rectangle (18, 12, 5, 5).
        int tStepWidth = sBlockSize + 1;
        int tColumns = getMaxColumns(getClientArea().width);
        
        // A client area narrower than one step gives zero columns, and the empty rectangle avoids
        // the division by zero below.
        if (tColumns == 0)
        {
            return new Rectangle(0, 0, 0, 0);
        }

        return new Rectangle(pNo % tColumns * tStepWidth, pNo / tColumns * tStepWidth, sBlockSize, sBlockSize);
    }
    
    List<Integer> getPacketsFromRect(Rectangle pRect)
    {        
        ArrayList<Integer> tPackets = new ArrayList<Integer>();
        int tStepWidth = sBlockSize + 1;
        int tColumns = getMaxColumns(getClientArea().width);


        if (tColumns == 0)
        {
            return tPackets;
        }

        // Cell coordinates covering the rectangle, inclusive at both ends: x 10 with width 20
        // spans columns 1 to 5; the indices are not checked against the packet count, so callers
        // must range-check them.
        int lcol = pRect.x / tStepWidth;
        int rcol = (pRect.x + pRect.width) / tStepWidth;
        int urow = pRect.y / tStepWidth;
        int brow = (pRect.y + pRect.height) / tStepWidth;

        // one packet may be represented in more than one rect !
        for(int i = lcol; i <= rcol; i++)
        {
            for(int j = urow; j <= brow; j++)
            {
                tPackets.add(j * tColumns + i);
            }
        }
        
        return tPackets;
    }
    
    int getPacketFromPoint(Point pPoint)
    {
        int tStepWidth = sBlockSize + 1;
        int tColumns = getMaxColumns(getClientArea().width);

        if(tColumns == 0)
        {
            return 0;
        }

        // Inverse of getPacketRect: a pixel in a gap maps to the cell on its left or above it.
        int col = pPoint.x / tStepWidth;
        int row = pPoint.y / tStepWidth;

        return row * tColumns + col;
    }
    
    int getMaxColumns(int pWidth)
    {
        return pWidth / (sBlockSize + 1);
    }

    int getMaxRows(int pColumns)
    {
        // Ceiling division of mPacketCount by the column count: 35 packets in 16 columns need 3
        // rows.
        return pColumns == 0 ? 0 : mPacketCount % pColumns == 0 ? mPacketCount / pColumns : mPacketCount / pColumns + 1; 
    }

    @Override
    public Point computeSize(int wHint, int hHint) 
    {
        // The width hint sets the column count, so the height is rows times the step, e.g. 3 rows
        // give 18 pixels.
        return new Point(wHint, getMaxRows(getMaxColumns(wHint)) * (sBlockSize + 1));
    }
    
    /**
     * @return the packet count
     */
    public synchronized int getPacketCount()
    {
        return mPacketCount;
    }

    /**
     * @param pPacketCount the packet count to set
     */
    public synchronized void setPacketCount(int pPacketCount)
    {
        this.mPacketCount = pPacketCount;
        // Replaces all states with a zeroed array, so earlier states are lost; layout lets the
        // parent query computeSize again for the new row count.
        mPackets = new int[pPacketCount];
        layout();
        redraw();
    }

    public void setPackets(int[] pPackets)
    {
        synchronized (mPackets) 
        {
            mPackets = pPackets.clone(); // a copy: setPacket() calls still queued must not overwrite the upload's own states
            
            redraw();
        }
    }
    
    public void setPacket(int pPacketNo, int pState)
    {
        synchronized (mPackets) 
        {
            // Only this block's rectangle is redrawn; pPacketNo must be below the array length, or
            // the write throws.
            Rectangle tRect = getPacketRect(pPacketNo);
            mPackets[pPacketNo] = pState;            
            redraw(tRect.x, tRect.y, tRect.width, tRect.height, false);
        }
    }
}
