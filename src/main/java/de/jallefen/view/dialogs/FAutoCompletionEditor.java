/*
 * Hosts an interactive BeanShell console inside an SWT composite: a text viewer shows interpreter
 * output, and the text after the offset mCmdStart is the command being typed. verifyKey routes
 * keystrokes, and Enter goes through enter(), which either buffers lines between the startcmd and
 * endcmd markers or sends a single line. Each sent line is escaped to ASCII and written into a
 * pipe that a separate Interpreter thread reads through getIn. The interpreter writes to mOut, and
 * a watcher thread reads the other end of that pipe and prints each chunk back on the display
 * thread. Every print moves mCmdStart to the end of the text, so only text typed after the last
 * output counts as the command.
 */
package de.jallefen.view.dialogs;

import bsh.Interpreter;
import bsh.util.GUIConsoleInterface;
import bsh.util.NameCompletion;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.FPluginManager;
import de.jallefen.plugins.help.FHelpPlugin;
import de.jallefen.project.workbench.util.FRecentWordContentProcessor;
import de.jallefen.project.workbench.util.FWordTrace;
import de.jallefen.util.BlockingPipedInputStream;
import de.jallefen.util.FBSHCommands;
import de.jallefen.util.FLineStyler;
import de.jallefen.util.FUtil;
import de.jallefen.view.widgets.FBorderView;

import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ExtendedModifyEvent;
import org.eclipse.swt.custom.ExtendedModifyListener;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.TextChangeListener;
import org.eclipse.swt.custom.TextChangedEvent;
import org.eclipse.swt.custom.TextChangingEvent;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;

/**
 * As a GUIConsoleInterface, this class supplies the Interpreter's input reader and output streams.
 * verifyKey receives every key typed into the widget.
 */
public class FAutoCompletionEditor extends Composite implements Runnable, VerifyKeyListener, GUIConsoleInterface, ExtendedModifyListener, TextChangeListener, MouseListener
{
    /**
     * These static colors and the font are created when the class loads, so FApp.App must already
     * be an FSwtApp with a display by then, or class initialization fails.
     */
    public static final Color ERROR_COLOR = ((FSwtApp)FApp.App).getDisplay().getSystemColor(SWT.COLOR_RED);
    public static final Color DARKGREEN = ((FSwtApp)FApp.App).getDisplay().getSystemColor(SWT.COLOR_DARK_GREEN);
    /**
     * Built from RGB values instead of taken from the system colors; print(Object) uses it as the
     * default color for interpreter output.
     */
    public static final Color BSHDARKSCREEN = new Color(((FSwtApp)FApp.App).getDisplay(),64,150,64);
    public static final Color HELPCOLOR = new Color(((FSwtApp)FApp.App).getDisplay(),63,60,150);
    public static final Color GRAY = ((FSwtApp)FApp.App).getDisplay().getSystemColor(SWT.COLOR_GRAY);
    public static final Color BLACK = ((FSwtApp)FApp.App).getDisplay().getSystemColor(SWT.COLOR_BLACK);
    private static final int MAX_QUEUE_SIZE = 500; // max size of stored words (max words stored within tracer)
    /**
     * enter() tests with contains, so any command text holding this word, even inside a string
     * literal, switches on multi-line buffering.
     */
    private static final String SCOMMAND_START = "startcmd";
    private static final String SCOMMAND_END = "endcmd";
    /**
     * Shared by every styled print, including echoed interpreter output and completion lists.
     */
    private static final Font mInterpreterFont = new Font(((FSwtApp)FApp.App).getDisplay(),"Courier New",10,SWT.NORMAL);
    /**
     * getHelp resolves this name under the application's data path, in its doc folder.
     */
    private static final String HELP_FILE  = "help.txt";
    /**
     * Backs the content-assist popup; the constructor seeds it with every FBSHCommands name.
     */
    private final FWordTrace mWordTracker;
    /**
     * Each non-empty command that gets sent is added here, newest last; mHistLine counts back from
     * the end.
     */
    private final Vector<String> mHistory;
    /**
     * Holds the lines collected between startcmd and endcmd until acceptBuffer sends them.
     */
    private final Vector<String> mBuffer;
    /**
     * Left-pads the hex digits in acceptLine to four places.
     */
    private final String ZEROS;
    private TextViewer mTextViewer;
    /**
     * When true, the command is read from the widget through getCmd; when false, from mCommands.
     * Enter and the listener callbacks set it, and each accepted command clears it.
     */
    private boolean mIsSender;
    /**
     * Selects HELPCOLOR over BSHDARKSCREEN for the output that print(Object) shows after a help
     * command.
     */
    private boolean mIsHelpSender = false;
    /**
     * Command path: mOutPipe feeds mIn, which the interpreter reads. Output path: the interpreter
     * writes to mOut, and the watcher thread reads mInPipe.
     */
    private OutputStream mOutPipe;
    private InputStream mInPipe;
    private InputStream mIn;
    private PrintStream mOut;
    /**
     * Offset in the widget where the editable command begins; text before it is output and prompt.
     */
    private int mCmdStart;
    /**
     * Command typed before history browsing began; it is shown again when mHistLine returns to 0.
     */
    private String mStartedLine;
    /**
     * 0 means the line being typed; n means the nth most recent history entry.
     */
    private int mHistLine;
    /**
     * Remains null until setNameCompletion is called, and while it is null doCommandCompletion
     * does nothing.
     */
    private NameCompletion mNameCompletion;
    /**
     * The history text currently shown after mCmdStart, and whether history has replaced the typed
     * command yet; both are reset after each sent command.
     */
    private String mAppendedText;
    private boolean mAppended=false;
    private StyledText mText;
    /**
     * True from a line containing startcmd until a line containing endcmd.
     */
    private boolean mMultiLine=false;
    /**
     * Command source that enter and acceptSingleLine use when mIsSender is false.
     */
    private String mCommands;
    private ContentAssistant mAssistant;


