package de.jallefen.plugins.script;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

import bsh.Interpreter;

/**
 * The script console: a tabbed {@link FEditor}, the script type, a run button and the output. A script sees
 * <code>console</code> (this): <code>send(text)</code> to the linked port, <code>receive(ms)</code> for the next line
 * the port sent, <code>print(text)</code> to the output. Lines from the port show in the output as they come.
 */
public class FScriptConsole extends Composite {

	private final FLogger mLogger = FLoggerFactory.getLogger(getClass());

	private final FScriptControl mControl;

	private final FEditor mEditor;

	private final Combo mType;

	private final Button mRun;

	private final StyledText mOutput;

	private final BlockingQueue<String> mReceived = new LinkedBlockingQueue<String>();

	private volatile Thread mRunner;

	/**
	 * Creates the console.
	 *
	 * @param pParent the parent composite
	 * @param pStyle the style
	 * @param pView the view it is in; its control links it to the port
	 * @param pCaption the caption (unused, the view has it)
	 * @param pType the script type, null for BeanShell or the type of the opened file
	 * @param pScript a script file to open, or null
	 */
	public FScriptConsole(Composite pParent, int pStyle, FScripConsoleView pView, String pCaption, EScriptTypes pType,
			File pScript) {
		super(pParent, pStyle);
		mControl = (FScriptControl) pView.getControl();
		setLayout(new GridLayout(1, false));
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		SashForm tSash = new SashForm(this, SWT.VERTICAL);
		tSash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		mEditor = new FEditor(tSash, SWT.NONE);
		Composite tBar = new Composite(this, SWT.NONE);
		tBar.setLayout(new GridLayout(2, false));
		mType = new Combo(tBar, SWT.READ_ONLY);
		for (EScriptTypes tType : EScriptTypes.values()) {
			mType.add(tType.name());
		}
		mRun = new Button(tBar, SWT.PUSH);
		mRun.setText("Run");
		mOutput = new StyledText(tSash, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.READ_ONLY | SWT.BORDER);
		tSash.setWeights(new int[] { 2, 1 });
		tSash.moveAbove(tBar);
		tBar.moveBelow(tSash);
		setType(pType != null ? pType : EScriptTypes.BEANSHELL);
		mType.addListener(SWT.Selection, pE -> mEditor.setScriptTypes(EScriptTypes.valueOf(mType.getText())));
		mRun.addListener(SWT.Selection, pE -> run());
		if (pScript != null) {
			try {
				setScript(new String(Files.readAllBytes(pScript.toPath()), StandardCharsets.UTF_8));
				mEditor.setScriptFile(pScript);
			} catch (IOException tEx) {
				print("cannot read " + pScript + ": " + tEx);
			}
		}
		mControl.setLineListener(pLine -> {
			mReceived.offer(pLine);
			print("< " + pLine);
		});
		addListener(SWT.Dispose, pE -> {
			mControl.setLineListener(null);
			Thread tRunner = mRunner;
			if (tRunner != null) {
				tRunner.interrupt();
			}
		});
	}

	/**
	 * @param pType the language the next run uses
	 */
	public void setType(EScriptTypes pType) {
		mEditor.setScriptTypes(pType);
		mType.setText(pType.name());
	}

	/**
	 * @param pText the script in the current editor tab
	 */
	public void setScript(String pText) {
		((StyledText) mEditor.getTabFolder().getSelection().getControl()).setText(pText);
	}

	/**
	 * Runs the script of the current editor tab on its own thread (ignored while one runs).
	 */
	public void run() {
		if (mRunner != null) {
			return;
		}
		String tScript = ((StyledText) mEditor.getTabFolder().getSelection().getControl()).getText();
		EScriptTypes tType = mEditor.getScriptTypes() != null ? mEditor.getScriptTypes() : EScriptTypes.BEANSHELL;
		mReceived.clear();
		mRun.setEnabled(false);
		mRunner = new Thread(() -> {
			try {
				print("> run " + tType);
				Object tResult = eval(tType, tScript);
				print("> done" + (tResult != null ? ": " + tResult : ""));
			} catch (Throwable tEx) {
				mLogger.warn("script failed: {}", tEx.toString());
				print("> error: " + tEx);
			} finally {
				mRunner = null;
				if (!isDisposed()) {
					getDisplay().asyncExec(() -> {
						if (!mRun.isDisposed()) {
							mRun.setEnabled(true);
						}
					});
				}
			}
		}, "script");
		mRunner.setDaemon(true);
		mRunner.start();
	}

	private Object eval(EScriptTypes pType, String pScript) throws Exception {
		PrintStream tOut = new PrintStream(new OutputStream() {
			private final StringBuilder mLine = new StringBuilder();

			@Override
			public void write(int pByte) {
				if (pByte == '\n') {
					print(mLine.toString());
					mLine.setLength(0);
				} else if (pByte != '\r') {
					mLine.append((char) pByte);
				}
			}
		}, true);
		if (pType == EScriptTypes.BEANSHELL) {
			Interpreter tInterpreter = new Interpreter(new StringReader(""), tOut, tOut, false);
			tInterpreter.set("console", this);
			return tInterpreter.eval(pScript);
		}
		ScriptEngine tEngine = new ScriptEngineManager().getEngineByName(pType.name().toLowerCase());
		if (tEngine == null) {
			throw new IllegalStateException("no " + pType + " script engine on the class path");
		}
		tEngine.put("console", this);
		tEngine.getContext().setWriter(new Writer() {
			@Override
			public void write(char[] pChars, int pOffset, int pLength) {
				for (int i = 0; i < pLength; i++) {
					tOut.write(pChars[pOffset + i]);
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		return tEngine.eval(pScript);
	}

	/**
	 * Sends a text to the linked port.
	 *
	 * @param pText the text, sent as it is
	 * @return false if no port is linked
	 * @throws IOException if the port fails
	 */
	public boolean send(String pText) throws IOException {
		boolean tSent = mControl.send(pText);
		print(tSent ? "> " + pText.trim() : "> not linked: " + pText.trim());
		return tSent;
	}

	/**
	 * Waits for the next line the port sends.
	 *
	 * @param pMillis how long to wait
	 * @return the line, or null if none came
	 * @throws InterruptedException if the console closes
	 */
	public String receive(long pMillis) throws InterruptedException {
		return mReceived.poll(pMillis, TimeUnit.MILLISECONDS);
	}

	/**
	 * Appends a line to the output (from any thread).
	 *
	 * @param pText the line
	 */
	public void print(Object pText) {
		if (isDisposed()) {
			return;
		}
		getDisplay().asyncExec(() -> {
			if (!mOutput.isDisposed()) {
				mOutput.append(pText + "\n");
				mOutput.setTopIndex(mOutput.getLineCount() - 1);
			}
		});
	}
}
