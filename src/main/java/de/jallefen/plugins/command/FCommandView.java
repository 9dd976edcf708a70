/*
 * Builds a fixed-size window with a login row above a tab folder whose two starting tabs each hold
 * a single test button. Pressing Enter in the password field runs login, which hashes the login
 * and password text with SHA-512 and compares the Base64 result against the stored digests. On a
 * match the fields are locked and initSectab adds a tab of buttons for starting and stopping
 * uploads per slot, plus one that sends a fixed byte command. Every button shares one listener
 * that passes the widget's text to action, so a button label and its string in action must match
 * exactly. The commands themselves go out through the FCommandControl taken from getControl at the
 * end of the constructor.
 */
package de.jallefen.plugins.command;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FControl;
import de.jallefen.view.widgets.FView;

import java.security.MessageDigest;

import javax.xml.bind.DatatypeConverter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/*
 * PFAL login
 */
public class FCommandView extends FView {

    /**
     * Set as the constructor's last step; action dereferences it, so clicks are only handled
     * correctly once construction has finished.
     */
    private FCommandControl mControl;

    /**
     * The one handler attached to every button, which turns a click into an action call keyed by
     * the widget's text.
     */
    private Listener mListener;

    private CTabFolder mTabFolder;
    private CTabItem mPFALTab, mBinTab, mSecTab;

    private Text mTextLoginLogin;
    private Text mTextLoginPassword;

    private boolean tShowHash = false;        // disable hash output
    /**
     * Starts false and only login sets it true, never back; initSectab builds the extra tab only
     * while it is true.
     */
    boolean mLoginOK = false;
    /**
     * Base64 of the most recent digest computed by login, kept even when no stored entry matched.
     */
    String mLoginHash = null;
    // SHA-512 hashes (Base64) of the accepted login keys
    String [] sLoginData = new String []
    { "t2FR5R8Zdyl+mmoYn9XgQHN1rf+Irf2cFuX7b90iJe/AVZul+sMnGfHJAZVCrfk7aqI3eDIO4MCzMhj0tJ2eCQ==",
      "AYAhA60bP0uAmiKKPutqyd+pDpGdSTMtg+iljDznUT8SE0YTO+JGvzreTD+GeU5KTG8jqRIB/FLEbP17tGL7yg==",
      "7CEOJcGOsQtlMKOiiIL0XeH/P7RbVR24JkQOhw8Xruckp97yaP5fR1FzyEF3XmayLzOS1FKT06fMO50JXxRSTQ==",
      "27z1Npq98IKFrszQPa+pQ5NRUECnJIsQQ3SPGo5gG2fBsc3OYzWYW29VFLzuW2fzgVfUb9ES0M8fZd65kI1Efw==",
      "+w27RCfaSD2y1nQ5hefrEX4AEHagrtC/QsSixj5A6FL+pLGZmqNvJwJ2E0V2Mmq2BzAWtTf/BsCSFlWPo0cZ0A==",
      "A86iCPlSCtfL+1Zg0ABrenRvxbH6HoZHATyzQsBoCd5taAoa8IYtlcottff4+SUelLydfBLDO6OOGRLdsJmb4Q==",
      "5Rgoe6VsDXQwsOOK/HpyL4C4awYCSPRiGiBLncBQ+EpHHf6sZqJPmt+ffnkjzsKj+Qtn/skWLXqtptdPpHfWkg=="
    };


    /**
     * When pSaved is null (a new view, not one restored from saved state), the plugin name and a
     * create key are written into the config node.
     */
    public FCommandView( FControl pControl, FNode pSaved ) {
        super(pControl, pSaved, SWT.CLOSE | SWT.MIN | SWT.MAX | SWT.RESIZE | SWT.TITLE);
        setText("PFAL command View");
        if ( pSaved == null ) {
            getConfigNode().putProperty("plugin",pControl.getPlugin().getName());
            getConfigNode().putProperty("create","command_show");
        }
        // The size must be set before intiGUI, because intiGUI sizes the toolbar and tab folder
        // from getSize.
        setSize(600, 800);
        setMinimumSize(600, 800);
        intiGUI();

// Set Focus on View
        ((FSwtApp)FApp.App).getShell().forceFocus();
        ((FSwtApp)FApp.App).getShell().forceActive();

// Load Template
        FNode tTree = new FNode();
        // The tree loaded here is a local and is not kept once the constructor returns.
        String tDataDir = FApp.App.getPath("data");
        tTree.load(tDataDir+"device_configuration/commands.xml",false);
        // getControl returns the generic control; the cast needs the plugin to supply an
        // FCommandControl, or a ClassCastException is thrown here.
        mControl = (FCommandControl)getControl();
    }


