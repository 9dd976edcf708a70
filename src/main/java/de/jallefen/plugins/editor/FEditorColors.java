package de.jallefen.plugins.editor;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.object.tree.FNode;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

/**
 * Colors used by the editor plugin.
 */
public class FEditorColors
{
    /**
     * All fields are set when the class is first loaded, so the SWT display of the application
     * must already exist by then.
     */
    public static Color OTHERS = new Color(FSwtApp.SwtApp.getDisplay(), 134, 134, 134);

    public static Color GRAY = ((FSwtApp)FApp.App).getDisplay().getSystemColor(SWT.COLOR_GRAY); 

    public static Color BLACK = ((FSwtApp)FApp.App).getDisplay().getSystemColor(SWT.COLOR_BLACK);

    public static Color ERROR = ((FSwtApp)FApp.App).getDisplay().getSystemColor(SWT.COLOR_RED);

    public static Color SUCCESS = new Color(FSwtApp.SwtApp.getDisplay(), 0, 0, 255);

    public static Color COMMENT = new Color(FSwtApp.SwtApp.getDisplay(), 0, 128, 0);

    public static Color SELECTION = ((FSwtApp)FApp.App).getDisplay().getSystemColor(27); 
    
    public static Color PFAL = ((FSwtApp)FApp.App).getDisplay().getSystemColor(SWT.COLOR_BLACK);


    /** Create a Color-Object from a Rgb-Object
     *  @param fromRgb the RGB value of the color, may be null
     *  @return the new Color, or null if fromRgb is null
     */
     public static Color colorFromRgb(org.eclipse.swt.graphics.RGB fromRgb)
     {
         // Each non-null call makes a new Color on the application display; null yields null
         // instead of an exception.
         return (null != fromRgb) ? // If not null...
                 new Color(FSwtApp.SwtApp.getDisplay(), fromRgb.red, fromRgb.green,
                 fromRgb.blue) : null;
     }

     /** Read a RGB-value from the settings.
      * 
      * @param  pKey the key for the RGB-value
      * @return the RGB-value, or null if not stored or not parsable. 
      */
      public static RGB readRgb(final String pKey)
      {
          RGB tRgb = null;
          FNode tNode = FApp.AppDb.getSettings().getNode("plugins", "editor",
                  "colors", pKey);
          if (tNode != null)
          {
              try
              {
                  // A red, green or blue property that is not an integer makes the whole value
                  // null, not a partial color.
                  tRgb = new RGB(Integer.parseInt(tNode.property("red")), Integer
                          .parseInt(tNode.property("green")), Integer.parseInt(tNode
                          .property("blue")));
              }
              catch (NumberFormatException e)
              {
                  System.err.println("Error while parsing rgb value for node("
                          + tNode.getPath() + ").");
                  return null;
              }
          }
          return tRgb;
      }

      /** Write a RGB-value to the settings and save them.
       * 
       * @param pKey the key for the RGB-value
       * @param pRGB the RGB-value
       * @return true if written, false if pRGB is null
       */
      public static boolean writeRgb(final String pKey, final RGB pRGB)
      {
          if (pRGB != null)
          {
              // This is the same path and the same three property names readRgb reads, so the two
              // must change together.
              FNode tNode = FApp.AppDb.getSettings().node("plugins",
                      "editor", "colors", pKey);
              tNode.putProperty("red", pRGB.red);
              tNode.putProperty("green", pRGB.green);
              tNode.putProperty("blue", pRGB.blue);
              // Saves the settings on every call, so each written color is persisted at once.
              FApp.AppDb.getSettings().save();
              return true;
          } else
              return false;
      }
}
