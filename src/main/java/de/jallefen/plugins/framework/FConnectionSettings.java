package de.jallefen.plugins.framework;

import de.jallefen.app.FApp;

/**
 * configure graphical behavior of connection widget
 */
public class FConnectionSettings 
{
    private static int DEFAULT_ZOOM_STEPS = 20;
    
    /**
     * stores the number of zoom steps of the connection view
     * @param pSteps the number of zoom steps
     */
    public static void setZoomSteps(int pSteps)
    {
        // There is no range check, so any int is stored.
        FApp.AppDb.getSettings().node("framework", "connectionview").putProperty("zoomsteps", pSteps);
        FApp.AppDb.save(4);
    }
    
    /**
     * @return the stored number of zoom steps, or the default if no valid number is stored
     */
    public static int getZoomSteps()
    {
        try
        {
            // parseInt also throws NumberFormatException on null, so a missing property also
            // yields the default. Zero or negative values are returned as stored.
            return Integer.parseInt(FApp.AppDb.getSettings().node("framework", "connectionview").property("zoomsteps"));
        }
        catch (NumberFormatException e)
        {
            return DEFAULT_ZOOM_STEPS;
        }
    }
}