    /**
     * Builds the shared listener, the login toolbar and the tab folder, in that order, because the
     * toolbar and tabs register that listener on their buttons.
     */
    protected void intiGUI() {
        mListener = new Listener() {
            public void handleEvent(Event event) {
                // Events with no source widget are dropped before any type check.
                if ( event.widget == null )
                    return;
                if ( event.widget instanceof org.eclipse.swt.widgets.ToolItem )
                    action(((org.eclipse.swt.widgets.ToolItem)event.widget).getText());

                else if ( event.widget instanceof org.eclipse.swt.widgets.Button )
                    action(((org.eclipse.swt.widgets.Button)event.widget).getText());

                else if ( event.widget instanceof org.eclipse.swt.widgets.Combo )
                    action(((org.eclipse.swt.widgets.Combo)event.widget).getText());
                else if ( event.widget instanceof org.eclipse.swt.widgets.Spinner ) {
                    // Only spinners whose tooltip is position are looked at here, and their
                    // selection value is read but not used.
                    String tToolTipText = (((org.eclipse.swt.widgets.Spinner)event.widget).getToolTipText());
                    if ( tToolTipText.equalsIgnoreCase("position") )                        // Ignore Position Spinner
                        ((org.eclipse.swt.widgets.Spinner)event.widget).getSelection();
                }
            }
        };

// ToolBar
        final Canvas tToolBar = new Canvas( getShell(), SWT.BORDER );
        // With the 600 by 800 size set just before, the toolbar is 590 wide and 80 high at the top
        // left; pack later fits it to its contents.
        tToolBar.setBounds( 1, 1, getSize().x - 10, 80 );
        GridLayout tGridLayout = new GridLayout();
        tGridLayout.numColumns = 2;
        tToolBar.setLayout(tGridLayout);
        tToolBar.setVisible(true);

// Login frame
        Group tGroup = new Group(tToolBar, SWT.NONE);
        tGroup.setText("Login");
        tGridLayout = new GridLayout();
        // Six columns, but only two labels and two text fields are added, so they share one row.
        tGridLayout.numColumns = 6;
        tGroup.setLayout(tGridLayout);

        Label tLabelLogin = new Label(tGroup, SWT.NONE);
        tLabelLogin.setText("Login");
        mTextLoginLogin = new Text(tGroup, SWT.BORDER | SWT.SINGLE);
        mTextLoginLogin.setText("");
        GridData tGridData = new GridData();
        tGridData.widthHint = 100;
        tGridData.heightHint = 20;
        mTextLoginLogin.setLayoutData(tGridData);

        Label tLabelPass = new Label(tGroup, SWT.NONE);
        tLabelPass.setText("Password");
        // SWT.PASSWORD hides the typed characters.
        mTextLoginPassword = new Text(tGroup, SWT.BORDER | SWT.PASSWORD);
        mTextLoginPassword.setText("");
        GridData tGridData2 = new GridData();
        tGridData2.widthHint = 100;
        tGridData2.heightHint = 20;
        mTextLoginPassword.setLayoutData(tGridData2);
        mTextLoginPassword.addListener(SWT.DefaultSelection, mListener);
        mTextLoginPassword.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                // Key code 13 is carriage return, so Enter checks the credentials and then tries
                // to add the extra tab; initSectab does nothing unless login succeeded.
                if ( e.keyCode == 13 ) {
                    login();
                    initSectab();
                }
            }
        });
        tToolBar.pack();

        mTabFolder = new CTabFolder( getShell(), SWT.BORDER );
        // Starts just below the 80-pixel toolbar; with the 600 by 800 size this gives 590 by 716.
        mTabFolder.setBounds( 1, 82, getSize().x - 10, getSize().y - 84 );
        mTabFolder.setVisible(true);
        mTabFolder.setSelection(0);
        mTabFolder.setSimple(false);
        mTabFolder.setUnselectedImageVisible(false);
        mTabFolder.setUnselectedCloseVisible(false);

        initTabs();
        pack();
    }

    /**
     * Public and callable more than once; each call after a successful login adds another tab of
     * the same buttons, since nothing checks whether mSecTab already exists.
     */
    public void initSectab() {
        if ( mLoginOK == true ) {
            mSecTab = new CTabItem( mTabFolder,SWT.CLOSE);
            mSecTab.setText("Security");
            Composite tSeccomposite = new Composite(mTabFolder, SWT.NONE); // SWT.CENTER is SWT.EMBEDDED on a Composite (an empty native socket on GTK)
            GridLayout tGridLayout = new GridLayout();
            tGridLayout.numColumns = 2;
            // Two columns so each start-upload button sits next to the stop button for the same
            // slot, after a first row with the decrypt and dummy buttons.
            tSeccomposite.setLayout(tGridLayout);
            mSecTab.setControl(tSeccomposite);

            Button tButton = new Button( tSeccomposite,SWT.PUSH );
            tButton.setText( "Acme Decrypt" );
            tButton.addListener( SWT.Selection, mListener );

            Button tButtonDummy = new Button( tSeccomposite,SWT.PUSH );
            tButtonDummy.setText( "Acme TEST DUMMY" );
            tButtonDummy.addListener( SWT.Selection, mListener );

            Button tButton0 = new Button( tSeccomposite,SWT.PUSH );
            tButton0.setText( "Acme Upload 0 1MB (512k)" );
            tButton0.addListener( SWT.Selection, mListener );
            Button tButton0stop = new Button( tSeccomposite,SWT.PUSH );
            tButton0stop.setText( "Stop Upload Slot 0" );
            tButton0stop.addListener( SWT.Selection, mListener );

            Button tButton1 = new Button( tSeccomposite,SWT.PUSH );
            tButton1.setText( "Acme Upload 1 64k" );
            tButton1.addListener( SWT.Selection, mListener );
            Button tButton1stop = new Button( tSeccomposite,SWT.PUSH );
            tButton1stop.setText( "Stop Upload Slot 1" );
            tButton1stop.addListener( SWT.Selection, mListener );

            Button tButton2 = new Button( tSeccomposite,SWT.PUSH );
            tButton2.setText( "Acme Upload 2 8k (64k)" );
            tButton2.addListener( SWT.Selection, mListener );
            Button tButton2stop = new Button( tSeccomposite,SWT.PUSH );
            tButton2stop.setText( "Stop Upload Slot 2" );
            tButton2stop.addListener( SWT.Selection, mListener );

            Button tButton3 = new Button( tSeccomposite,SWT.PUSH );
            tButton3.setText( "Acme Upload 5 24Byte" );
            tButton3.addListener( SWT.Selection, mListener );
            Button tButton3stop = new Button( tSeccomposite,SWT.PUSH );
            tButton3stop.setText( "Stop Upload Slot 5" );
            tButton3stop.addListener( SWT.Selection, mListener );

            Button tButton4 = new Button( tSeccomposite,SWT.PUSH );
            tButton4.setText( "Acme Upload 30 170k" );
            tButton4.addListener( SWT.Selection, mListener );
            Button tButton4stop = new Button( tSeccomposite,SWT.PUSH );
            tButton4stop.setText( "Stop Upload Slot 30" );
            tButton4stop.addListener( SWT.Selection, mListener );

            Button tButton5 = new Button( tSeccomposite,SWT.PUSH );
            tButton5.setText( "Acme Upload 31 4k" );
            tButton5.addListener( SWT.Selection, mListener );
            Button tButton5stop = new Button( tSeccomposite,SWT.PUSH );
            tButton5stop.setText( "Stop Upload Slot 31" );
            tButton5stop.addListener( SWT.Selection, mListener );

            // Switches to the new tab so it is seen right after login.
            mTabFolder.setSelection(mSecTab);
        }
        // Runs even when login failed, so the window is re-packed either way.
        pack();
    }

    /**
     * Adds the two tabs that exist before login, each with one button wired to the shared
     * listener.
     */
    public void initTabs() {
        mPFALTab = new CTabItem( mTabFolder,SWT.CLOSE);
        mPFALTab.setText("PFAL");
        Composite tPFALcomposite = new Composite(mTabFolder, SWT.NONE); // SWT.CENTER is SWT.EMBEDDED on a Composite (an empty native socket on GTK)
        GridLayout tGridLayout = new GridLayout();
        tGridLayout.numColumns = 3;
        tPFALcomposite.setLayout(tGridLayout);
        mPFALTab.setControl(tPFALcomposite);

        Button tButton = new Button( tPFALcomposite,SWT.PUSH );
        tButton.setText( "PFAL TEST" );
        tButton.addListener( SWT.Selection, mListener );

        mBinTab = new CTabItem( mTabFolder,SWT.CLOSE);
        mBinTab.setText("Binary");
        Composite tBinarycomposite = new Composite(mTabFolder, SWT.NONE); // SWT.CENTER is SWT.EMBEDDED on a Composite (an empty native socket on GTK)
        tGridLayout = new GridLayout();
        tGridLayout.numColumns = 3;
        tBinarycomposite.setLayout(tGridLayout);
        mBinTab.setControl(tBinarycomposite);

        tButton = new Button( tBinarycomposite,SWT.PUSH );
        tButton.setText( "Binary TEST" );
        tButton.addListener( SWT.Selection, mListener );

// General
        mTabFolder.setSelection(mBinTab);
    }

