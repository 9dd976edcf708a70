package de.jallefen.project.workbench.util;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;

import java.util.HashMap;
import java.util.Map;

/**
 * Shared fonts on the display of FApp.App. The constants are built when the class loads, so
 * FApp.App must already be an FSwtApp with a display.
 */
public class FFonts {
    // -----------------------------------------------------------------------
    // C o n s t a n t   V a r i a b l e s                                   -
    // -----------------------------------------------------------------------
    public static final Font Default_5    = new Font(((FSwtApp)FApp.App).getDisplay(), "Default", 5, SWT.NORMAL);
    public static final Font Default_6    = new Font(((FSwtApp)FApp.App).getDisplay(), "Default", 6, SWT.NORMAL);
    public static final Font Default_7    = new Font(((FSwtApp)FApp.App).getDisplay(), "Default", 7, SWT.NORMAL);
    public static final Font Default_7B   = new Font(((FSwtApp)FApp.App).getDisplay(), "Default", 7, SWT.BOLD);
    public static final Font Default_7R   = new Font(((FSwtApp)FApp.App).getDisplay(), "Default", 7, 32);
    public static final Font Default_14   = new Font(((FSwtApp)FApp.App).getDisplay(), "Default", 14, SWT.NORMAL);
    public static final Font Default_8    = new Font(((FSwtApp)FApp.App).getDisplay(), "Default", 8, SWT.NORMAL);
    public static final Font Default_8B   = new Font(((FSwtApp)FApp.App).getDisplay(), "Default", 8, SWT.BOLD);    
    public static final Font Default_8R   = new Font(((FSwtApp)FApp.App).getDisplay(), "Default", 8, 32);    
    public static final Font Sans_8       = new Font(((FSwtApp)FApp.App).getDisplay(), "Sans", 8, SWT.NORMAL); 
    public static final Font Sans_8B      = new Font(((FSwtApp)FApp.App).getDisplay(), "Sans", 8, SWT.BOLD); 
    public static final Font Sans_8R      = new Font(((FSwtApp)FApp.App).getDisplay(), "Sans", 8, 32);
    public static final Font Default_12   = new Font(((FSwtApp)FApp.App).getDisplay(), "Default", 12, SWT.NORMAL);  
    public static final Font Default_12B  = new Font(((FSwtApp)FApp.App).getDisplay(), "Default", 12, SWT.BOLD);
    public static final Font Default_12R  = new Font(((FSwtApp)FApp.App).getDisplay(), "Default", 12, 32);  
    public static final Font Courier_New_8= new Font(((FSwtApp)FApp.App).getDisplay(), "Courier New", 8, SWT.NORMAL);    
    public static final Font Mono_18B     = new Font(((FSwtApp)FApp.App).getDisplay(), "Mono", 18, SWT.BOLD);

    /**
     * Cache of fonts made through getFont. The key is name, height and style joined by "-".
     */
    private static final Map<String, Font> sFonts = new HashMap<String, Font>();

    /**
     * @param pHeight the height in points.
     * @param pStyle SWT.NORMAL, SWT.BOLD, SWT.ITALIC.
     * @return the system's default font in that height and style (made once, kept for the application's life).
     */
    public static Font getDefaultFont(int pHeight, int pStyle) {
        // Takes the name from the first FontData of the system font and lets getFont add the
        // height and style.
        return getFont(((FSwtApp)FApp.App).getDisplay().getSystemFont().getFontData()[0].getName(), pHeight, pStyle);
    }

    /**
     * @param pHeight the height in points.
     * @param pStyle SWT.NORMAL, SWT.BOLD, SWT.ITALIC.
     * @return a monospaced font in that height and style (made once, kept for the application's life).
     */
    public static Font getMonospacedFont(int pHeight, int pStyle) {
        return getFont("Monospace", pHeight, pStyle);
    }

    /**
     * @param pName the font name, e.g. "Monospace".
     * @param pHeight the height in points.
     * @param pStyle SWT.NORMAL, SWT.BOLD, SWT.ITALIC.
     * @return that font (made once, kept for the application's life).
     */
    public static synchronized Font getFont(String pName, int pHeight, int pStyle) {
        // Synchronized so two threads asking for the same key get one Font, not two. Example key:
        // "Monospace-10-1" for 10 points in SWT.BOLD.
        return sFonts.computeIfAbsent(pName + "-" + pHeight + "-" + pStyle,
            pKey -> new Font(((FSwtApp)FApp.App).getDisplay(), pName, pHeight, pStyle));
    }
}
