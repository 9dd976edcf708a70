/*
 * Hosts a vertical stack of port items, one for each child of the view's "ports" config node, and
 * keeps that node in step as items are added or removed. A new view records its plugin name and
 * create key, while a restored view rebuilds one item per saved id. Removing the last item
 * disposes the whole view.
 */
package de.jallefen.plugins.port;

import de.jallefen.app.EAppPlatform;
import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.com.FLink;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FControl;
import de.jallefen.view.widgets.FSimpleView;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;

/**
 * View holding a list of port items, each with its own port type and settings.
 */
public class FPortView extends FSimpleView
{
   /**
    * Items in the order they were added; it is used for link lookup and bulk collapsing.
    */
   private List<FPortItem> mPortItems;

   public FPortView( FControl pControl, FNode pSaved )
   {
      super( pControl, pSaved, 2144 );

      setText( "Portview" );
      if( FApp.getPlatform() != EAppPlatform.LINUX )
      {
         setMinimumSize( 200, 0 );
      }

      mPortItems = new ArrayList<FPortItem>();

      // Without a saved node, the view stores its plugin name and the "portview_show" create key
      // in its config.
      if( pSaved == null )
      {
         getConfigNode().putProperty( "plugin", pControl.getPlugin().getName() );
         getConfigNode().putProperty( "create", "portview_show" );
      }
      else
      {
         // Each child name of "ports" is a port id, and FPortItem reads that port's type and flags
         // from it.
         for( FNode tNode : getConfigNode().node
            ( "ports" ).getAllNodes() )
         {
            addPort( tNode.getName() );
         }
      }

      FSwtApp.SwtApp.getShell().forceFocus();
      FSwtApp.SwtApp.getShell().forceActive();
   }

   /**
    * Each item is fixed at a width hint of 195, and the view is packed again to fit it.
    */
   public synchronized void addPort( String pId )
   {
      FPortItem tItem = new FPortItem( this, this, 0, pId );
      GridData tGridData = new GridData( SWT.FILL, SWT.TOP, true, false );
      tGridData.widthHint = 195;
      tItem.setLayoutData( tGridData );
      mPortItems.add( tItem );
      pack();
   }

   /**
    * Collapses all existing items so that only the new one shows its settings.
    */
   public synchronized void addPort()
   {
      for( FPortItem tItem : mPortItems )
      {
         tItem.collapseOptions( true, false );
      }
      // The current time in milliseconds, as text, serves as a new id that will not match an
      // earlier one.
      addPort( Long.toString( System.currentTimeMillis() ) );
      pack();
   }

   /**
    * Any exception is only printed, so a failure part way through leaves the steps already taken
    * in place.
    */
   public synchronized void removePort( FPortItem pItem )
   {
      try
      {
         pItem.closePort();
         pItem.dispose();
         mPortItems.remove( pItem );

         // Removing the last item disposes the view itself rather than leaving an empty one.
         if( mPortItems.size() == 0 )
         {
            dispose();
         }
         else
         {
            pack();
         }

         // Removes the saved node, so a restored view no longer recreates this port.
         getConfigNode().node( "ports" ).removeNode( pItem.getId() );
      }
      catch( Exception e )
      {
         e.printStackTrace();
      }
   }

   /**
    * Returns one entry per item, in item order, taken from getDownLink.
    */
   List<FLink> getDownlinks()
   {
      List<FLink> tList = new ArrayList<FLink>();

      for( FPortItem tItem : mPortItems )
      {
         tList.add( tItem.getDownLink() );
      }

      return tList;
   }

   List<FLink> getUplinks()
   {
      List<FLink> tList = new ArrayList<FLink>();

      for( FPortItem tItem : mPortItems )
      {
         tList.add( tItem.getUpLink() );
      }

      return tList;
   }

   /**
    * Sets up a single-column grid with no margins, so the items stack vertically.
    */
   @Override
   protected void createContents()
   {
      final GridLayout tGridLayout = new GridLayout( 1, false );
      tGridLayout.verticalSpacing = 0;
      tGridLayout.marginWidth = 0;
      tGridLayout.marginHeight = 0;
      setLayout( tGridLayout );
      final GridData tGridData = new GridData( SWT.FILL, SWT.FILL, true, true );
      tGridData.widthHint = 185;
      setLayoutData( tGridData );
      pack();
   }

   @Override
   public FPortControl getControl()
   {
      return (FPortControl) super.getControl();
   }

   @Override
   public void clear()
   {
   }
}
