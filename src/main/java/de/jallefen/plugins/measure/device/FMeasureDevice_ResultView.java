/*
 * Result view device that puts a clear all button in the top strip and a two-column table in the
 * main area. Every redraw repacks the table columns. The button listener clears the table through
 * initTable, which reuses an existing table instead of building a new one. addMeasure lets other
 * threads trigger that redraw through the application display.
 */
package de.jallefen.plugins.measure.device;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.plugins.measure.FMeasureView;
import de.jallefen.project.workbench.util.FColors;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolItem;

public class FMeasureDevice_ResultView extends FMeasureDevice
{
  Color mColorRed = getDisplay().getSystemColor(SWT.COLOR_RED);
  Color mColorBlack = getDisplay().getSystemColor(SWT.COLOR_BLACK);
  Color mColorGreen = getDisplay().getSystemColor(SWT.COLOR_GREEN);
  Color mColorBlue = getDisplay().getSystemColor(SWT.COLOR_BLUE);

  
  private Table mTable;
  private Vector<double[]> mData;

  public FMeasureDevice_ResultView(FMeasureView pMeasureView,  Composite pParentComposite)
  {
    super(pMeasureView, pParentComposite);
    // Called after the base constructor so the top and main canvases already exist.
    initButtons();
  }
  
  /**
   * builds the "clear all" button and the result table
   */
  @SuppressWarnings("unused")
  protected void initButtons()
  {   
    // Only a button labelled clear all, ignoring case, changes anything; every event ends in a
    // redraw that repacks the columns.
    mListener = new Listener() 
    {
      public void handleEvent(Event event)
      {
        String tAction = "none";
        if (event.widget instanceof ToolItem)
        {
          tAction = ((ToolItem) event.widget).getText();         
        }
        else if (event.widget instanceof Button)
        {
          tAction = ((Button) event.widget).getText();
          
          if (tAction.equalsIgnoreCase("clear all"))
          {
            initTable();
          }
        }
        else if (event.widget instanceof Spinner)
        {
          String tToolTipText = ((Spinner) event.widget).getToolTipText();
          
          if (tToolTipText.equalsIgnoreCase("position"))
          {
          }
        }
             
        if (tAction.equals("stop"))
        {
         
        }
        
        redraw();
      }
    };
    
    GridLayout tLayout = new GridLayout();
    tLayout.numColumns = 12;
    mButtonTop.setLayout(tLayout);
    mButtonTop.setBackground(FColors.CONTROL_BG);
    Button tButton = new Button(mButtonTop,SWT.PUSH);
    tButton.setText("clear all");
    tButton.addListener(SWT.Selection,mListener);
    
    // Shrinks the top strip to the button's preferred size until the next parent resize lets
    // checkSize restore it.
    mButtonTop.pack();
    
    // from this point it goes to Main place, result table view
    initTable();
    
    updateTable();
    
    
    redraw();
  }

  public void testFill() 
  {
   // Adds 200 rows such as x:0 and y:0 after any existing rows; mTable must already exist.
   for (int i = 0; i < 200; i++) 
    {
     TableItem item = new TableItem(mTable, SWT.NONE);  
     item.setText(0, "x:"+i);  
     item.setText(1, "y:"+i);  
     
    }
  }
  
  public void addMeasure()
  {
    ((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable() 
    {
      public void run()
      {
        redraw();
      }
    });
    
    
  }
  
  
  public void initTable()
  {
    if (mTable != null)
    {
      // clearAll resets the text of each row but keeps the rows themselves.
      mTable.clearAll();
    }
    else
    {
      mTable = new Table(mButtonMain, SWT.BORDER);
      mTable.setHeaderVisible(true);
      mTable.setLinesVisible(true);
      // Sized once from the main area; nothing here resizes it when the view changes size.
      mTable.setSize(mButtonMain.getSize().x-2,mButtonMain.getSize().y);
      TableColumn tColumn = new TableColumn(mTable, SWT.NONE);
      tColumn.setText("Pos in Grad");
      tColumn.setWidth(100);
      tColumn = new TableColumn(mTable, SWT.NONE);
      tColumn.setText("csq");
      tColumn.setWidth(100);
    }
  }
  
  @Override
  public void redraw()
  {
    // The base constructor calls redraw from initGUI before the table exists, so this check is
    // needed.
    if (mTable != null)
    {
      updateTable();
    }
    super.redraw();
  }
  
  
  public void updateTable()
  {
    // Each column is packed to its widest content; requires mTable to be non-null.
    for (int i = 0; i < mTable.getColumnCount(); i++) 
    {
      mTable.getColumn(i).pack();
    }
   
  }
  
  
}
