/*
 * Builds a measurement panel around a GPIB instrument and reads numeric values from it. The
 * constructor stores the instrument before building the panel, so every later call can reach it.
 * Building the panel creates one shared listener, a twelve-column button bar with a "clear all"
 * button, and then calls the initIEEE hook and redraws. Widget events end in a redraw of this
 * panel. getFloat sends a text command to the instrument and turns the reply into a float.
 */
package de.jallefen.plugins.measure.device.ieee;

import be.ac.ulb.gpib.GPIBDevice;

import de.jallefen.plugins.measure.FMeasureView;
import de.jallefen.plugins.measure.device.FMeasureDevice;
import de.jallefen.project.workbench.util.FColors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.ToolItem;

public class FMeasureDeviceIeee extends FMeasureDevice
{
    
    Color                mColorRed       = getDisplay().getSystemColor(SWT.COLOR_RED);
    Color                mColorBlack     = getDisplay().getSystemColor(SWT.COLOR_BLACK);
    Color                mColorGreen     = getDisplay().getSystemColor(SWT.COLOR_GREEN);
    Color                mColorBlue      = getDisplay().getSystemColor(SWT.COLOR_BLUE);
    private final GPIBDevice mIEEDevice;


    /**
     * The superclass constructor runs first and provides the inherited panel fields. The device is
     * stored before initButtons, so initIEEE and any handler triggered during setup can already
     * use it.
     */
    public FMeasureDeviceIeee(GPIBDevice pIEEDevice, FMeasureView pMeasureView, Composite pParentComposite)
    {
        super(pMeasureView, pParentComposite);
        mIEEDevice = pIEEDevice;
        initButtons();
    }


    protected void initButtons()
    {
        // One listener serves every widget on the bar. It takes an action name from the text of a
        // ToolItem or Button, or from the tooltip of a Spinner. Any other widget leaves the name
        // as "none".
        mListener = new Listener()
        {

            @Override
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
                    if (tAction.equalsIgnoreCase("clear all")) {}
                    else if (tAction.equalsIgnoreCase(" ")) {}
                }
                else if (event.widget instanceof Spinner)
                {
                    String tToolTipText = ((Spinner) event.widget).getToolTipText();
                    if (tToolTipText.equalsIgnoreCase("position")) {}
                    else if (tAction.equalsIgnoreCase(" ")) {}
                }
                if (tAction.equals("stop") || tAction.equalsIgnoreCase(" "))
                {
                }

                // Each event ends in a redraw of this panel, whatever widget fired it and whatever
                // action name was found.
                FMeasureDeviceIeee.this.redraw();
            } // event - handler

        }; // listener for widget changes

        // Setup the Layout of the Devices Panel
        GridLayout tLayout = new GridLayout();
        // Twelve columns let up to twelve controls sit in one row before the grid wraps to a new
        // row.
        tLayout.numColumns = 12;
        mButtonTop.setLayout(tLayout);
        mButtonTop.setBackground(FColors.CONTROL_BG);

        Button tButton = new Button(mButtonTop, SWT.PUSH);
        tButton.setText("clear all");
        tButton.addListener(SWT.Selection, mListener);
        // Sizes the bar to the controls added so far. Controls added later are not counted until
        // the bar is packed again.
        mButtonTop.pack();

        // The device hook runs after the listener and button bar exist, and the redraw that
        // follows shows the finished panel.
        initIEEE();
        redraw();
    }

    public void initIEEE()
    {
    }

    
    /**
     * Sends the command and parses the reply with Float.parseFloat. For example, a reply of "3.5"
     * gives 3.5f. If sending fails or the reply is not a number, the stack trace is printed and 0
     * is returned, so a failure cannot be told apart from a true zero reading.
     */
    public float getFloat(String pCommand)
    {
        float value = 0;
        try
        {
            String result = mIEEDevice.sendCommand(pCommand);
            value = Float.parseFloat(result);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return value;
    }
}
