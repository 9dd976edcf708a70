/*
 * Progress bar that draws a second, red inner bar over its own painting, with its width in pixels
 * taken from an int set by the caller.
 */
package de.jallefen.ui;

import de.jallefen.app.swt.FSwtApp;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ProgressBar;

public class FDoubleProgressBar extends ProgressBar {

  public static final Color mRED = 
      FSwtApp.SwtApp.getDisplay().getSystemColor(4);
  private int mInnerBarValue = 0;
  
  public FDoubleProgressBar(Composite pParent, int pStyle) {
    // The bar is created with SWT.SMOOTH.
    super(pParent, SWT.SMOOTH);
  }
  
  public void paintComponent() {
    // Each call registers another listener, so call this once per bar.
    this.addPaintListener(new PaintListener() {
      public void paintControl(PaintEvent pEvent) {
        int x = getSize().x - 1;
        int y = getSize().y - 1;
        int middle = y / 2;
        pEvent.gc.setBackground(mRED);
        // The fill is 13 pixels high and runs from middle-6 to middle+6. For a 21-pixel-high bar,
        // y=20 and middle=10, so it covers rows 4 to 16. Its width is the raw inner value, not
        // scaled to the bar's range.
        pEvent.gc.fillRectangle(1, middle - 6, mInnerBarValue, 13);
      }
    });
  }
 
  @Override
  protected void checkSubclass() {    
  }
  
  public void setInnerValue(int pNewValue) {
    mInnerBarValue = pNewValue;
    // Repaints right away; the new value shows only if paintComponent has registered the listener.
    redraw();
  }
}