    /**
     * The widgets and both threads start before the history fields are set. The word tracker is
     * then seeded with the BeanShell command names so that content assist offers them at once.
     */
    public FAutoCompletionEditor(Composite pParent)
    {
        super(pParent,SWT.NONE);

        // This must come before buildControls, which hands the tracker to the content-assist
        // processor.
        mWordTracker = new FWordTrace(MAX_QUEUE_SIZE);
        this.buildControls();
        this.mCmdStart=0;
        this.mHistory = new Vector<>();
        this.mBuffer = new Vector<>();
        this.mHistLine = 0;
        ZEROS = "0000";

        for (int i=0;i<FBSHCommands.sBSH_COMMANDS.length;i++)
        {
            this.mWordTracker.add(FBSHCommands.sBSH_COMMANDS[i]);
        }
    }

    private void buildControls()
    {
        // my own layout
        GridLayout tLayout = new GridLayout();
        // Zero margins and spacing let the text viewer fill the whole composite.
        tLayout.marginHeight=0;
        tLayout.marginWidth=0;
        tLayout.horizontalSpacing=0;
        tLayout.verticalSpacing=0;
        GridData tData = new GridData(GridData.FILL,GridData.FILL,true,true);
        this.setLayout(tLayout);
        this.setLayoutData(tData);

        // border
        FBorderView.setColors(this);

        // init the viewer
        mTextViewer = new TextViewer(this,SWT.BORDER|SWT.V_SCROLL|SWT.H_SCROLL|SWT.MULTI);
        // All reads, writes, styles and caret moves go through this StyledText, not through the
        // viewer's document.
        mText = mTextViewer.getTextWidget();
        // Every key reaches verifyKey before the widget acts on it, so the handler can cancel the
        // key with doit=false.
        mText.addVerifyKeyListener(this);
        tData = new GridData(GridData.FILL,GridData.FILL,true,true);
        mText.setLayoutData(tData);

        // setup plugins for fancy text-fields
        mTextViewer.activatePlugins();

        // empty document
        Document tDoc = new Document();
        mTextViewer.setDocument(tDoc);
        
        // content assistent
        mAssistant = new ContentAssistant();
        // Proposals come from the recently traced words in mWordTracker.
        mAssistant.setContentAssistProcessor(new FRecentWordContentProcessor(mWordTracker), IDocument.DEFAULT_CONTENT_TYPE);
        mAssistant.install(mTextViewer);

        // keybindings
        this.setKeyBinding();

        // init the interpreter streams
        this.initStreams();

        // start the interpreter-thread
        Interpreter tInterpreter = new Interpreter(this);
        // The interpreter blocks on reads from mIn in its own thread, so the display thread stays
        // free.
        new Thread(tInterpreter).start();

        // start the thread watching the interpreter output
        new Thread(this).start();

    }
    
