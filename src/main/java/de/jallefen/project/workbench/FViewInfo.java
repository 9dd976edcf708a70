package de.jallefen.project.workbench;

import de.jallefen.view.widgets.FView;

import org.eclipse.swt.graphics.Rectangle;

/**
 * What the connection view ({@link FConnectionView}) knows of a view it draws:
 * the view, where its picture is drawn and whether it is highlighted.
 */
public class FViewInfo
{

   private Rectangle mModelBounds;
   private FView     mReferenceView;
   private boolean   mHighlighted;

   /**
    * @return the bounds of the view's picture on the canvas of the connection view
    */
   public Rectangle getModelBounds()
   {
      return mModelBounds;
   }

   /**
    * @param pModelBounds the bounds of the view's picture on the canvas of the connection view
    */
   public void setModelBounds(Rectangle pModelBounds)
   {
      mModelBounds = pModelBounds;
   }

   /**
    * @return the view drawn
    */
   public FView getReferenceView()
   {
      return mReferenceView;
   }

   /**
    * @param pReferenceView the view drawn
    */
   public void setReferenceView(FView pReferenceView)
   {
      mReferenceView = pReferenceView;
   }

   /**
    * @return true if the view is drawn highlighted (the mouse is over it)
    */
   public boolean isHighlighted()
   {
      return mHighlighted;
   }

   /**
    * @param pHighlighted true to draw the view highlighted
    */
   public void setHighlighted(boolean pHighlighted)
   {
      mHighlighted = pHighlighted;
   }
}
