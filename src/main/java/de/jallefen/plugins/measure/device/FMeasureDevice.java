/*
 * Base SWT composite for device widgets that divides its area into a 64-pixel top strip, a main
 * area and a 64-pixel bottom strip. The constructor stores the view and parent, then initGUI sizes
 * the widget from the parent and creates the three canvases. A resize listener on the parent calls
 * checkSize to re-place them. Subclasses fill the strips after the base constructor returns and
 * may supply measurement keys and values.
 */
package de.jallefen.plugins.measure.device;

import de.jallefen.plugins.measure.FMeasureView;
import de.jallefen.project.workbench.util.FColors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ToolBar;

/**
 * base class for all device Widgets
 */
public class FMeasureDevice extends Composite
{
  public FMeasureView mMeasureView;
  /**
   * The font is created per instance on this widget's display and used by subclasses for drawn
   * text.
   */
  protected Font mFontBCD = new Font(getDisplay(),"WST_Engl",20,SWT.NORMAL);
  protected String  mDeviceName = "Dummy Devive";
  protected Listener mListener;
  protected ToolBar mToolBar;
  protected Composite mParentComposite;
  protected org.eclipse.swt.widgets.Canvas mButtonTop;
  protected org.eclipse.swt.widgets.Composite mButtonMain;
  protected org.eclipse.swt.widgets.Canvas mButtonBottom;
  FMeasureDevice mDevice;
  
  /**
   * constructor
   * @param pParentComposite
   */
  public FMeasureDevice(FMeasureView pMeasureView, Composite pParentComposite)
  {
    super(pParentComposite,SWT.BORDER);
    mMeasureView = pMeasureView;
    // Must be set before initGUI, which reads the parent's size.
    mParentComposite = pParentComposite;
    mDevice = this;
    
    // Runs inside the constructor, so an overriding initGUI or redraw sees subclass fields not yet
    // initialized.
    initGUI();
    
    mParentComposite.addControlListener(new ControlListener() 
    {
      public void controlMoved(ControlEvent e) 
      {
      }
      public void controlResized(ControlEvent e) 
      {
        checkSize();
      }
     });
  }
  
  public FMeasureView getMeasureView()
  {
    return mMeasureView;
  }
  
  /**
   * get keys for logging
   * @return
   */
  public String[] getMeasureKeys()
  {
    return new String[] {"hallo"};
  }
  
  public double getMeasureValue(String pKey)
  {
    // Case-insensitive match; any key other than dummy yields 0.0, and a null key throws.
    if (pKey.equalsIgnoreCase("dummy"))
    {
      return 0.1;
    }
    else
    {
      return 0.0;
    }
  }
  
  
  /**
   * lays out the top, main and bottom areas to the current size
   */
  protected void checkSize()
  {
    // Example for a 300 by 400 widget: top covers y 1 to 64, main starts at 66 with height 269,
    // bottom starts at 336, leaving one-pixel gaps at y 65 and 335.
    if(mButtonTop != null)
    mButtonTop.setBounds(1,1,getSize().x-2,64);
    
    if(mButtonMain != null)
    mButtonMain.setBounds(1,66,getSize().x-2,getSize().y-131);
    
    if(mButtonBottom != null)
    mButtonBottom.setBounds(1,getSize().y-64,getSize().x-2,64);
  }
  
  /**
   * init 
   */
  protected void initGUI()
  {
    // At creation the widget is two pixels narrower and 30 pixels shorter than the parent;
    // checkSize later re-places only the three strips, not this widget itself.
    setSize(mParentComposite.getSize().x-2,mParentComposite.getSize().y-30);
    setBackground(FColors.DARK_GRAY);
    
    mButtonTop = new org.eclipse.swt.widgets.Canvas(this, SWT.NONE);
    mButtonTop.setBounds(1,1,getSize().x-2,64);
    mButtonTop.setBackground(FColors.DARK_GRAY);
    mButtonMain = new org.eclipse.swt.widgets.Canvas(this, SWT.NONE);
    mButtonMain.setBounds(1,66,getSize().x-2,getSize().y-131);
    mButtonMain.setBackground(FColors.DARK_GRAY);

    
    mButtonBottom = new org.eclipse.swt.widgets.Canvas(this, SWT.NONE);
    mButtonBottom.setBounds(1,getSize().y-64,getSize().x-2,64);
    mButtonBottom.setBackground(FColors.DARK_GRAY);    
    redraw();
  }
  
  
}