    /**
     * Does nothing when no plugin is registered as "help"; otherwise the plugin is cast to
     * FHelpPlugin.
     */
    public void openHelp()
    {
        FPlugin tPlugin = FPluginManager.getManager().getPlugin("help");
        if (tPlugin!=null)
        {
            ((FHelpPlugin)tPlugin).showHelp("www.beanshell.org");
        }
    }

    /**
     * Ctrl+Z is bound to deleting the previous character, not to undo.
     */
    private void setKeyBinding()
    {
        mText.setKeyBinding(SWT.CTRL|'z',ST.DELETE_PREVIOUS);
        mText.setKeyBinding(SWT.CTRL|'a',ST.SELECT_ALL);
        mText.setKeyBinding(SWT.CTRL|'c',ST.COPY);
        mText.setKeyBinding(SWT.CTRL|'v',ST.PASTE);
    }


    public void addLineStylerListener(FLineStyler pStyler)
    {
        mText.addLineStyleListener(pStyler);
    }


    /**
     * Returns null when the dialog is cancelled or returns an empty name. Otherwise it returns a
     * File for the chosen path without opening or reading it.
     */
    public File openScriptFile()
    {
        File tFile;
        FileDialog tDialog = new FileDialog(getShell(),SWT.OPEN);
        tDialog.setFilterExtensions(new String [] {"*.bsh","*.txt"});
        String tName = tDialog.open();

        if (tName==null || tName.length()==0)
        {
            return null;
        }

        try {
            tFile = new File(tName);
        }
        catch (Exception e)
        {
            MessageDialog.openError(this.getShell(),"Error","File not found:\n"+tName);
            return null;
        }

        return tFile;
    }


    /**
     * Replaces everything after mCmdStart with pCommand and puts the caret at the end; mCmdStart
     * itself stays put.
     */
    public void setLineCommand(String pCommand)
    {
        mText.replaceTextRange(mCmdStart, this.textLength()-mCmdStart, pCommand);
        mText.setCaretOffset(mText.getText().length());
    }

