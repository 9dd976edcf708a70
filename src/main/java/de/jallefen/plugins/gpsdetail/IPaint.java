package de.jallefen.plugins.gpsdetail;

import org.eclipse.swt.graphics.GC;

/**
 * Drawing callback for a buffered canvas; the GC passed in belongs to an offscreen image.
 */
public interface IPaint
{
	/**
	 * This method draws on the passed graphics context to the
	 * passed width and height.
	 * 
	 * @param gc
	 * 		The org.eclipse.swt.graphics.GC to draw to
	 * @param x
	 * 		The horizontal starting point
	 * @param y
	 * 		The vertical starting point
	 * @param width
	 * 		The width to draw to
	 * @param height
	 * 		The height to draw to
	 */
	public void paint(GC gc, int x, int y, int width, int height);
}
