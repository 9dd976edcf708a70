/*
 * Holds the console's category colors as mutable static fields shared by every reader. Helpers
 * convert an RGB to a Color and load or store an RGB in the application settings under plugins,
 * terminal, colors and a key. The initializers call the application display, so the class must
 * first be loaded only after FApp.App is an FSwtApp with a display.
 */
package de.jallefen.plugins.console.settings;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.object.tree.FNode;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

public class FConsoleColors {
    public static Color GRAY = ((FSwtApp)FApp.App).getDisplay().getSystemColor( SWT.COLOR_GRAY);

    public static  Color BLACK = ((FSwtApp)FApp.App).getDisplay().getSystemColor( SWT.COLOR_BLACK );

    public static  Color ERROR = ((FSwtApp)FApp.App).getDisplay().getSystemColor( SWT.COLOR_RED );

    public static  Color OUTGOING_PFAL = BLACK;

    public static  Color ACTION = BLACK;

    public static  Color STATE = ((FSwtApp)FApp.App).getDisplay().getSystemColor( SWT.COLOR_DARK_CYAN );

    public static  Color DEBUG = ((FSwtApp)FApp.App).getDisplay().getSystemColor( SWT.COLOR_DARK_GRAY );

    public static  Color EVENT = ((FSwtApp)FApp.App).getDisplay().getSystemColor( SWT.COLOR_BLUE );

    public static  Color OTHERS = ((FSwtApp)FApp.App).getDisplay().getSystemColor( SWT.COLOR_DARK_GREEN );

    /**
     * Copies the reference OTHERS holds at class load; reassigning OTHERS later, as the settings
     * pane does, leaves NMEA on the old color.
     */
    public static  Color NMEA = OTHERS;
    
    public static Color colorFromRgb(RGB fromRgb) {
        return fromRgb != null ? new Color(FSwtApp.SwtApp.getDisplay(), fromRgb.red, fromRgb.green, fromRgb.blue) : null;
    }

    public static RGB readRgb(String pKey) {
        FNode tNode = FApp.AppDb.getSettings().getNode("plugins", "terminal", "colors", pKey);
        if (tNode != null) {
            // Yields null when any component fails to parse; if property returns null,
            // Integer.parseInt throws NumberFormatException, so that case also ends in null.
            try { return new RGB(Integer.parseInt(tNode.property("red")),Integer.parseInt(tNode.property("green")), Integer.parseInt(tNode.property("blue"))); }
            catch (final NumberFormatException e) { System.err.println("Error while parsing rgb value for node("+ tNode.getPath() +")."); }
        }
        return null;
    }
    
    public static boolean writeRgb(String pKey, RGB pRGB) {
        if (pRGB != null) {
            // Writes the three components and saves the settings on each call; a null RGB returns
            // false and writes nothing.
            FNode tNode = FApp.AppDb.getSettings().node("plugins", "terminal", "colors", pKey);
            tNode.putProperty("red", pRGB.red);
            tNode.putProperty("green", pRGB.green);
            tNode.putProperty("blue", pRGB.blue);
            FApp.AppDb.getSettings().save();
            return true;
        }
        return false;
    }
    
}