// Action Binding
    public void action(String pAction) {
        System.out.println( "action : "+pAction );
        if (pAction.equals("PFAL TEST")) {
        }
        else if (pAction.equals("Acme Decrypt")) {
            // The byte array is sent unchanged through the control's binary write method.
            mControl.writeBinCommand( new byte[] {0x12,0x10,0x00,(byte)0xCE,0x10,(byte)0xCE,(byte)0xA2,(byte)0xB4,0x14,0x66,0x36,(byte)0xA7,(byte)0x9B,0x3E,0x73,0x73,(byte)0xFC,0x1B,0x04,0x2E,0x32 } );
        }
        else if (pAction.equals("Acme Upload 0 1MB (512k)")) {
            // Each start or stop branch sends a text command whose final field is the slot number
            // also shown in the label, for example slot 30 gives the Startupload command ending in
            // 30.
            mControl.writeCrcCommand("$PFAL,File.Startupload,0");
        }
        else if (pAction.equals("Acme Upload 1 64k")) {
            mControl.writeCrcCommand("$PFAL,File.Startupload,1");
        }
        else if (pAction.equals("Acme Upload 2 8k (64k)")) {
            mControl.writeCrcCommand("$PFAL,File.Startupload,2");
        }
        else if (pAction.equals("Acme Upload 5 24Byte")) {
            mControl.writeCrcCommand("$PFAL,File.Startupload,5");
        }
        else if (pAction.equals("Acme Upload 30 170k")) {
            mControl.writeCrcCommand("$PFAL,File.Startupload,30");
        }
        else if (pAction.equals("Acme Upload 31 4k")) {
            mControl.writeCrcCommand("$PFAL,File.Startupload,31");
        }
        else if (pAction.equals("Stop Upload Slot 0")) {
            mControl.writeCrcCommand("$PFAL,File.Stopupload,0");
        }
        else if (pAction.equals("Stop Upload Slot 1")) {
            mControl.writeCrcCommand("$PFAL,File.Stopupload,1");
        }
        else if (pAction.equals("Stop Upload Slot 2")) {
            mControl.writeCrcCommand("$PFAL,File.Stopupload,2");
        }
        else if (pAction.equals("Stop Upload Slot 5")) {
            mControl.writeCrcCommand("$PFAL,File.Stopupload,5");
        }
        else if (pAction.equals("Stop Upload Slot 30")) {
            mControl.writeCrcCommand("$PFAL,File.Stopupload,30");
        }
        else if (pAction.equals("Stop Upload Slot 31")) {
            mControl.writeCrcCommand("$PFAL,File.Stopupload,31");
        }
    }

    /**
     * Empty override; this view paints nothing on its own.
     */
    protected void drawOnFront(org.eclipse.swt.graphics.GC pGC) {
    }


    @Override
    protected void createContents() {
    }

    /**
     * Builds the key from both fields, hashes it and sets mLoginOK when the digest matches any
     * stored entry, then disables both fields so no further input is possible.
     */
    public void login() {
// Login ToolBar Text
        String tLogin = mTextLoginLogin.getText().trim();
        String tPass = mTextLoginPassword.getText().trim();
        // Each part is trimmed before joining, so login "ab " and password " cd" give the key
        // abcd.
        String tkey = ( tLogin + tPass ).trim();
        try	{
                MessageDigest tMessageDigest = MessageDigest.getInstance("SHA-512");
                tMessageDigest.reset();
                // The key text is Base64-decoded and the decoded bytes are hashed, not the
                // characters themselves; the digest is then Base64-encoded again so it can be
                // compared as a string with sLoginData.
                byte[] tHash = tMessageDigest.digest(DatatypeConverter.parseBase64Binary(tkey));
                mLoginHash = DatatypeConverter.printBase64Binary(tHash);
                // The loop goes through all entries without stopping at a match, so with tShowHash
                // on every comparison gets printed.
                for ( String tData:sLoginData ) {
                    if ( tData.equals(mLoginHash) ) {
                        mLoginOK = true;
                        if (tShowHash)
                            System.out.println("OK ==> " + tData + " : " + mLoginHash);
                        System.out.println("Login granted !");
                        mTextLoginLogin.setEditable(false);
                        mTextLoginLogin.setEnabled(false);
                        mTextLoginPassword.setEditable(false);
                        mTextLoginPassword.setEnabled(false);
                    }
                    else {
                        if (tShowHash)
                            System.out.println("FALSE ==> " + tData + " : " + mLoginHash);
                    }
                }
        }
        catch( Exception tEx )	{
                    // Any failure, such as the digest algorithm being unavailable, is only
                    // printed; mLoginOK keeps its old value and the fields stay editable.
                    tEx.printStackTrace();
        }
    }
}
