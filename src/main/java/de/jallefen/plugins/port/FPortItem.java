/*
 * Shows one communication port as a widget block with a name label, start/stop and close icons,
 * sent and received counters, and a collapsible settings group whose pane depends on the chosen
 * port type. The port type, the collapsed flag and the connected flag are stored under the view's
 * config node at ports/<id>, so an item rebuilt with the same id gets back its type, layout and
 * connection. Choosing another type in the combo replaces the port object and its settings pane,
 * and moves any attached links over to the new port's up link. Port callbacks can arrive off the
 * UI thread, so widget updates go through asyncExec and first check that the item is not disposed.
 */
package de.jallefen.plugins.port;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.com.FLink;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.port.net.FNetPortSettings;
import de.jallefen.plugins.port.net.FNetPortSettingsPane;
import de.jallefen.plugins.port.net.api.FD2SphereClientPort;
import de.jallefen.plugins.port.net.api.FD2SpherePortSettings;
import de.jallefen.plugins.port.net.api.FD2SpherePortSettingsPane;
import de.jallefen.plugins.port.net.mqtt.FMqttClientPort;
import de.jallefen.plugins.port.net.mqtt.FMqttPortSettings;
import de.jallefen.plugins.port.net.mqtt.FMqttPortSettingsPane;
import de.jallefen.plugins.port.net.ssh.FSSHPortClient;
import de.jallefen.plugins.port.net.ssh.FSSHPortForwardClient;
import de.jallefen.plugins.port.net.ssh.FSSHPortForwardSettings;
import de.jallefen.plugins.port.net.ssh.FSSHPortForwardSettingsPane;
import de.jallefen.plugins.port.net.ssh.FSSHPortSettings;
import de.jallefen.plugins.port.net.ssh.FSSHPortSettingsPane;
import de.jallefen.plugins.port.net.tcp.FTcpClientPort;
import de.jallefen.plugins.port.net.tcp.FTcpServerPort;
import de.jallefen.plugins.port.net.udp.FUdpClientPort;
import de.jallefen.plugins.port.net.udp.FUdpServerPort;
import de.jallefen.plugins.port.serial.FSerialPort;
import de.jallefen.plugins.port.serial.FSerialPortSettings;
import de.jallefen.plugins.port.serial.FSerialPortSettingsPane;
import de.jallefen.plugins.port.serial.ISerialPortStateChangeListener;
import de.jallefen.project.workbench.util.FColors;
import de.jallefen.project.workbench.util.FFonts;
import de.jallefen.util.FImageRegistry;
import de.jallefen.view.widgets.FBorderView;
import de.jallefen.view.widgets.FGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Widget;

