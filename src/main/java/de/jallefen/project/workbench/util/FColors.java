package de.jallefen.project.workbench.util;

import de.jallefen.app.swt.FSwtApp;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * Shared colors for the application's display. They are built when the class is first loaded, so
 * FSwtApp.SwtApp and its display must exist before any constant is touched. System colors belong
 * to the display; the RGB ones are created here and kept for the application's life.
 */
public class FColors {

	// -----------------------------------------------------------------------
	// C o n s t a n t s                                                     -
	// -----------------------------------------------------------------------
	public static final Color WHITE = FSwtApp.SwtApp.getDisplay().getSystemColor(SWT.COLOR_WHITE);

	public static final Color GRAY = FSwtApp.SwtApp.getDisplay().getSystemColor(SWT.COLOR_GRAY);
	public static final Color DARK_GRAY = FSwtApp.SwtApp.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY);
	
	public static final Color BLACK = FSwtApp.SwtApp.getDisplay().getSystemColor(SWT.COLOR_BLACK);
	
	public static final Color BLUE = FSwtApp.SwtApp.getDisplay().getSystemColor(SWT.COLOR_BLUE);
	public static final Color DARK_BLUE = FSwtApp.SwtApp.getDisplay().getSystemColor(SWT.COLOR_DARK_BLUE);
	
	public static final Color LIGHT_GREEN = new Color(FSwtApp.SwtApp.getDisplay(), 0,255,0);
	public static final Color GREEN = FSwtApp.SwtApp.getDisplay().getSystemColor(SWT.COLOR_GREEN);
	public static final Color DARK_GREEN = new Color(FSwtApp.SwtApp.getDisplay(), 0,128,0);
	
	public static final Color DARK_RED = new Color(FSwtApp.SwtApp.getDisplay(), 128,0,0);
	public static final Color RED = FSwtApp.SwtApp.getDisplay().getSystemColor(SWT.COLOR_RED);
	
	public static final Color ORANGE = new Color(FSwtApp.SwtApp.getDisplay(), 255,200,0);
	

	public static final Color YELLOW = FSwtApp.SwtApp.getDisplay().getSystemColor(SWT.COLOR_YELLOW);
	public static final Color DARK_YELLOW = FSwtApp.SwtApp.getDisplay().getSystemColor(SWT.COLOR_DARK_YELLOW);

	public static final Color CYAN = FSwtApp.SwtApp.getDisplay().getSystemColor(SWT.COLOR_CYAN);	
	public static final Color TURQOISE = new Color(FSwtApp.SwtApp.getDisplay(), 0,128,255);
	  
	// control background colors
    public static final Color CONTROL_BG = new Color(FSwtApp.SwtApp.getDisplay(), 85, 103, 145);	
    public static final Color CONTROL_BG1 = new Color(FSwtApp.SwtApp.getDisplay(), 70, 90, 135);    
	
	
	/**
	 * modify color by given parameters and return the new color.
	 */
	public static Color modify(final Color pColor, final int pRed, final int pGreen, final int pBlue) {
		// A null color gives null, not an exception.
		if(pColor == null) return null;
		
		// Each channel is shifted and then clamped to 0..255. Example: (200,100,50) with
		// (+80,-120,0) gives (255,0,50). Every call creates a new Color.
		final int tRed = pColor.getRed() + pRed;
		final int tGreen = pColor.getGreen() + pGreen;
		final int tBlue =  pColor.getBlue() + pBlue;
		return new Color(FSwtApp.SwtApp.getDisplay(),
				(tRed < 0)?0 : (tRed > 255)?255:tRed,
				(tGreen < 0)?0 : (tGreen > 255)?255:tGreen,
				(tBlue < 0)?0 : (tBlue > 255)?255:tBlue
			);
	}

	/**
	 * The color of a hex string such as <code>#F0F0F0</code> (the leading '#' may be left out).
	 * @param pDisplay display to make the color on
	 * @param pHex hex string of red, green and blue
	 * @param pDefault color returned if the string is not a color
	 * @return the color, or <b>pDefault</b>
	 */
	public static Color hexToColor(final Display pDisplay, final String pHex, final Color pDefault) {
		// Null is treated as empty, which fails the pattern and returns the default. Only one
		// leading '#' is removed, after trimming.
		final String tHex = (pHex == null) ? "" : pHex.trim().replaceFirst("^#", "");
		// Exactly six hex digits are needed. A three-digit form such as "#FFF" returns the
		// default.
		if (!tHex.matches("[0-9a-fA-F]{6}")) return pDefault;
		final int tRgb = Integer.parseInt(tHex, 16);
		// Splits the 24-bit value into bytes. Example: "FF8000" gives red 255, green 128, blue 0.
		return new Color(pDisplay, (tRgb >> 16) & 0xFF, (tRgb >> 8) & 0xFF, tRgb & 0xFF);
	}
}
