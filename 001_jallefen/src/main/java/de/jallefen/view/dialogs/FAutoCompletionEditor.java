/*
 * A BeanShell console inside an SWT widget: typed text after the offset mCmdStart is the editable
 * command, and everything before it is output that the user cannot delete. When Enter is pressed,
 * the command is escaped and written into a pipe that the Interpreter thread reads through getIn.
 * The interpreter writes its output to getOut; a second thread started here reads that pipe back
 * and appends the text with styling. Every print moves mCmdStart to the end of the text, and
 * background threads reach the widget only through Display.syncExec. Arrow-key history, name
 * completion, recent-word content assist and blocks between startcmd and endcmd lines are layered
 * on this one offset.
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
import java.awt.event.KeyEvent;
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
 * Serves both as the ConsoleInterface handed to the Interpreter and as the key listener of its own
 * StyledText, so interpreter output and user keystrokes share the fields below.
 */
public class FAutoCompletionEditor extends Composite implements Runnable,
		VerifyKeyListener, GUIConsoleInterface, ExtendedModifyListener,
		TextChangeListener, MouseListener {

	private TextViewer mTextViewer;
	/**
	 * Holds up to MAX_QUEUE_SIZE recent words, seeded with the BeanShell command names, and is the
	 * source of the content-assist proposals.
	 */
	private final FWordTrace mWordTracker;

	private static final int MAX_QUEUE_SIZE = 500;

	/**
	 * When true, Enter takes the command from the text widget through getCmd; when false it uses
	 * the string stored with setCommands. Each accepted command resets it to false.
	 */
	private boolean mIsSender;
	/**
	 * Set while the last command was help, so that print(Object) colours the interpreter's answer
	 * with HELPCOLOR instead of BSHDARKSCREEN.
	 */
	private boolean mIsHelpSender = false;

	/**
	 * mOutPipe feeds mIn, which carries commands to the interpreter; mOut feeds mInPipe, which
	 * carries interpreter output back to this widget.
	 */
	private OutputStream mOutPipe;
	private InputStream mInPipe;
	private InputStream mIn;
	private PrintStream mOut;

	/**
	 * Character offset where the current editable command begins; text before it counts as printed
	 * output.
	 */
	private int mCmdStart;

	private final Vector<String> mHistory;
	/**
	 * Lines collected between a startcmd line and an endcmd line, sent one by one when the block
	 * ends.
	 */
	private final Vector<String> mBuffer;

	/**
	 * The half-typed command saved when history browsing starts, shown again when browsing returns
	 * to position 0.
	 */
	private String mStartedLine;

	/**
	 * 0 means not browsing history; n shows the nth most recent entry, mHistory.size() - n. For
	 * example, with three entries, n = 1 shows index 2.
	 */
	private int mHistLine;

	private NameCompletion mNameCompletion;

	/**
	 * Padding source used by acceptLine to widen hex digits to four places.
	 */
	private final String ZEROS;

	/**
	 * mAppendedText is the history line currently shown after mCmdStart, so that the next history
	 * step knows how many characters to remove.
	 */
	private String mAppendedText;
	private boolean mAppended = false;
	private StyledText mText;
	public static final Color ERROR_COLOR = ((FSwtApp) (FApp.App)).getDisplay()
			.getSystemColor(SWT.COLOR_RED);
	public static final Color DARKGREEN = ((FSwtApp) (FApp.App)).getDisplay()
			.getSystemColor(SWT.COLOR_DARK_GREEN);
	public static final Color BSHDARKSCREEN = new Color(
			((FSwtApp) (FApp.App)).getDisplay(), 64, 150, 64);
	public static final Color HELPCOLOR = new Color(
			((FSwtApp) (FApp.App)).getDisplay(), 63, 60, 150);
	public static final Color GRAY = ((FSwtApp) (FApp.App)).getDisplay()
			.getSystemColor(SWT.COLOR_GRAY);
	public static final Color BLACK = ((FSwtApp) (FApp.App)).getDisplay()
			.getSystemColor(SWT.COLOR_BLACK);

	private static final String SCOMMAND_START = "startcmd";
	private static final String SCOMMAND_END = "endcmd";

	/**
	 * True between a line containing startcmd and one containing endcmd; while set, Enter only
	 * buffers lines.
	 */
	private boolean mMultiLine = false;
	private String mCommands;

	private static final Font mInterpreterFont = new Font(
			((FSwtApp) (FApp.App)).getDisplay(), "Courier New", 10, SWT.NORMAL);

	private static final String HELP_FILE = "help.txt";

	private ContentAssistant mAssistant;

	public FAutoCompletionEditor(Composite pParent) {
		super(pParent, SWT.NONE);
		mWordTracker = new FWordTrace(MAX_QUEUE_SIZE);
		// The word tracker is created before this call because buildControls hands it to the
		// content-assist processor.
		buildControls();

		mCmdStart = 0;
		mHistory = new Vector<String>();
		mBuffer = new Vector<String>();
		mHistLine = 0;
		ZEROS = "0000";
		// Offers the built-in BeanShell command names as completions from the start.
		for (int i = 0; i < FBSHCommands.sBSH_COMMANDS.length; i++) {
			mWordTracker.add(FBSHCommands.sBSH_COMMANDS[i]);
		}
	}

	private void buildControls() {
		GridLayout tLayout = new GridLayout();
		tLayout.marginHeight = 0;
		tLayout.marginWidth = 0;
		tLayout.horizontalSpacing = 0;
		tLayout.verticalSpacing = 0;

		GridData tData = new GridData(GridData.FILL, GridData.FILL, true, true);

		setLayout(tLayout);
		setLayoutData(tData);

		FBorderView.setColors(this);
		mTextViewer = new TextViewer(this, SWT.BORDER | SWT.H_SCROLL
				| SWT.V_SCROLL | SWT.MULTI);

		mText = mTextViewer.getTextWidget();
		mText.addVerifyKeyListener(this);

		tData = new GridData(GridData.FILL, GridData.FILL, true, true);
		mText.setLayoutData(tData);

		// Content assist is installed on the viewer after the document is set, with recent words
		// as its only proposals.
		mTextViewer.activatePlugins();

		Document tDoc = new Document();
		mTextViewer.setDocument(tDoc);

		mAssistant = new ContentAssistant();
		mAssistant.setContentAssistProcessor(
				new FRecentWordContentProcessor(mWordTracker),
				IDocument.DEFAULT_CONTENT_TYPE);
		mAssistant.install(mTextViewer);

		setKeyBinding();

		// The pipes must exist before the Interpreter is constructed, because it takes its input
		// and output streams from this object.
		initStreams();

		Interpreter tInterpreter = new Interpreter(this);
		// The interpreter runs on its own thread, blocked reading commands, and this object's run
		// drains the interpreter's output on another thread.
		new Thread(tInterpreter).start();

		new Thread(this).start();
	}

	/**
	 * Shows the BeanShell site through the help plugin and does nothing when that plugin is not
	 * registered.
	 */
	public void openHelp() {
		FPlugin tPlugin = FPluginManager.getManager().getPlugin("help_show");

		if (tPlugin != null) {
			((FHelpPlugin) tPlugin).showHelp("www.beanshell.org");
		}
	}

	private void setKeyBinding() {
		// Ctrl+Z is bound to deleting the previous character, not to undo.
		mText.setKeyBinding(SWT.CTRL | 'z', ST.DELETE_PREVIOUS);
		mText.setKeyBinding(SWT.CTRL | 'a', ST.SELECT_ALL);
		mText.setKeyBinding(SWT.CTRL | 'c', ST.COPY);
		mText.setKeyBinding(SWT.CTRL | 'v', ST.PASTE);
	}

	public void addLineStylerListener(FLineStyler pStyler) {
		mText.addLineStyleListener(pStyler);
	}

	/**
	 * Returns null when the dialog is cancelled or yields an empty name, and otherwise a File for
	 * the chosen path.
	 */
	public File openScriptFile() {
		File tFile = null;

		FileDialog tDialog = new FileDialog(getShell(), SWT.OPEN);

		tDialog.setFilterExtensions(new String[] { "*.bsh", "*.txt" });

		String tName = tDialog.open();

		if ((tName == null) || (tName.length() == 0)) {
			return null;
		}

		try {
			tFile = new File(tName);
		} catch (Exception e) {
			MessageDialog.openError(this.getShell(), "Error", "File not found:\n"
					+ tName);
			return null;
		}

		return tFile;
	}

	/**
	 * Replaces only the editable region after mCmdStart with pCommand and puts the caret at the
	 * end, leaving the printed output untouched.
	 */
	public void setLineCommand(String pCommand) {
		mText.replaceTextRange(mCmdStart, textLength() - mCmdStart, pCommand);
		mText.setCaretOffset(mText.getText().length());
	}

	/**
	 * Each pipe pair is created only if it does not exist yet; a connection failure is printed
	 * into the console instead of being thrown.
	 */
	private void initStreams() {
		if (mOutPipe == null) {
			mOutPipe = new PipedOutputStream();

			try {
				mIn = new PipedInputStream((PipedOutputStream) mOutPipe);
			} catch (IOException e) {
				print("Console internal\terror (1)...",
						mInterpreterFont, ERROR_COLOR);

			}
		}

		if (mInPipe == null) {

			PipedOutputStream pout = new PipedOutputStream();
			mOut = new PrintStream(pout);

			try {
				mInPipe = new BlockingPipedInputStream(pout);
			} catch (IOException e) {
				print("Console internal error: "
						+ e);
			}
		}
	}

	/**
	 * Walks backwards from the offset, prepending each character until whitespace or offset 0,
	 * which is never read. In "ab cd", offset 4 collects 'd', then 'c', stops at the space and
	 * returns "cd". Returns null on a bad offset.
	 */
	protected String findMostRecentWord(int pStartSearchOffset) {
		int tCurrOffset = pStartSearchOffset;
		String word = "";
		try {
			char currChar;

			while ((tCurrOffset > 0)
					&& !Character.isWhitespace(currChar = mTextViewer.getDocument()
							.getChar(tCurrOffset))) {
				word = currChar + word;
				tCurrOffset--;
			}
		} catch (BadLocationException e) {
			e.printStackTrace();

			return null;
		}

		return word;
	}

	/**
	 * True for an empty or whitespace-only string, since StringTokenizer splits on whitespace by
	 * default and then finds no token.
	 */
	protected boolean isWhitespaceString(String pString) {
		StringTokenizer tokenizer = new StringTokenizer(pString);

		return !tokenizer.hasMoreTokens();
	}

	/**
	 * Reads interpreter output in chunks of up to 256 bytes until the stream ends, decoding each
	 * chunk with the platform charset and printing it.
	 */
	private void inPipeWatcher() throws IOException {
		byte[] ba = new byte[256];
		int read;

		while ((read = mInPipe.read(ba)) != -1) {
			print(new String(ba, 0, read));
		}

		println("Console: Input\tclosed...");
	}

	/**
	 * Body of the output-reader thread started in buildControls; an I/O failure ends it with a red
	 * message.
	 */
	public void run() {
		try {
			inPipeWatcher();
		} catch (IOException e) {
			print("Console: I/O Error: " + e + "\n",
					mInterpreterFont, ERROR_COLOR);
		}
	}

	/**
	 * Does nothing until the interpreter has supplied a NameCompletion.
	 */
	private void doCommandCompletion(String pPart) {

		if (mNameCompletion == null) {
			return;
		}

		int i;

		// Scans back over identifier characters and dots to isolate the trailing name; for
		// example, "print(foo.ba" yields "foo.ba". Names shorter than two characters are not
		// completed.
		for (i = pPart.length() - 1;
				(i >= 0)
				&& (Character.isJavaIdentifierPart(pPart.charAt(i)) || (pPart
						.charAt(i) == '.')); i--) {
			; // Empty statement
		}

		pPart = pPart.substring(i + 1);

		if (pPart.length() < 2) {
			return;
		}

		String[] tComplete = mNameCompletion.completeName(pPart);

		// No candidate gives an audible beep and leaves the command unchanged.
		if (tComplete.length == 0) {
			Toolkit.getDefaultToolkit().beep();
			return;
		}

		if ((tComplete.length == 1) && (!tComplete.equals(pPart))) {
			// The missing suffix is appended at the end, so "foo.ba" completed to "foo.bar"
			// appends "r".
			String tAppend = tComplete[0].substring(pPart.length());
			append(tAppend);
		} else {
			String tLine = mTextViewer.getDocument().get();
			String tCommand = tLine.substring(mCmdStart);

			/* Move backward to the newline */
			for (i = mCmdStart; (tLine.charAt(i) != '\n') && (i > 0); i--) {
				; // Empty statement
			}

			String prompt = tLine.substring(i + 1, mCmdStart);
			StringBuffer sb = new StringBuffer("\n");

			// Lists at most ten candidates in gray; when the loop stops at ten, a "..." line is
			// added.
			for (i = 0; (i < tComplete.length) && (i < 10); i++) {
				sb.append(tComplete[i] + "\n");
			}

			if (i == 10) {
				sb.append("...\n");
			}

			// Each print moves mCmdStart to the end, so the reprinted prompt becomes output and
			// the re-appended command is editable again.
			print(sb, mInterpreterFont, GRAY);
			print(prompt);
			append(tCommand);
		}
	}

	private int textLength() {
		return mText.getCharCount();
	}

	public String getCommands() {
		return mCommands;
	}

	/**
	 * Returns the current command, from mCmdStart to the end of the text, or "" if the range
	 * cannot be read.
	 */
	private String getCmd() {
		String s = "";

		try {
			s = mText.getTextRange(mCmdStart, textLength() - mCmdStart);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}

		return s;
	}

	/**
	 * Always inserts at the very end, whatever the caret position; after setSelection(slen, slen)
	 * the selection count is 0, so nothing is replaced.
	 */
	private void append(String string) {
		int slen = textLength();

		mText.setSelection(slen, slen);
		mText.replaceTextRange(slen, mText.getSelectionCount(), string);
	}

	/**
	 * Puts pString in the command area and submits it directly, bypassing enter and its multi-line
	 * handling.
	 */
	public void sendCommand(String pString) {
		mText.replaceTextRange(mCmdStart, textLength() - mCmdStart, pString);
		acceptEditorCommand(pString);
	}

	/**
	 * A line containing startcmd opens a block and is not itself sent. Later lines are buffered
	 * until one contains endcmd; that line is not buffered either, and "clear();" is added before
	 * the whole buffer is sent. Any other line goes out alone.
	 */
	public void enter() {
		String tCmd = mIsSender ? getCmd() : getCommands();
		if (tCmd == null)
			return;

		if (tCmd.contains(SCOMMAND_START)) {
			mMultiLine = true;
		} else if (mMultiLine && !tCmd.contains(SCOMMAND_END)) {
			fillBuffer(tCmd);
		} else if (mMultiLine && (tCmd.contains(SCOMMAND_END) == true)) {
			mMultiLine = false;
			mBuffer.add("clear();");

			acceptBuffer();
		} else {
			acceptSingleLine();
		}
	}

	private void acceptBuffer() {
		// Each buffered line is sent as its own command; an empty line becomes ";" so the
		// interpreter still receives a statement, and only non-empty lines enter the history.
		for (int i = 0; i < mBuffer.size(); i++) {
			String tLine = (String) mBuffer.elementAt(i);

			if (tLine.length() == 0) {
				tLine = ";" + "\n";
			} else {
				mHistory.addElement(tLine);
				tLine += "\n";
			}

			append("\n");
			mHistLine = 0;
			acceptLine(tLine);
			mText.redraw();
		}

		mBuffer.clear();
	}

	/**
	 * Builds a cat command for help.txt under the data path. Separators are turned into '/' so
	 * that no backslash appears inside the BeanShell string literal.
	 */
	private String getHelp() {
		String tHelpPath = FUtil.replace((FApp.App.getPath("data")
				+ "doc/" + HELP_FILE), System.getProperty("file.separator"), "/");
		return new String("cat(\"" + tHelpPath + "\");");
	}

	public void acceptEditorCommand(String pCommand) {

		String tCmd = pCommand;

		// "help" and "help;" are swapped for the cat command, and mIsHelpSender selects the help
		// colour for the answer.
		mIsHelpSender = tCmd.equals("help;") || tCmd.equals("help");

		if (mIsHelpSender) {
			tCmd = getHelp();
		}

		// An empty command is sent as ";" plus a newline, and only non-empty commands are recorded
		// in the history.
		if (tCmd.length() == 0) {
			tCmd = ";" + "\n";
		} else {
			mHistory.addElement(tCmd);
			tCmd += "\n";
		}

		append("\n");
		// Submitting ends any history browsing, so the next Up arrow starts again from the newest
		// entry.
		mHistLine = 0;
		acceptLine(tCmd);
		mText.redraw();
		mAppendedText = null;
		mAppended = false;
		mIsSender = false;
	}

	private void acceptSingleLine() {
		// Same path as acceptEditorCommand, but the command comes from the widget or from
		// mCommands depending on mIsSender.
		String tCmd = mIsSender ? getCmd() : mCommands;

		mIsHelpSender = tCmd.equals("help;") || tCmd.equals("help");

		if (mIsHelpSender) {
			tCmd = getHelp();
		}

		if (tCmd.length() == 0) {
			tCmd = ";" + "\n";
		} else {
			mHistory.addElement(tCmd);
			tCmd += "\n";
		}

		append("\n");
		mHistLine = 0;
		acceptLine(tCmd);
		mText.redraw();
		mAppendedText = null;
		mAppended = false;
		mIsSender = false;
	}

	private void acceptLine(String pLine) {
		StringBuffer buf = new StringBuffer();
		int lineLength = pLine.length();

		for (int i = 0; i < lineLength; i++) {
			String val = Integer.toString(pLine.charAt(i), 16);
			val = ZEROS.substring(0, 4 - val.length()) + val;
			buf.append("\\u" + val);
		}

		pLine = buf.toString();

		if (mOutPipe == null) {
			print("Console internal\terror: cannot output ...",
					mInterpreterFont, ERROR_COLOR);
			return;
		}

		try {
			System.out.println(pLine);
			mOutPipe.write(pLine.getBytes());
			mOutPipe.flush();
		} catch (IOException e) {
			// A broken pipe is dropped, so later commands print the internal error above instead
			// of writing.
			mOutPipe = null;
			throw new RuntimeException("Console pipe broken...");
		}
	}

	private void fillBuffer(String tCmd) {
		mBuffer.add(tCmd);
	}

	/**
	 * Supplies the command that Enter uses when mIsSender is false.
	 */
	public void setCommands(String tCommand) {
		mCommands = tCommand;
	}

	/**
	 * Makes everything currently in the widget read-only output; the next typed character starts a
	 * new command.
	 */
	private void resetCommandStart() {
		mCmdStart = textLength();
	}

	public void verifyKey(VerifyEvent e) {
		// Ctrl+Space opens the recent-word proposals and also runs BeanShell name completion on
		// the current command.
		boolean tIsCtrlX = (e.stateMask == SWT.CTRL) && (e.character == ' ');

		if (tIsCtrlX) {
			mAssistant.showPossibleCompletions();

			String part2 = mText.getText().substring(mCmdStart);

			doCommandCompletion(part2);
		}

		switch (e.keyCode) {
		// BS
		case SWT.BS:

			// Backspace at or before mCmdStart is cancelled, so printed output cannot be erased.
			if (mText.getCaretOffset() <= mCmdStart) {
				forceCaretMoveToEnd();
				e.doit = false;
			}
			break;

		// ENTER
		case SWT.CR:
			// Enter always reads the command from the widget; afterwards mCmdStart moves past
			// everything printed in response.
			mIsSender = true;
			enter();
			resetCommandStart();
			mText.setCaretOffset(mCmdStart);
			mText.redraw();
			e.doit = true;
			break;

		// these ignored
		case KeyEvent.VK_SHIFT:
		case KeyEvent.VK_CONTROL:
		case KeyEvent.VK_ALT:
		case KeyEvent.VK_PAUSE:
		case KeyEvent.VK_CAPS_LOCK:
		case SWT.ESC:
		case KeyEvent.VK_F1:
		case KeyEvent.VK_F2:
		case KeyEvent.VK_F3:
		case KeyEvent.VK_F4:
		case KeyEvent.VK_F5:
		case KeyEvent.VK_F6:
		case KeyEvent.VK_F7:
		case KeyEvent.VK_F8:
		case KeyEvent.VK_F9:
		case KeyEvent.VK_F10:
		case KeyEvent.VK_F11:
		case KeyEvent.VK_F12:
		case KeyEvent.VK_SCROLL_LOCK:
		case KeyEvent.VK_PRINTSCREEN:
		case KeyEvent.VK_INSERT:
		case KeyEvent.VK_META:
			break;

		// HOME
		case SWT.HOME:
			// Home jumps to the start of the command rather than to the start of the visual line.
			mText.setCaretOffset(mCmdStart);
			e.doit = true;
			break;

		// LEFT/DEL
		case KeyEvent.VK_LEFT:
		case SWT.DEL:

			if (mText.getCaretOffset() <= mCmdStart) {
				e.doit = true;
			}
			break;

		// RIGHT
		case KeyEvent.VK_RIGHT:
			forceCaretMoveToStart();
			break;

		case KeyEvent.VK_C: // ignore if we have a selection
			if (mText.getSelectionText() != null)
				break;

			append("^C");
			e.doit = true;
			break;

		// command completion
		case 402:

			if (mCmdStart != -1) {
				String part2 = mText.getText().substring(mCmdStart);

				doCommandCompletion(part2);
				e.doit = false;
			}
			break;

		// arrow
		case SWT.ARROW_UP:
			// Up and Down replace the command with history entries and are cancelled so the caret
			// does not move between lines.
			historyUp();
			e.doit = false;
			break;
		case SWT.ARROW_DOWN:
			historyDown();
			e.doit = false;
			break;

		// others:
		default:
			// Any other key first moves a caret that sits inside the output to the end, so typing
			// lands in the command.
			forceCaretMoveToEnd();
			break;
		}
	}

	private void showHistoryLine() {
		try {
			String showline;

			// Position 0 restores the command saved when browsing began.
			if (mHistLine == 0) {
				showline = mStartedLine;
			} else {
				showline = (String) mHistory.elementAt(mHistory.size() - mHistLine);
			}

			if ((mHistLine == 0) && (!mAppended)) {
				if (mAppendedText != null) {
					mText.replaceTextRange(mCmdStart, 0, "");
				}

				mText.append(showline);
				mText.setCaretOffset(textLength());
				mAppendedText = showline;
				mAppended = true;
			} else if ((mHistLine == 1) && (!mAppended)) {
				mText.replaceTextRange(mCmdStart, textLength() - mCmdStart, "");

				mText.append(showline);
				mText.setCaretOffset(textLength());
				mAppendedText = showline;
				mAppended = true;
			} else if (mAppendedText != null) {
				// Later steps remove exactly the previously shown entry, using mAppendedText's
				// length, before appending the next one.
				mText.replaceTextRange(mCmdStart, mAppendedText.length(), "");
				mText.append(showline);
				mText.setCaretOffset(textLength());
				mAppendedText = showline;
			}
		} catch (Exception tEx) {
			tEx.printStackTrace();
		}
	}

	private void forceCaretMoveToStart() {
		if (mText.getCaretOffset() >= mCmdStart) {
		}

		mText.redraw();
	}

	/**
	 * Saves the half-typed command when leaving position 0 and stops at the oldest entry.
	 */
	private void historyUp() {
		if (mHistory.size() == 0) {
			return;
		}

		if (mHistLine == 0) {
			mStartedLine = getCmd();
		}

		if (mHistLine < mHistory.size()) {
			mHistLine++;
			showHistoryLine();
		}
	}

	private void historyDown() {
		// Already at the typed line, there is nothing newer to show.
		if (mHistLine == 0) {
			return;
		}

		mHistLine--;
		showHistoryLine();
	}

	private void forceCaretMoveToEnd() {
		if (mText.getCaretOffset() < mCmdStart) {
			mText.setCaretOffset(textLength() + 1);
		}

		mText.redraw();
	}

	/**
	 * Runs pRun on the SWT UI thread and blocks the calling thread until it finishes, because
	 * print is called from the interpreter and reader threads. Exceptions are printed, not
	 * rethrown.
	 */
	private void invokeAndWait(final Runnable pRun) {
		try {
			((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable() {

				public void run() {
					pRun.run();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends the text at the end, styles it with the given font and colour, and then moves
	 * mCmdStart and the caret past it so the printed text becomes read-only output.
	 */
	public void print(final Object pObject, final Font pFont, final Color pColor) {
		invokeAndWait(new Runnable() {

			public void run() {
				String tVal = String.valueOf(pObject);

				append(tVal);

				StyleRange tRange = new StyleRange();

				tRange.start = mCmdStart;
				tRange.length = tVal.length();
				tRange.font = pFont;
				tRange.foreground = pColor;

				mText.setStyleRange(tRange);
				resetCommandStart();
				mText.setCaretOffset(mCmdStart);
			}
		});
	}

	public void printSuccess(Object pObject) {
		print(pObject, mInterpreterFont, DARKGREEN);
	}

	public void printError(Object pObject) {
		print(pObject, mInterpreterFont, ERROR_COLOR);
	}

	public void print(Object pObject, java.awt.Color pColor) {
		/* FIXME: Handle colour */
		print(pObject, null, null);
	}

	public void setNameCompletion(NameCompletion pCn) {
		mNameCompletion = pCn;
	}

	public void setWaitFeedback(boolean pWait) {
		/* FIXME: Handle it */
	}

	public void error(Object pObj) {
		print(pObj,
				mInterpreterFont, ERROR_COLOR);
	}

	/**
	 * Errors share the output stream, so they reach the widget through the same reader thread.
	 */
	public PrintStream getErr() {
		return mOut; /* use output? */
	}

	/**
	 * The interpreter reads the escaped commands written by acceptLine from this reader.
	 */
	public Reader getIn() {
		return new InputStreamReader(mIn);
	}

	public PrintStream getOut() {
		return mOut;
	}

	/**
	 * Default output path for interpreter text: help answers get HELPCOLOR and everything else
	 * BSHDARKSCREEN, always in the console font.
	 */
	public void print(final Object o) {
		try {
			((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable() {

				public void run() {
					setWaitFeedback(true);

					String tCommand = String.valueOf(o);

					append(tCommand);

					StyleRange tRange = new StyleRange();

					tRange.start = mCmdStart;
					tRange.length = tCommand.length();
					tRange.font = mInterpreterFont;
					tRange.foreground = (mIsHelpSender) ? HELPCOLOR
							: BSHDARKSCREEN;

					mText.setStyleRange(tRange);
					resetCommandStart();
					mText.setCaretOffset(mCmdStart);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void println(Object o) {
		// The redraw runs as a separate synchronous UI task after the text has been appended.
		print(String.valueOf(o) + "\n");
		invokeAndWait(new Runnable() {
			public void run() {
				mText.redraw();
			}
		});
	}

	// ----------
	// LISTENERS
	// ----------

	public void modifyText(ExtendedModifyEvent pEvent) {
		// Edits and mouse clicks mark the widget, not mCommands, as the source of the next
		// command.
		mIsSender = true;
	}

	public void textChanged(TextChangedEvent pEvent) {
		mIsSender = true;
	}

	public void textChanging(TextChangingEvent pEvent) {
	}

	public void textSet(TextChangedEvent pEvent) {
	}

	public void mouseDoubleClick(MouseEvent pEvent) {
	}

	public void mouseDown(MouseEvent pEvent) {
		mIsSender = true;
	}

	public void mouseUp(MouseEvent pEvent) {
	}
}
