/*
 * Logs the user in against a Keycloak server and keeps the access token, user name, expiry and
 * workbench grants for the rest of the app. setToolItem attaches a toolbar item that starts a
 * login when clicked and shows the outcome through its image and tooltip. login opens the nested
 * password dialog. checkCredentials fetches a token with the AuthzClient, using connection values
 * from the auth settings. checkToken decodes the token payload into the grant list that checkGrant
 * searches, and checkGrant starts a login itself when no grants are loaded yet.
 */
package de.jallefen.project.workbench.app;

import com.fasterxml.jackson.databind.ObjectMapper;
import de.jallefen.app.FApp;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.keycloak.authorization.client.AuthzClient;
import org.keycloak.authorization.client.Configuration;
import org.keycloak.authorization.client.util.HttpResponseException;
import org.keycloak.representations.AccessTokenResponse;

public class FAuth
{

   //------------------------------------------------------------------
   //       MEMBER
   //------------------------------------------------------------------
   private Shell                           mShell;

   /**
    * The raw token last passed to checkToken. It is stored even when decoding the payload failed.
    */
   private String                          mToken;
   private String                          mUserName;
   /**
    * Expiry from the token's exp claim, in seconds since the epoch.
    */
   private long                            mTokenExpire = 0;
   /**
    * Set only by checkCredentials: true after a token was obtained, false after a failed attempt.
    */
   private boolean                         mAuthenticated = false;
   /**
    * Grant names from the token's workbench claim. The list is null until a token has been
    * decoded, and checkGrant treats null as not logged in.
    */
   private ArrayList<String>               mGrants;
   
   private ToolItem                        mAuthItem;
   private Image                           mImage;
   private Image                           mImage_denied;
   private Image                           mImage_access;
   
   //------------------------------------------------------------------
   //       SETUP/CLEANUP
   //------------------------------------------------------------------

   Calendar mCalendar = new GregorianCalendar( TimeZone.getTimeZone( "Europe/Berlin" ) );

   public FAuth ( Shell pShell )
   {
      mShell = pShell;
   }

   /**
    * Needs a shell whose display is alive. Loads the three status icons from paths relative to the
    * working directory, then shows the default icon with the label Login.
    */
   public void setToolItem(ToolItem pAuthItem)
   {
      mAuthItem = pAuthItem;
      mImage = new Image(mShell.getDisplay(), "data/images/icons/plugins/auth.png");
      mImage_denied = new Image(mShell.getDisplay(), "data/images/icons/plugins/auth_denied.png");
      mImage_access = new Image(mShell.getDisplay(), "data/images/icons/plugins/auth_access.png");
      mAuthItem.setImage(mImage);
      mAuthItem.setText("Login");
      mAuthItem.setToolTipText("NOT AUTHORIZED!");
      mAuthItem.addListener( SWT.Selection, new Listener()
      {
         
         /**
         .  * {@inheritDoc}
         .  */
         @Override
         public void handleEvent( Event event )
         {
            ToolItem item = (ToolItem) event.widget;
            String string = item.getText();
            // Reacts only while the item's label is Login. The label is not changed here, so every
            // click opens the dialog again.
            if ( string.equals( "Login" ) )
            {
               login();     
            }
         }
      } );
   }
   
   /**
    * Returns true only when pGrant exactly matches one of the loaded grants, case-sensitive. With
    * no grants loaded it first runs the blocking login dialog; a cancelled or failed first login
    * leaves mGrants null and returns false. A token without the workbench claim yields an empty
    * list, so later checks return false without prompting again.
    */
   public boolean checkGrant(String pGrant)
   {
      // IF NO GRANT PASSED -> ERROR
      if (pGrant == null)
         return false;
      // IF NOT AUTHENTICATED - > LOGIN 
      if (mGrants == null )
      {
         login();
         if (mGrants == null )
            return false;
      }
      for (String tStr : mGrants)
         if (tStr.equals(pGrant))
            return true;
      return false;
   }

   public boolean checkLogin( )
   {
      // Reflects only the latest checkCredentials result; mTokenExpire plays no part.
      return mAuthenticated;
   }

   //------------------------------------------------------------------  
   //       METHODS
   //------------------------------------------------------------------