    /**
    * Initiate the local in, out, err streams to be connected to
    * the input, output, and error output of this gui.
    */
    private void initStreams()
    {
        // The guards mean repeated calls keep the existing pipes instead of replacing them.
        if (mOutPipe == null)
        {
            mOutPipe = new PipedOutputStream();
            try
            {
                mIn = new PipedInputStream((PipedOutputStream) mOutPipe);
            }
            catch(IOException e)
            {
                this.print("Console internal\terror (1)...", mInterpreterFont, ERROR_COLOR);
            }
        }
        // The reading end is a BlockingPipedInputStream, so the watcher thread waits on it for
        // interpreter output.
        if (mInPipe == null)
        {
            PipedOutputStream pout = new PipedOutputStream();
            mOut = new PrintStream(pout);
            try
            {
                mInPipe = new BlockingPipedInputStream(pout);
            }
            catch (IOException e)
            {
                this.print("Console internal error: "+e);
            }
        }
    }

    
    /**
     * Walks backward from the offset, prepending each non-whitespace character, until it reaches
     * whitespace or offset 0; the character at offset 0 is never included. For the text "ab cd"
     * and offset 4, it reads 'd', then 'c', stops at the space and returns "cd". It returns null
     * when the document rejects an offset.
     */
    protected String findMostRecentWord(int pStartSearchOffset)
    {
        int tCurrOffset = pStartSearchOffset;
        String word = "";
        char currChar;
        try
        {
            while ((((tCurrOffset) > 0)
                        && (!Character.isWhitespace((currChar = mTextViewer.getDocument().getChar(tCurrOffset))))))
            {
                word = currChar + word;
                tCurrOffset--;
            }
            return word;
        }
        catch (BadLocationException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * StringTokenizer splits on space, tab, newline, carriage return and form feed by default, so
     * empty or blank input has no tokens and yields true.
     */
    protected boolean isWhitespaceString(String pString)
    {
        StringTokenizer tokenizer = new StringTokenizer(pString);
        return (!(tokenizer.hasMoreTokens()));
    }

    /* watch the in pipe and print everything read from it
    */
    private void inPipeWatcher() throws IOException
    {
        byte[] ba = new byte[256];

        for(int read; (read = mInPipe.read(ba)) != -1;)
        {
          this.print(new String(ba,0,read));
        }

        this.println("Console: Input\tclosed...");
    }

    /**
    * Run is used in the thread that watches mInPipe.
    */
    public void run()
    {
        try
        {
            this.inPipeWatcher();
        }
        catch (IOException e)
        {
            // A read failure ends the watcher thread after the error is shown in red.
            this.print("Console: I/O Error: "+e+"\n", mInterpreterFont, ERROR_COLOR);
        }
    }


    /**
     * Takes the trailing identifier-or-dot run of the command as the prefix. For "print(Sys" the
     * scan stops at '(' and the prefix is "Sys". Prefixes shorter than two characters are ignored.
     * No match sounds a beep. A single match appends only the missing suffix: "System" after "Sys"
     * appends "tem". Several matches are listed in gray.
     */
    private void doCommandCompletion(String pPart)
    {
        if(mNameCompletion == null)
        {
            return;
        }

        // search backward for a token boundary
        int i;

        // A scan that finds no boundary ends at -1, so the substring keeps the whole string.
        for (i = (pPart.length()-1); i >= 0; i--)
        {
            if (!Character.isJavaIdentifierPart(pPart.charAt(i))
                && (pPart.charAt(i) != '.') // hack
               )
            {
                break;
            }
        }
        pPart = pPart.substring(i+1);
        if(pPart.length() < 2)
        {
            return;
        }

        // Names come from the NameCompletion supplied through setNameCompletion.
        String [] tComplete = mNameCompletion.completeName(pPart);

        if(tComplete.length == 0)
        {
            // No completions.  Emit a beep.
            Toolkit.getDefaultToolkit().beep();
            return;
        }

        if(tComplete.length == 1 && !tComplete.equals(pPart))
        {
            String tAppend = tComplete[0].substring(pPart.length());
            append(tAppend);
            return;
        }

        // multiple completions...
        // print them out,  along with the current PS1 /cmd
        String tLine = mTextViewer.getDocument().get();
        // The pending command is saved before the list is printed, because every print moves
        // mCmdStart past the new output.
        String tCommand = tLine.substring(mCmdStart);

        // Walks back from mCmdStart to the previous newline, so the prompt is the text on the
        // command's line that comes before mCmdStart.
        for(i=mCmdStart; (tLine.charAt(i) != '\n') && (i > 0); i--)
        {

        }
        String prompt = tLine.substring(i+1, mCmdStart);
        StringBuffer sb = new StringBuffer("\n");

        int numl = 10;

        for(i=0; i<tComplete.length; i++)
        {  // print at most numl items
            if(i>=numl)
            {
                break;
            }

            sb.append(tComplete[i]+"\n");
        }

        // i equals numl both when the loop stopped early and when there were exactly ten matches,
        // so "..." appears for ten or more.
        if(i==numl)
        {
            sb.append("...\n");
        }

        // Each print moves mCmdStart again. The prompt therefore becomes read-only, while the
        // command that append adds afterwards stays editable.
        this.print(sb, mInterpreterFont, GRAY);
        this.print(prompt);
        this.append(tCommand); // and the existing command??

    }


    /**
     * Counts characters in the widget, including line delimiters.
     */
    private int textLength()
    {
        return mText.getCharCount();
    }

    public String getCommands()
    {
        return mCommands;
    }

    public void setCommands(String tCommand)
    {
        mCommands=tCommand;
    }

    /**
     * Returns the text from mCmdStart to the end, or "" when the range is rejected.
     */
    private String getCmd()
    {
        String s = "";
        try
        {
            s = mText.getTextRange(mCmdStart, this.textLength()-mCmdStart);
            return s;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The selection is collapsed at the end, so its count is 0 and the replacement is a pure
     * insert. mCmdStart is not moved, so appended text stays part of the editable command.
     */
    private void append(String string)
    {
        int slen = this.textLength();
        mText.setSelection(slen,slen);
        mText.replaceTextRange(slen,mText.getSelectionCount(),string);
    }
    
    /**
     * method to push a command to the script-editor.
     * @param pString
     */
    public void sendCommand(String pString)
    {
        // The widget shows the pushed command in place of whatever was typed before it is sent.
        mText.replaceTextRange(mCmdStart, this.textLength()-mCmdStart, pString);
        this.acceptEditorCommand(pString);
    }
    

    /**
     * The text source is the widget when mIsSender is set, and mCommands otherwise; a null source
     * stops here. A line containing startcmd only turns buffering on and is not sent. Later lines
     * are buffered. The line containing endcmd is not sent either: it adds clear(); and flushes
     * the buffer. All other lines go out at once.
     */
    public void enter()
    {
        String tCmd;
        tCmd = (mIsSender?this.getCmd():this.getCommands());

        if (tCmd==null)
        {
            return;
        }

        if (tCmd.contains(SCOMMAND_START))
        {
            mMultiLine=true;
        }
        else
        if (mMultiLine && !tCmd.contains(SCOMMAND_END))
        {
            this.fillBuffer(tCmd);
        }
        else
        if (mMultiLine && tCmd.contains(SCOMMAND_END))
        {
            mMultiLine=false;
            mBuffer.add("clear();");
            this.acceptBuffer();
        }
        else
        {
            this.acceptSingleLine();
        }
    }

    /**
     * Sends every buffered line in order, as acceptSingleLine would. An empty line becomes ";\n",
     * and a non-empty line goes into history and gains a newline.
     */
    private void acceptBuffer()
    {
        int i;
        for (i=0;i<mBuffer.size();i++)
        {
            String tLine = mBuffer.elementAt(i);

            if(tLine.length() == 0) // hack to allow just '\n'
            {
                tLine = ";\n";
            }
            else
            {
                mHistory.addElement(tLine);
                tLine = tLine + "\n";
            }

            this.append("\n"); // just a newline
            mHistLine = 0;
            this.acceptLine(tLine);
            mText.redraw();
        }

        mBuffer.clear();
    }
    
    /**
     * Builds a BeanShell cat(...) call on the help file. The platform separator is replaced with
     * '/', so a backslash cannot be read as an escape inside the quoted path.
     */
    private String getHelp()
    {
        String tHelpPath = FUtil.replace(FApp.App.getPath("data")+"doc/"+HELP_FILE,System.getProperty("file.separator"),"/");
        return "cat(\""+tHelpPath+"\");";
    }


    /**
     * received a command line from the editor...
     * @param pCommand
     */
    public void acceptEditorCommand(String pCommand)
    {
        // "help" or "help;" is swapped for the cat call, and mIsHelpSender tints the output that
        // follows until the next command.
        String tCmd  = pCommand;
        
        mIsHelpSender = ((tCmd.equals("help;") || tCmd.equals("help")));
        if (mIsHelpSender)
        {
            tCmd = this.getHelp();
        }

        // An empty command is sent as a bare statement terminator, so the interpreter still gets a
        // complete line.
        if(tCmd.length() == 0) // hack to allow just '\n'
        {
            tCmd = ";\n";
        }
        else
        {
            mHistory.addElement(tCmd);
            tCmd = tCmd + "\n";
        }

        this.append("\n"); // just a newline
        // Sending resets history browsing to the line being typed.
        mHistLine = 0;
        this.acceptLine(tCmd);
        mText.redraw();

        // These resets prepare the history state for the next command, and the next keystroke is
        // read from the widget only if mIsSender is set again.
        mAppendedText = null;
        mAppended = false;
        mIsSender=false;
    }

    /**
     * This does what acceptEditorCommand does, but takes the text from the widget or from
     * mCommands; enter has already returned when that source is null.
     */
    private void acceptSingleLine()
    {
        String tCmd = (mIsSender?this.getCmd():mCommands);
        
        mIsHelpSender = ((tCmd.equals("help;") || tCmd.equals("help")));
        if (mIsHelpSender)
        {
            tCmd = this.getHelp();
        }

        if(tCmd.length() == 0) // hack to allow just '\n'
        {
            tCmd = ";\n";
        }
        else
        {
            mHistory.addElement(tCmd);
            tCmd = tCmd + "\n";
        }

        this.append("\n"); // just a newline
        mHistLine = 0;
        this.acceptLine(tCmd);
        mText.redraw();

        mAppendedText = null;
        mAppended = false;
        mIsSender=false;
    }

    /**
     * Encodes every character of the line as a unicode escape and
     * writes it to the interpreter input pipe.
     * @param pLine
     */
    private void acceptLine(String pLine)
    {
        StringBuffer buf = new StringBuffer();
        String val;
        int lineLength = pLine.length();

        for(int i=0; i<lineLength; i++)
        {
            val = Integer.toString(pLine.charAt(i), 16);
            val = ZEROS.substring(0, 4-val.length()) + val;
            buf.append("\\u" + val);
        }

        // The escaped line holds only ASCII, so getBytes gives the same bytes under any default
        // charset.
        pLine = buf.toString();

        // deliver the line from our output pipe to the interpreter input:
        if (mOutPipe == null)
        {
            this.print("Console internal\terror: cannot output ...", mInterpreterFont, ERROR_COLOR);
        }
        else // jump directly into the stream
        {
            try
            {
                // The encoded line is also echoed to standard output.
                System.out.println(pLine);
                mOutPipe.write(pLine.getBytes());
                mOutPipe.flush();
            }
            catch (IOException e)
            {
                // the pipe is broken
                mOutPipe = null;
                // After a broken pipe, mOutPipe is null, so later calls print the internal error
                // instead of writing. This call throws to its caller.
                throw new RuntimeException("Console pipe broken...");
            }
        }
    }

    /**
     * some statement are multilined...
     * example begins with:
     * startcmd
     * int a, goodVal;
     * b = 10;
     * ...
     * endcmd
     * in addition I add "clear();" so that even a crash of the interpreter
     * will clear the memory...
     * @param tCmd
     */
    private void fillBuffer(String tCmd)
    {
        mBuffer.add(tCmd);
    }

    /**
     * Moves the prompt boundary to the end, so everything shown so far falls outside the editable
     * command.
     */
    private void resetCommandStart()
    {
        mCmdStart = this.textLength();
    }


    public void verifyKey(VerifyEvent e)
    {
        // This tests for Ctrl+Space, which opens the content-assist popup and also runs name
        // completion on the command. The switch below still handles the key.
        boolean tIsCtrlX = (e.stateMask == (SWT.CTRL) && e.character==' ');
        if (tIsCtrlX)
        {
            mAssistant.showPossibleCompletions();
            String part2 = mText.getText().substring(mCmdStart);
            this.doCommandCompletion(part2);
        }
        switch (e.keyCode) {
            case SWT.BS:
                // Backspace at or before the boundary is cancelled, so output text cannot be
                // erased.
                if (this.mText.getCaretOffset()<=mCmdStart)
                {
                    this.forceCaretMoveToEnd();
                    e.doit=false;
                }
                break;
            case SWT.CR:
                // get the line and evaluate it
                mIsSender = true;
                this.enter();
                this.resetCommandStart();
                this.mText.setCaretOffset(mCmdStart);
                mText.redraw();
                e.doit = true;
                break;
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 27:
            case 112:
            case 113:
            case 114:
            case 115:
            case 116:
            case 117:
            case 118:
            case 119:
            case 120:
            case 121:
            case 122:
            case 123:
            case 145:
            case 154:
            case 155:
            case 157:
                // modifier, lock, function and similar keys: nothing to do
                break;
            case SWT.HOME:
                // Home jumps to the start of the command, not to the start of the line.
                this.mText.setCaretOffset(mCmdStart);
                e.doit = true;
                break;
            case 37:
            case SWT.DEL:
                if (this.mText.getCaretOffset()<=mCmdStart)
                {
                    e.doit=true;
                }
                break;
            case 39:
                this.forceCaretMoveToStart();
                break;
            case 67:
                if (mText.getSelectionText()!=null)
                {
                    break;
                }
                this.append("^C");
                e.doit = true;
                break;
            case 402:
                // do some complete-tasks here...
                if(mCmdStart != -1)
                {
                    String part2 = mText.getText().substring(mCmdStart);
                    this.doCommandCompletion(part2);
                    e.doit=false;
                }
                break;
            case SWT.ARROW_UP:
                // Cancelling the arrow keys keeps the caret from moving while history text
                // replaces the command.
                this.historyUp();
                e.doit=false;
                break;
            case SWT.ARROW_DOWN:
                this.historyDown();
                e.doit = false;
                break;
            default:
                // Any other key first pulls the caret out of the read-only area, so typed
                // characters join the command.
                this.forceCaretMoveToEnd();
                break;
        }
    }

    /**
     * mHistLine 0 shows mStartedLine, and n shows mHistory[size - n]. With three entries and
     * mHistLine 1, that is index 2, the newest. The first swap after typing replaces the whole
     * command. Later swaps remove only the previously shown history text, which starts at
     * mCmdStart. Exceptions are printed, not thrown.
     */
    private void showHistoryLine()
    {
        try
        {
            String showline = null;
            if (mHistLine==0)
            {
                showline = mStartedLine;
            }
            else
            {
                showline = this.mHistory.elementAt(mHistory.size()-mHistLine);
            }

            if(mHistLine == 0 && !mAppended)
            {
                if (mAppendedText!=null)
                {
                    mText.replaceTextRange(mCmdStart, 0, "");
                }
                mText.append(showline);
                mText.setCaretOffset(this.textLength());
                mAppendedText = showline;
                mAppended=true;
            }
            else if(mHistLine == 1 && !mAppended)
            {
                mText.replaceTextRange(mCmdStart, this.textLength()-mCmdStart, "");
                mText.append(showline);
                mText.setCaretOffset(this.textLength());
                mAppendedText = showline;
                mAppended=true;
            }
            else if (mAppendedText!=null)
            {
                mText.replaceTextRange(mCmdStart, mAppendedText.length(), "");
                mText.append(showline);
                mText.setCaretOffset(this.textLength());
                mAppendedText = showline;
            }
        }
        catch (Exception tEx)
        {
            tEx.printStackTrace();
        }

    }

    /**
     * Only redraws the widget; the caret is left where it is.
     */
    private void forceCaretMoveToStart()
    {
        if (mText.getCaretOffset() >= mCmdStart)
        {
        }
        mText.redraw();
    }

    private void historyUp()
    {
        if (mHistory.size()==0)
        {
            return;
        }

        // The typed command is saved on the first step up, so stepping back down to 0 restores it.
        if(mHistLine == 0)
        {
            mStartedLine = this.getCmd();
        }

        // Stops at the oldest entry, when mHistLine equals the history size.
        if(mHistLine < mHistory.size())
        {
            mHistLine++;
            this.showHistoryLine();
        }
    }

    private void historyDown()
    {
        // Already at the typed line, so there is nothing newer to show.
        if (mHistLine==0)
        {
            return;
        }
        mHistLine--;
        this.showHistoryLine();
    }

    private void forceCaretMoveToEnd()
    {
        // Moves the caret only when it sits in the read-only area before mCmdStart.
        if (mText.getCaretOffset() < mCmdStart)
        {
            mText.setCaretOffset(this.textLength()+1);
        }
        mText.redraw();
    }

    /**
     * performs the tasks of output-printing from BshEvaluation
     * synchron.
     * @param pRun
     */
    private void invokeAndWait(final Runnable pRun)
    {
        // syncExec blocks the calling thread until the runnable has run on the display thread,
        // which keeps watcher-thread output in order with the UI. Exceptions are printed, so a
        // failed print does not end the calling thread.
        try
        {
            ((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable ()
                {
                    public void run()
                    {
                        pRun.run();
                    }
                } );
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    
    /**
     * prints out text with given style into the command line.
     * After output the caret is set to the end of text and the
     * command start is moved accordingly.
     * @param pObject
     * @param pFont
     * @param pColor
     */
    public void print(final Object pObject, final Font pFont, final Color pColor)
    {
        this.invokeAndWait(new Runnable() { public void run() {
            String tVal = String.valueOf(pObject);
            FAutoCompletionEditor.this.append(tVal);
            // set the font and the color
            StyleRange tRange = new StyleRange();
            // append leaves mCmdStart unchanged, so the range still covers exactly the new text.
            // Example: with mCmdStart 10 and "ok\n", the style spans 10 to 13 and mCmdStart
            // becomes 13.
            tRange.start=mCmdStart;
            tRange.length = tVal.length();
            tRange.font=pFont;
            tRange.foreground=pColor;
            mText.setStyleRange(tRange);
            FAutoCompletionEditor.this.resetCommandStart();
            mText.setCaretOffset(mCmdStart);
        }});
    }
    
    /**
     * display printout with success-color
     * @param pObject
     */
    public void printSuccess(Object pObject)
    {
        // Success text uses the interpreter font in dark green.
        this.print(pObject, mInterpreterFont, DARKGREEN);
    }

    public void printError(Object pObject)
    {
        this.print(pObject, mInterpreterFont, ERROR_COLOR);
    }

    
    /**
     * In addition to GUIConsoleInterface, performs the tasks of output-printing
     * from BshEvaluator synchron.(?)
     * @param pObject
     * @param pColor
     */
    public void print(Object pObject, java.awt.Color pColor)
    {
        // this method is called from the outside...
        this.print(pObject, null, null);
    }
    
    /**
     * set the name(command) completion parser
     * @param pCn - the name(command)completion parser
     */
    public void setNameCompletion(NameCompletion pCn)
    {
        this.mNameCompletion = pCn;
    }
    
    public void setWaitFeedback(boolean pFeedback)
    {
        // not implemented...
    }



    /**
     * Interpreter errors passed here are shown in red with the interpreter font.
     */
    public void error(Object pObj) {
        this.print(pObj, mInterpreterFont, ERROR_COLOR);
    }
    
    /**
     * Errors share the output stream, so the watcher prints them in the same color as normal
     * output.
     */
    public PrintStream getErr()
    {
        return mOut;
    }
    
    /**
     * Each call wraps the same pipe in a new reader that uses the default charset; only ASCII is
     * ever written to it.
     */
    public Reader getIn()
    {
        return new InputStreamReader(mIn);
    }
    
    public PrintStream getOut()
    {
        return mOut;
    }
    
    /**
     * Used by the watcher thread for all interpreter output. The color is HELPCOLOR after a help
     * command and BSHDARKSCREEN otherwise.
     */
    public void print(final Object pO)
    {
        try
        {
            ((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable()
            {
                public void run()
                {
                    FAutoCompletionEditor.this.setWaitFeedback(true);
                    String tCommand = String.valueOf(pO);
                    FAutoCompletionEditor.this.append(tCommand);
                    // set the font and the color
                    StyleRange tRange = new StyleRange();
                    tRange.start=mCmdStart;
                    tRange.length = tCommand.length();
                    tRange.font=mInterpreterFont;
                    tRange.foreground = FAutoCompletionEditor.this.mIsHelpSender?HELPCOLOR:BSHDARKSCREEN;
                    mText.setStyleRange(tRange);
                    FAutoCompletionEditor.this.resetCommandStart();
                    mText.setCaretOffset(mCmdStart);
                }
            } );
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * The newline is printed first, then a separate display-thread call redraws the widget.
     */
    public void println(final Object pO)
    {
        this.print(pO+"\n");
        this.invokeAndWait(new Runnable() { public void run() {
            mText.redraw();
        }});
    }


    /**
     * When called, this makes the next accepted command come from the widget text instead of
     * mCommands.
     */
    public void modifyText(ExtendedModifyEvent pEvent)
    {
        mIsSender=true;
    }

    public void textChanged(TextChangedEvent pEvent)
    {
        mIsSender=true;
    }

    public void textChanging(TextChangingEvent pEvent)
    {
        // nothing to do
    }

    public void textSet(TextChangedEvent pEvent)
    {
    }

    public void mouseDoubleClick(MouseEvent pEvent)
    {
    }

    public void mouseDown(MouseEvent e)
    {
        // A mouse press likewise switches the command source to the widget text.
        mIsSender=true;
    }

    public void mouseUp(MouseEvent e)
    {
    }


}
