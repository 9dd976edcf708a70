/*
 * Device widget that paints text in the BCD font through an off-screen image the size of its
 * bounds, then copies that image onto the supplied graphics context.
 */
package de.jallefen.plugins.measure.device;

import de.jallefen.plugins.measure.FMeasureView;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class FMeasureDevice_HAMEG8143 extends FMeasureDevice
{  
  
  public FMeasureDevice_HAMEG8143(FMeasureView pMeasureView, Composite pParentComposite)
  {
    super(pMeasureView, pParentComposite);
   
   
  }
  
  protected void paint(GC pGC)
  {
    Image tBufferImage = new Image(getDisplay(),getBounds());
    GC tBufferGC = new GC(tBufferImage);
    tBufferGC.setFont(mFontBCD);  
    tBufferGC.drawText("Hallo",100,100,true);
    pGC.drawImage(tBufferImage,0,0);
    // Image and GC hold native resources, so both are disposed after the copy.
    tBufferImage.dispose();
    tBufferGC.dispose();
    tBufferImage = null;
    tBufferGC = null; 
  }
  
  

}