   public void login()
   {
      // Pre-fills the user field with the name from the last decoded token. open blocks until the
      // dialog closes. Credentials are checked only on OK, so Cancel leaves all state as it was.
      FPasswordDialog tLogin = new FPasswordDialog( mShell );
      if (mUserName != null)
         tLogin.setUser( mUserName );
      if ( tLogin.open() == Window.OK )
      {
         checkCredentials( tLogin.getUser(), tLogin.getPassword() );
      }
   }

   /**
    * Splits the dot-separated token and Base64URL-decodes the header and payload parts. The
    * payload JSON supplies the workbench grants (an empty list if absent), preferred_username and
    * exp. Exceptions while parsing the payload are caught, so fields assigned before the failure
    * keep their new values. A token with fewer than two parts throws before the try block.
    */
   public void checkToken( String pToken )
   {
      String[] tChunks = pToken.split( "\\." );
      Base64.Decoder decoder = Base64.getUrlDecoder();
      String tHeader = new String( decoder.decode( tChunks[0] ) );
      String tPayload = new String( decoder.decode( tChunks[1] ) );
      try
      {
         ObjectMapper mapper = new ObjectMapper();
         Map<Object, Object> tPayloadMap = mapper.readValue( tPayload, Map.class );
         // Jackson maps an untyped JSON array to an ArrayList, which is what this cast expects.
         mGrants = (ArrayList<String>) tPayloadMap.getOrDefault( "workbench", new ArrayList<String>() );
         mUserName = tPayloadMap.get("preferred_username").toString();
         mTokenExpire = Long.parseLong(tPayloadMap.get("exp").toString());
      } catch ( Exception tE )
      {
      }
      mToken = pToken;
      mToken = pToken;
   }

   /**
    * Builds the client configuration from the auth settings url, realm, client and secret, each
    * falling back to a built-in default when empty. It then requests a token with the user's name
    * and password. On success the token is decoded, the item shows the access icon and a tooltip
    * with user, expiry and grants, and the flag turns true. On failure a message box appears, the
    * denied icon is shown and the flag turns false, but grants decoded earlier are kept.
    */
   public void checkCredentials( String pUser, String pPass )
   {
      Map<String, Object> clientSecret = new HashMap<>();
      clientSecret.put( "secret", setting( "secret", "YOUR_CLIENT_SECRET" ) );
      Configuration authConfig = new Configuration( setting( "url", "https://auth.example/auth" ), setting( "realm", "YOUR_REALM" ), setting( "client", "YOUR_CLIENT_ID" ), clientSecret, null );

      try
      {
         AuthzClient authClient = AuthzClient.create( authConfig );
         AccessTokenResponse tokenResponse = authClient.obtainAccessToken( pUser, pPass );
         this.checkToken( tokenResponse.getToken() );
         if (mAuthItem != null)
         {
            mAuthItem.setImage(mImage_access);
            DateFormat tFormatter = new SimpleDateFormat("HH:mm:ss dd MMM yyyy z");
            tFormatter.setTimeZone( TimeZone.getTimeZone("Europe/Berlin") );
            // exp is in seconds; multiplying by 1000 gives the milliseconds Date expects.
            mAuthItem.setToolTipText( "AUTHORIZED as : " + mUserName + "\nEXPIRE : " + tFormatter.format( new Date(mTokenExpire * 1000) ) + "\nGRANTS : " + mGrants.toString() );
         }
         mAuthenticated = true;
      } catch ( HttpResponseException tEK )
      {
         String tErrorMsg = tEK.toString();
         // Expects the exception text to contain the key error_description followed by three
         // characters of quote, colon and quote, so the value starts 20 characters after the key.
         // It ends one character before the last closing brace, which drops the closing quote.
         tErrorMsg = tErrorMsg.substring( tErrorMsg.indexOf( "error_description" )+20, tErrorMsg.lastIndexOf( "}" )-1 ) +"!";
         MessageBox box = new MessageBox( mShell, SWT.OK );
         box.setText( "ERROR" );
         box.setMessage( tErrorMsg );
         box.open();
         tEK.printStackTrace();
         if (mAuthItem != null)
            mAuthItem.setImage(mImage_denied);
         mAuthenticated = false;
      } catch ( Exception tE )
      {
         MessageBox box = new MessageBox( mShell, SWT.OK );
         box.setText( "ERROR" );
         box.setMessage( "invalid credentials! please try again!" );
         box.open();
         tE.printStackTrace();
         if (mAuthItem != null)
            mAuthItem.setImage(mImage_denied);
         mAuthenticated = false;
      }

   }