public class FPortItem extends Composite implements IPortListener,
   ISerialPortStateChangeListener
{
   /**
    * Key of this item under the view's ports node. Every persisted value of this item is read and
    * written under that key.
    */
   String            mId;
   /**
    * Registry shared by all items. The constructor assigns it before createContent, and loadImages
    * depends on that order.
    */
   static FImageRegistry mImageRegistry;

   public FPortView           mView;
   Combo             mPortTypeSelector;
   protected FGroup            mGroupSettings;
   public CLabel               mLblPortname;
   Label             mLblStartStop;
   Label             mLblClose;
   Label             mLblUpSpeed;
   Label             mLblDnSpeed;
   public Label               mLblUpGraph;
   public Label               mLblDnGraph;
   /**
    * Current port, replaced on every successful setPortType. It stays null only if the stored type
    * reaches the default case.
    */
   FAbstractPort     mPort;
   FAbstractSettingsPane mSettingsPane;

   /**
    * createContent must run before checkConnection, because it creates mPort through setPortType
    * and checkConnection may open that port at once.
    */
   public FPortItem( FPortView pView, Composite pParent, int pStyle, String pId )
   {
      super( pParent, pStyle );
      mImageRegistry = FImageRegistry.getInstance();
      mView = pView;
      mId = pId;
      createContent();
      checkConnection();
   }

   /**
    * The flag is set inside the lock, so the images are registered only once for all items,
    * however many are built.
    */
   private static boolean sImagesInitialized = false;
   private static void loadImages()
   {
      synchronized( FBorderView.class )
      {
         if( !sImagesInitialized )
         {
            sImagesInitialized = true;

            mImageRegistry.addImage( "hideOptions", FApp.App.getPath( "data" ) + "images/arrow_down_black.gif" );
            mImageRegistry.addImage( "showOptions", FApp.App.getPath( "data" ) + "images/arrow_right_black.gif" );
            mImageRegistry.addImage( "startPort", FApp.App.getPath( "data" ) + "images/upload/start.png" );
            mImageRegistry.addImage( "pausePort", FApp.App.getPath( "data" ) + "images/upload/pause.png" );
            mImageRegistry.addImage( "closePort", FApp.App.getPath( "data" ) + "images/upload/close.png" );
            mImageRegistry.addImage( "speedDown", FApp.App.getPath( "data" ) + "images/speeddown.png" );
            mImageRegistry.addImage( "speedUp", FApp.App.getPath( "data" ) + "images/speedup.png" );
            mImageRegistry.addImage( "speedDown_active", FApp.App.getPath( "data" ) + "images/speeddown_active.png" );
            mImageRegistry.addImage( "speedUp_active", FApp.App.getPath( "data" ) + "images/speedup_active.png" );
         }
      }
   }

   /**
    * Lays out a three-column grid: the name label in the first row, then the two icons, then the
    * counter row and the settings group, each spanning all three columns. The stored port type is
    * read from config, and SERIAL is used when the property does not map to a type.
    */
   protected void createContent()
   {
      loadImages();

      GridLayout tGridLayout = new GridLayout( 3, false );
      // Negative spacing pulls the columns two pixels together, which keeps the two icon labels
      // tight.
      tGridLayout.horizontalSpacing = -2;
      tGridLayout.verticalSpacing = 0;
      tGridLayout.marginHeight = 0;
      tGridLayout.marginWidth = 0;
      setLayout( tGridLayout );

      GridData tGridData = new GridData( SWT.FILL, SWT.CENTER, true, true );
      setLayoutData( tGridData );

      tGridData = new GridData( SWT.FILL, SWT.CENTER, true, false );
      mLblPortname = new CLabel( this, SWT.NULL );

      mLblPortname.setText( "Port" );
      mLblPortname.setLayoutData( tGridData );

      // This GridData instance is shared by both the start/stop and the close label.
      tGridData = new GridData( SWT.RIGHT, SWT.CENTER, false, false );
      tGridData.horizontalIndent = 5;

      mLblStartStop = new Label( this, SWT.NULL );
      mLblStartStop.setImage( mImageRegistry.getImage( "startPort" ) );
      mLblStartStop.setLayoutData( tGridData );

      mLblClose = new Label( this, SWT.NULL );
      mLblClose.setImage( mImageRegistry.getImage( "closePort" ) );
      mLblClose.setLayoutData( tGridData );

      Composite tComposite = new Composite( this, SWT.NONE );
      tGridLayout = new GridLayout( 4, false );
      tGridLayout.marginWidth = 0;
      tGridLayout.marginHeight = 0;
      tGridLayout.marginBottom = 1;
      tGridLayout.horizontalSpacing = 0;
      tComposite.setLayout( tGridLayout );

      tGridData = new GridData( SWT.FILL, SWT.CENTER, true, true );
      tGridData.horizontalSpan = 3;
      tComposite.setLayoutData( tGridData );

      tGridData = new GridData( SWT.LEFT, SWT.CENTER, false, false );
      tGridData.horizontalIndent = 12;

      mLblUpGraph = new Label( tComposite, SWT.NULL );
      mLblUpGraph.setImage( mImageRegistry.getImage( "speedUp" ) );
      mLblUpGraph.setLayoutData( tGridData );

      tGridData = new GridData( SWT.FILL, SWT.CENTER, false, false );
      tGridData.horizontalIndent = 3;

      mLblUpSpeed = new Label( tComposite, SWT.NULL );
      mLblUpSpeed.setText( "0" );
      mLblUpSpeed.setFont( FFonts.Default_7 );
      mLblUpSpeed.setForeground( FColors.DARK_GRAY );
      mLblUpSpeed.setLayoutData( tGridData );

      tGridData = new GridData( SWT.FILL, SWT.CENTER, false, false );
      tGridData.horizontalIndent = 10;

      mLblDnGraph = new Label( tComposite, SWT.NULL );
      mLblDnGraph.setImage( mImageRegistry.getImage( "speedDown" ) );
      mLblDnGraph.setLayoutData( tGridData );

      tGridData = new GridData( SWT.LEFT, SWT.CENTER, true, false );
      tGridData.horizontalIndent = 3;

      mLblDnSpeed = new Label( tComposite, SWT.NULL );
      mLblDnSpeed.setText( "0" );
      mLblDnSpeed.setFont( FFonts.Default_7 );
      mLblDnSpeed.setForeground( FColors.DARK_GRAY );
      mLblDnSpeed.setLayoutData( tGridData );

      mGroupSettings = new FGroup( this, SWT.FILL );
      // The group is lightened by 12 on each colour channel against the item background, and
      // INHERIT_FORCE makes its children draw on that colour.
      mGroupSettings.setBackground( FColors.modify( getBackground(), 12, 12, 12 ) );
      mGroupSettings.setBackgroundMode( SWT.INHERIT_FORCE );
      tGridLayout = new GridLayout( 2, false );
      tGridLayout.verticalSpacing = 2;
      tGridLayout.horizontalSpacing = 5;
      tGridLayout.marginWidth = 0;
      tGridLayout.marginHeight = 0;
      mGroupSettings.setLayout( tGridLayout );

      tGridData = new GridData( SWT.FILL, SWT.FILL, true, true );
      tGridData.horizontalSpan = 3;
      mGroupSettings.setLayoutData( tGridData );

      mGroupSettings.layout();
      mGroupSettings.pack();

      GridData tLeftGrid = new GridData( SWT.FILL, SWT.FILL, true, false );
      GridData tRightGrid = new GridData( SWT.RIGHT, SWT.FILL, true, false );
      tRightGrid.widthHint = 80;

      Label tLabel = new Label( mGroupSettings, SWT.NULL );
      tLabel.setText( "Port type" );
      tLabel.setLayoutData( tLeftGrid );

      // The type is a property directly on ports/<id>, while the per-type settings live in its
      // child node named "porttype".
      FNode tNode = mView.getConfigNode().node( "ports" ).node( mId );
      EPortTypes tPortType = EPortTypes.value( tNode.property( "porttype" ) );

      mPortTypeSelector = new Combo( mGroupSettings, SWT.FLAT | SWT.READ_ONLY );
      mPortTypeSelector.setLayoutData( tRightGrid );
      mPortTypeSelector.setItems( EPortTypes.valuesAsString() );
      // Selects the caption of the stored type, or the SERIAL caption when no valid type is
      // stored, to match the type passed to setPortType below.
      mPortTypeSelector.select( tPortType != null ? mPortTypeSelector
         .indexOf( tPortType.getCaption() ) : mPortTypeSelector
         .indexOf( EPortTypes.SERIAL.getCaption() ) );
      mPortTypeSelector.setLayoutData( tRightGrid );

      setPortType( tPortType != null ? tPortType : EPortTypes.SERIAL );

      mPortTypeSelector.addListener( SWT.Selection, new Listener()
      {
         @Override
         public void handleEvent( final Event pEvent )
         {
            setPortType( EPortTypes.valueOf( mPortTypeSelector.getText() ) );
         }
      } );

      // Restores the saved collapsed flag without packing the view here, because addPort in the
      // view packs once the item is placed.
      collapseOptions( mView.getConfigNode().node( "ports" ).node( getId() )
         .node( "porttype" ).property( "collapsed" ).equals( "1" ), false );

      // One MouseDown listener serves the three labels and chooses its action by the widget that
      // sent the event.
      Listener tListener = new Listener()
      {
         @Override
         public void handleEvent( Event pEvent )
         {
            Widget tComp = pEvent.widget;

            if( tComp == mLblClose )
            {
               mView.removePort( FPortItem.this );
            }
            else if( tComp == mLblStartStop )
            {
               // The icon acts as a toggle: it closes the port when connected and opens it
               // otherwise.
               if( isOpened() )
               {
                  closePort();
               }
               else
               {
                  openPort();
               }
            }
            else if( tComp == mLblPortname )
            {
               // Passing the current visibility toggles the group. A visible group is collapsed,
               // isVisible then reads false, and "1" is stored as the collapsed flag.
               collapseOptions( mGroupSettings.isVisible(), true );

               mView.getConfigNode().node( "ports" ).node( getId() ).node( "porttype" )
                  .putProperty( "collapsed", mGroupSettings.isVisible() ? "0" : "1" );
            }
         }
      };

      // Closes the port whenever this widget is disposed, whether the item was removed or its
      // parent went away.
      addDisposeListener( new DisposeListener()
      {
         @Override
         public void widgetDisposed( DisposeEvent pE )
         {
            closePort();
         }
      } );

      mLblStartStop.addListener( SWT.MouseDown, tListener );
      mLblClose.addListener( SWT.MouseDown, tListener );
      mLblPortname.addListener( SWT.MouseDown, tListener );
   }

   /**
    * Swaps in a new port and settings pane for the given type, inside the existing settings group.
    * Links attached to the old up link are moved to the new one, so any connection to the rest of
    * the program survives a type change.
    */
   void setPortType( EPortTypes pType )
   {
      List<FLink> tLinks = null;

      // The links are copied into a new list before detachAll so they are still at hand to attach
      // to the new port afterwards.
      if( ( getUpLink() != null ) && ( getUpLink().getAttachedLinks().size() > 0 ) )
      {
         tLinks = new ArrayList<FLink>( getUpLink().getAttachedLinks() );
         getUpLink().detachAll();
      }

      // Clears the old pane's widgets first, because the new pane builds into the same
      // mGroupSettings.
      if( mSettingsPane != null )
      {
         mSettingsPane.deleteContent();
      }

      switch( pType )
      {
         case SERIAL :
         {
            // Only the serial port registers this item for state changes, with an interval value
            // of 100, which feeds the sig* callbacks below.
            mPort = new FSerialPort();
            mPort.addStateChangeListener( this );
            mPort.setStateChangeInterval( 100L );
            // Each case hands its settings object the ports/<id>/porttype node, so every type
            // reads and writes its settings in the same place.
            mPort.setSettings( new FSerialPortSettings( mView.getConfigNode().node( "ports" )
               .node( getId() ).node( "porttype" ) ) );
            mSettingsPane = new FSerialPortSettingsPane( mGroupSettings, this, (FSerialPort) mPort );
            break;
         }
         case TCP_CLIENT :
         {
            mPort = new FTcpClientPort();
            mPort.setSettings( new FNetPortSettings( mView.getConfigNode().node( "ports" ).node(
               getId() ).node( "porttype" ) ) );
            mSettingsPane = new FNetPortSettingsPane( mGroupSettings, this, (FTcpClientPort) mPort );
            break;
         }
         case TCP_SERVER :
         {
            mPort = new FTcpServerPort();
            mPort.setSettings( new FNetPortSettings( mView.getConfigNode().node( "ports" ).node(
               getId() ).node( "porttype" ) ) );
            mSettingsPane = new FNetPortSettingsPane( mGroupSettings, this, (FTcpServerPort) mPort );
            break;
         }
         case UDP_CLIENT :
         {
            mPort = new FUdpClientPort();
            mPort.setSettings( new FNetPortSettings( mView.getConfigNode().node( "ports" ).node(
               getId() ).node( "porttype" ) ) );
            mSettingsPane = new FNetPortSettingsPane( mGroupSettings, this, (FUdpClientPort) mPort );
            break;
         }
         case UDP_SERVER :
         {
            mPort = new FUdpServerPort();
            mPort.setSettings( new FNetPortSettings( mView.getConfigNode().node( "ports" ).node(
               getId() ).node( "porttype" ) ) );
            mSettingsPane = new FNetPortSettingsPane( mGroupSettings, this, (FUdpServerPort) mPort );
            break;
         }
         case MQTT_CLIENT :
         {
            mPort = new FMqttClientPort();
            mPort.setSettings( new FMqttPortSettings( mView.getConfigNode().node( "ports" ).node(
               getId() ).node( "porttype" ) ) );
            mSettingsPane = new FMqttPortSettingsPane( mGroupSettings, this, (FMqttClientPort) mPort );
            break;
         }
         case SSH_CLIENT :
         {
            mPort = new FSSHPortClient();
            mPort.setSettings( new FSSHPortSettings( mView.getConfigNode().node( "ports" ).node(
               getId() ).node( "porttype" ) ) );
            mSettingsPane = new FSSHPortSettingsPane( mGroupSettings, this, (FSSHPortClient) mPort );
            break;
         }
         case SSH_PORT_FORWARD :
         {
            mPort = new FSSHPortForwardClient();
            mPort.setSettings( new FSSHPortForwardSettings( mView.getConfigNode().node( "ports" ).node(
               getId() ).node( "porttype" ) ) );
            mSettingsPane = new FSSHPortForwardSettingsPane( mGroupSettings, this, (FSSHPortForwardClient) mPort );
            break;
         }
         case API_D2SPHERE :
         {
            mPort = new FD2SphereClientPort();
            mPort.setSettings( new FD2SpherePortSettings( mView.getConfigNode().node( "ports" ).node(
               getId() ).node( "porttype" ) ) );
            mSettingsPane = new FD2SpherePortSettingsPane( mGroupSettings, this, (FD2SphereClientPort) mPort );
            break;
         }
         // This return comes before the listener is registered, the type is saved and the copied
         // links are reattached.
         default :
         {
            return;
         }
      }

      // Registers this item for the data-count and connect/disconnect callbacks below.
      mPort.addListener( this );
      // Saves the type so the constructor picks it again on the next rebuild.
      mView.getConfigNode().node( "ports" ).node( mId ).putProperty( "porttype", pType );
      mView.pack();

      if( tLinks != null )
      {
         for( FLink tLink : tLinks )
         {
            getUpLink().attach( tLink );
         }
      }
   }

   /**
    * Reopens the port when the saved connected flag is "1", so ports that were open when the
    * config was saved open again on restore.
    */
   private void checkConnection()
   {
      if( mView.getConfigNode().node( "ports" ).node( getId() ).node( "porttype" )
         .property( "connected" ).equals( "1" ) )
      {
         openPort();
      }
   }

   /**
    * Setting exclude removes the group from the grid, so no empty space is left for it. The arrow
    * image shows the state: right when collapsed, down when expanded.
    */
   public void collapseOptions( boolean pCollapse, boolean pUpdateView )
   {
      mLblPortname.setImage( mImageRegistry.getImage( pCollapse ? "showOptions" : "hideOptions" ) );

      ( (GridData) mGroupSettings.getLayoutData() ).exclude = pCollapse;
      mGroupSettings.setVisible( !pCollapse );

      if( pUpdateView )
      {
         mView.pack();
      }
   }

   /**
    * Returns the port's own result. Any exception is shown in an error dialog titled "Port" with
    * its message, and false is returned. closePort follows the same pattern.
    */
   public boolean openPort()
   {
      try
      {
         return mPort.openPort();
      }
      catch( Exception e )
      {
         MessageDialog.openError( getShell(), "Port", e.getMessage() );

         return false;
      }
   }

   public boolean closePort()
   {
      try
      {
         return mPort.closePort();
      }
      catch( Exception e )
      {
         MessageDialog.openError( getShell(), "Port", e.getMessage() );

         return false;
      }
   }

   /**
    * Reports false when no port exists, and otherwise reports the port's connection state.
    */
   public boolean isOpened()
   {
      return ( mPort != null ? mPort.portIsConnected() : false );
   }

   /**
    * Always returns null, so the view's getDownlinks list holds one null for each item.
    */
   public FLink getDownLink()
   {
      return null;
   }

   public FLink getUpLink()
   {
      return ( mPort != null ? mPort.getUpLink() : null );
   }

   public synchronized final String getId()
   {
      return mId;
   }

   public void setId( String pId )
   {
      mId = pId;
   }

   public void setCaption( final String pCaption )
   {
      mLblPortname.setText( pCaption );
   }

   /**
    * The received count is shown as plain decimal text; for example, 1536 becomes "1536". The
    * parent is laid out again so that a wider number gets room. The isDisposed check covers an
    * item that is closed before the queued runnable runs.
    */
   @Override
   public void dataReceived( final long pCount )
   {
      FSwtApp.SwtApp.getDisplay().asyncExec( new Runnable()
      {
         @Override
         public void run()
         {
            if( !isDisposed() )
            {
               mLblDnSpeed.setText( Long.toString( pCount ) );
               mLblDnSpeed.getParent().layout( true );
            }
         }
      } );
   }

   /**
    * Mirror of dataReceived for the sent counter.
    */
   @Override
   public void dataSent( final long pCount )
   {
      FSwtApp.SwtApp.getDisplay().asyncExec( new Runnable()
      {
         @Override
         public void run()
         {
            if( !isDisposed() )
            {
               mLblUpSpeed.setText( Long.toString( pCount ) );
               mLblUpSpeed.getParent().layout( true );
            }
         }
      } );
   }

   /**
    * Speed updates are ignored; only the counts from dataSent and dataReceived reach the labels.
    */
   @Override
   public void dataSentSpeed( final double pSpeed )
   {
   }

   @Override
   public void dataReceivedSpeed( final double pSpeed )
   {
   }

   /**
    * Writes a status line to the up link; for a port named X this is "Connected at X" followed by
    * CR LF, and an IOException is only printed. On the UI thread, it then shows the pause icon,
    * disables the type selector so the type cannot change while connected, and tells the pane. It
    * stores the connected flag as "1" for the next restore and collapses the settings.
    */
   @Override
   public void portConnected( FAbstractPort pPort )
   {
      try
      {
         getUpLink().send( ( "Connected at " + pPort.getPortName() + "\r\n" ).getBytes() );
      }
      catch( IOException tEx )
      {
         tEx.printStackTrace();
      }

      FSwtApp.SwtApp.getDisplay().asyncExec( new Runnable()
      {
         @Override
         public void run()
         {
            if( !isDisposed() )
            {
               mLblStartStop.setImage( FImageRegistry.getInstance().getImage( "pausePort" ) );
               mPortTypeSelector.setEnabled( false );
               mSettingsPane.portConnected( true );
            }
         }
      } );

      mView.getConfigNode().node( "ports" ).node( getId() ).node( "porttype" )
         .putProperty( "connected", "1" );
      collapseOptions( true, true );
   }

   /**
    * Reverses portConnected: sends a "Disconnected from" line, restores the start icon and the
    * selector, and stores "0". It leaves the collapsed state as it is.
    */
   @Override
   public void portDisconnected( FAbstractPort pPort )
   {
      try
      {
         getUpLink().send(
            ( "Disconnected from " + pPort.getPortName() + "\r\n" ).getBytes() );
      }
      catch( IOException tEx )
      {
         tEx.printStackTrace();
      }

      FSwtApp.SwtApp.getDisplay().asyncExec( new Runnable()
      {
         @Override
         public void run()
         {
            if( !isDisposed() )
            {
               mLblStartStop.setImage( FImageRegistry.getInstance().getImage( "startPort" ) );
               mPortTypeSelector.setEnabled( true );
               mSettingsPane.portConnected( false );
            }
         }
      } );

      mView.getConfigNode().node( "ports" ).node( getId() ).node( "porttype" )
         .putProperty( "connected", "0" );
   }

   /**
    * The exception callback and all serial signal callbacks below are accepted but do nothing.
    */
   @Override
   public void portException( FAbstractPort pPort, Throwable pCause )
   {
   }

   @Override
   public void sigRx( boolean pActive )
   {
   }

   @Override
   public void sigTx( boolean pActive )
   {
   }

   @Override
   public void sigBreak()
   {
   }

   @Override
   public void sigCD()
   {
   }

   @Override
   public void sigCTS()
   {
   }

   @Override
   public void sigDSR()
   {
   }

   @Override
   public void sigFrameErr()
   {
   }

   @Override
   public void sigOverrun()
   {
   }

   @Override
   public void sigParityErr()
   {
   }

   @Override
   public void sigRing()
   {
   }

   @Override
   public void sigRxOverflow()
   {
   }

}
