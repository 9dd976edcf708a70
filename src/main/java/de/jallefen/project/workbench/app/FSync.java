/*
 * Adds a Sync toolbar action that runs a cancellable job inside a JFace progress dialog. The job
 * steps through nine one-second pauses while updating the subtask text, then sends one HTTP GET to
 * the sync URL from the settings and prints the response to standard output. setToolItem attaches
 * the item and its click handler. sync can also be called directly and does not return until the
 * job ends.
 */
package de.jallefen.project.workbench.app;

import de.jallefen.app.FApp;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolItem;

public class FSync
{

   //------------------------------------------------------------------
   //       MEMBER
   //------------------------------------------------------------------
   private Shell                           mShell;

   private String                          mToken;
   private String                          mUserName;
   private long                            mTokenExpire = 0;
   private boolean                         mAuthenticated = false;
   
   private ToolItem                        mSyncItem;
   private Image                           mImage;
   private Image                           mImage_error;
   private Image                           mImage_success;
   
   //------------------------------------------------------------------
   //       SETUP/CLEANUP
   //------------------------------------------------------------------

   Calendar mCalendar = new GregorianCalendar( TimeZone.getTimeZone( "CEST" ) );

   public FSync ( Shell pShell )
   {
      mShell = pShell;
   }

   /**
    * Loads the three sync icons from relative paths and labels the item Sync. A click triggers
    * sync only while the label is still Sync.
    */
   public void setToolItem(ToolItem pSyncItem)
   {
      mSyncItem = pSyncItem;
      mImage = new Image(mShell.getDisplay(), "data/images/icons/plugins/sync.png");
      mImage_error = new Image(mShell.getDisplay(), "data/images/icons/plugins/sync_error.png");
      mImage_success = new Image(mShell.getDisplay(), "data/images/icons/plugins/sync_success.png");
      mSyncItem.setImage(mImage);
      mSyncItem.setText("Sync");
      mSyncItem.setToolTipText("press to Sync");
      mSyncItem.addListener( SWT.Selection, new Listener()
      {
         
         /**
         .  * {@inheritDoc}
         .  */
         @Override
         public void handleEvent( Event event )
         {
            ToolItem item = (ToolItem) event.widget;
            String string = item.getText();
            if ( string.equals( "Sync" ) )
            {
               sync();     
            }
         }
      } );
   }
   
   
   //------------------------------------------------------------------  
   //       METHODS
   //------------------------------------------------------------------

   public void sync()
   {
      IRunnableWithProgress runnable = new IRunnableWithProgress()
      {
         @Override
         public void run( IProgressMonitor monitor )
         {
            // The loop runs for i = 1 through 9, giving nine one-second steps. Cancel is checked
            // before each sleep, and a cancelled job returns without sending the request or
            // calling done.
            int tCount = 10;
            // -1 is IProgressMonitor.UNKNOWN, so the dialog shows indeterminate progress.
            monitor.beginTask( "check for updates", -1 );
            for ( int i = 1; i < tCount; i++ )
            {
               if ( monitor.isCanceled() )
                  return;
               try
               {
                  Thread.sleep( 1000 );
               } catch ( Throwable e )
               {
               }
               monitor.subTask( "Sync File : " + i );
            }
            try
            {
               HttpClient client = HttpClient.newHttpClient();
               String tUrl = FApp.AppDb.getSettings().property( "sync", "url" );
               // Uses a built-in URL when the sync url setting is empty; the Accept header asks
               // for a JSON body.
               HttpRequest request = HttpRequest.newBuilder( URI.create( tUrl.isEmpty() ? "http://updates.example/tPack/beta/" : tUrl ) )
                     .header( "Accept", "application/json" )
                     .build();
               // A blocking send on the job thread; the whole body is read into a String.
               HttpResponse<String> response = client.send( request, HttpResponse.BodyHandlers.ofString() );
               System.out.println(response);
               System.out.println(response.body());
               
            } catch ( Exception tE )
            {
               // Network or URI errors are printed, and the job still ends through done.
               tE.printStackTrace();
            }
            monitor.done();
         }
      };

      try
      {
         // fork = true runs the job off the UI thread while the dialog keeps the UI responsive.
         // cancelable = true enables the Cancel button that monitor.isCanceled reports.
         new ProgressMonitorDialog( mShell ).run( true, true, runnable );

      } catch ( Exception e2 )
      {
         e2.printStackTrace();
      }
   }
}
