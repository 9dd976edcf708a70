package de.jallefen.project.workbench;

import de.jallefen.app.swt.FSwtApp;
import de.jallefen.project.workbench.app.FWorkbench2;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Shows and hides the connection view ({@link FConnectionView}), the picture of all views
 * and their connections that fills the work area of the workbench in wire mode.
 */
public class FConnectionManager
{

   private static FConnectionManager sManager;

   private FConnectionView           mView;

   /** singleton constructor */
   protected FConnectionManager()
   {
   }

   /**
    * @return the connection manager
    */
   public static synchronized FConnectionManager getInstance()
   {
      if (sManager == null)
      {
         sManager = new FConnectionManager();
      }
      return sManager;
   }

   /**
    * Creates the connection view in the work area of the workbench and lays the area out.
    * Does nothing while the view is shown.
    */
   public void showView()
   {
      if (mView != null && !mView.isDisposed()) { return; }

      Composite tArea = getArea();
      mView = new FConnectionView(tArea, SWT.NONE);

      // span all columns of the area
      if (tArea.getLayout() instanceof GridLayout && mView.getLayoutData() instanceof GridData)
      {
         ((GridData)mView.getLayoutData()).horizontalSpan = ((GridLayout)tArea.getLayout()).numColumns;
      }
      tArea.layout(true, true);
   }

   /**
    * Disposes the connection view and lays the work area out.
    */
   public void hideView()
   {
      if (mView == null) { return; }

      Composite tArea = mView.isDisposed() ? null : mView.getParent();
      if (!mView.isDisposed())
      {
         mView.dispose();
      }
      mView = null;
      if (tArea != null && !tArea.isDisposed())
      {
         tArea.layout(true, true);
      }
   }

   /**
    * @return the work area of the workbench, or the application shell for other applications
    */
   private static Composite getArea()
   {
      if (FSwtApp.SwtApp instanceof FWorkbench2)
      {
         return ((FWorkbench2)FSwtApp.SwtApp).getWorkArea();
      }
      return FSwtApp.SwtApp.getShell();
   }
}