   /**
    * @param pName name of a property of the settings node <code>auth</code>
    * @param pDefault value if the setting is empty
    * @return the setting or the default
    */
   private static String setting( String pName, String pDefault )
   {
      // The empty check needs a non-null value from the settings lookup under the auth node.
      String tValue = FApp.AppDb.getSettings().property( "auth", pName );
      return tValue.isEmpty() ? pDefault : tValue;
   }
   
   public static void main( String[] args )
   {
      // Standalone entry: creates a display and a 1000x1000 shell, then shows only the login
      // dialog.
      Display tDisplay = new Display();
      Shell tShell = new Shell( tDisplay );
      tShell.setSize( 1000, 1000 );
      FAuth tAuth = new FAuth( tShell );
      tAuth.login();
   }

   /**
    * Modal JFace dialog with a user field and a masked password field. Modify listeners copy the
    * text into plain fields, and okPressed copies it again, so the getters still work after the
    * widgets are disposed. Being an inner class, it is created through an FAuth instance.
    */
   public class FPasswordDialog extends Dialog
   {

      private Text   txtUser;
      private Text   txtPassword;
      private String user            = "";
      private String password        = "";
      private String titel           = "Please Enter your Credentials!";

      /**
       * @param parentShell Parent Shell
       */
      public FPasswordDialog( Shell parentShell )
      {
         super( parentShell );

      }

      @Override
      protected void configureShell( Shell newShell )
      {
         super.configureShell( newShell );
         newShell.setText( titel );

      }

      @Override
      protected Control createDialogArea( Composite parent )
      {
         // Two-column grid with labels on the left and text fields stretching on the right. The
         // fields start with whatever setUser and setPassword stored before open.
         Composite container = (Composite) super.createDialogArea( parent );
         GridLayout layout = new GridLayout( 2, false );
         layout.marginRight = 5;
         layout.marginLeft = 10;
         container.setLayout( layout );
         Label lblUser = new Label( container, SWT.NONE );
         lblUser.setText( "User:" );
         txtUser = new Text( container, SWT.BORDER );
         txtUser.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false, 1, 1 ) );
         txtUser.setText( user );
         txtUser.addModifyListener( e -> {
            Text textWidget = (Text) e.getSource();
            String userText = textWidget.getText();
            user = userText;
         } );

         Label lblPassword = new Label( container, SWT.NONE );
         GridData gridDataPasswordLabel = new GridData( SWT.LEFT, SWT.CENTER, false, false );
         gridDataPasswordLabel.horizontalIndent = 1;
         lblPassword.setLayoutData( gridDataPasswordLabel );
         lblPassword.setText( "Password:" );
         txtPassword = new Text( container, SWT.BORDER | SWT.PASSWORD );
         txtPassword.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );
         txtPassword.setText( password );
         txtPassword.addModifyListener( e -> {
            Text textWidget = (Text) e.getSource();
            String passwordText = textWidget.getText();
            password = passwordText;
         } );

         return container;
      }

      @Override
      protected void createButtonsForButtonBar( Composite parent )
      {
         createButton( parent, IDialogConstants.OK_ID, "Login", true );
         createButton( parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false );
      }

      @Override
      protected Point getInitialSize()
      {
         // A fixed 450x200 size replaces the computed preferred size.
         return new Point( 450, 200 );
      }

      @Override
      protected void okPressed()
      {
         // Reads the fields before super.okPressed closes the dialog and disposes its widgets.
         user = txtUser.getText();
         password = txtPassword.getText();
         super.okPressed();
      }

      public String getUser()
      {
         return user;
      }

      public void setUser( String user )
      {
         this.user = user;
      }

      public String getPassword()
      {
         return password;
      }

      public void setPassword( String password )
      {
         this.password = password;
      }

   }

}
