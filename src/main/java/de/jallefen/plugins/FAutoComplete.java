/*
 * Shows a popup of command completions under a StyledText by matching the text from the start of
 * the caret's line up to the caret against command lines loaded from files. setLineAutoComplete
 * must run first: it loads the commands and wires the listeners. Each edit schedules a debounced
 * call to updateSuggestions, which rebuilds the popup. Down moves focus into the list, and Enter
 * or a double-click there calls selectSuggestion to replace the typed prefix. The command set is
 * static, so all instances share it.
 */
package de.jallefen.plugins;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

public class FAutoComplete {
	/**
	 * Static, so every instance shares one set. readCommandsFromFile fills it only while it is
	 * empty, and closeAutoComplete swaps in an empty set so the next setLineAutoComplete reads the
	 * files again.
	 */
	private static Set<String> mCommands = new HashSet<>();
	private final StyledText mRunningStyledText;
	private List mSuggestionList;
	/**
	 * Milliseconds to wait after the last modification before suggestions are rebuilt.
	 */
	private static final int mDebounceDelay = 100;
	/**
	 * Pending debounced rebuild; it sets itself back to null once it has run.
	 */
	private Runnable mUpdateSuggestionsRunnable;
	private Shell mSuggestionShell;
	private Display mDisplay;
	FLogger mLogger = FLoggerFactory.getLogger(getClass());

	public FAutoComplete(StyledText pRunningStyledText) {
		this.mRunningStyledText = pRunningStyledText;
	}

	public void setLineAutoComplete() {
		readCommandsFromFile();
		mDisplay = mRunningStyledText.getDisplay();
		Shell tShell = mRunningStyledText.getShell();
		// Each modification cancels the pending rebuild with timerExec(-1, ...) and schedules a
		// new one, so two keystrokes 50 ms apart cause a single rebuild 100 ms after the second.
		mRunningStyledText.addListener(SWT.Modify, event -> {
			if (mUpdateSuggestionsRunnable != null) {
				mDisplay.timerExec(-1, mUpdateSuggestionsRunnable);
			}
			mUpdateSuggestionsRunnable = () -> {
				updateSuggestions(mRunningStyledText);
				mUpdateSuggestionsRunnable = null;
			};
			mDisplay.timerExec(mDebounceDelay, mUpdateSuggestionsRunnable);
		});
		mRunningStyledText.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// The list exists only after the first rebuild, and each rebuild disposes the
				// previous shell, so keys are ignored while there is no live list.
				if (mSuggestionList == null || mSuggestionList.isDisposed()) {
					return;
				}
				// Down moves focus into a non-empty list and selects its first item; in the list,
				// any key other than Down sends focus back to the text.
				if (e.keyCode == SWT.ARROW_DOWN && mSuggestionList.getItemCount() > 0) {
					mSuggestionList.setFocus();
					mSuggestionList.addKeyListener(new KeyAdapter() {
						@Override
						public void keyPressed(KeyEvent e) {
							if (e.keyCode != SWT.ARROW_DOWN) {
								mRunningStyledText.setFocus(); // Set focus back to StyledText
							}
						}
					});
					mSuggestionList.setSelection(0);
				}
				else if (e.keyCode == SWT.CR || e.keyCode == SWT.LF) {
					updateSuggestions(mRunningStyledText);
				}
			}
		});
		// The popup is a separate shell, so it is disposed together with the editor's shell.
		tShell.addDisposeListener(e -> {
			if (mSuggestionShell != null && !mSuggestionShell.isDisposed()) {
				mSuggestionShell.dispose();
			}
		});
	}

	public void closeAutoComplete() {
		mCommands = new HashSet<>();
	}

	private void updateSuggestions(StyledText pText) {
		// Each call disposes the previous popup and builds a fresh shell and list, parented to the
		// currently active shell.
		if (mSuggestionShell != null && !mSuggestionShell.isDisposed()) {
			mSuggestionShell.dispose();
		}
		Shell tShell = Display.getDefault().getActiveShell();
		mSuggestionShell = new Shell(tShell, SWT.NO_TRIM | SWT.ON_TOP | SWT.NO_FOCUS);
		mSuggestionShell.setLayout(new FillLayout());
		mSuggestionShell.setMaximumSize(380, 280);
		mSuggestionList = new List(mSuggestionShell, SWT.V_SCROLL);
		// Case-insensitive prefix match on the text before the caret; an empty prefix matches
		// nothing, so the popup stays hidden.
		String tInput = getCurrentLineText(pText).toLowerCase();
		mSuggestionList.removeAll();
		if (!tInput.isEmpty()) {
			for (String tCommand : mCommands) {
				if (tCommand.toLowerCase().startsWith(tInput)) {
					mSuggestionList.add(tCommand);
				}
			}
		}
		if (mSuggestionList.getItemCount() > 0) {
			int tLineIndex = pText.getLineAtOffset(pText.getCaretOffset());
			Point tLineStartLocation = pText.getLocationAtOffset(pText.getOffsetAtLine(tLineIndex));
			Point tDisplayLocation = pText.toDisplay(tLineStartLocation);
			// Placed two line heights below the start of the caret's line, in display coordinates.
			mSuggestionShell.setLocation(tDisplayLocation.x, tDisplayLocation.y + 2 * pText.getLineHeight());
			mSuggestionList.setVisible(true);
			mSuggestionShell.setVisible(true);
			mSuggestionShell.redraw();
			// More than ten matches get fixed 380 by 280 bounds, the same as the shell's maximum
			// size.
			if (mSuggestionList.getItemCount() > 10) {
				mSuggestionShell.setBounds(tDisplayLocation.x, tDisplayLocation.y + 2 * pText.getLineHeight(), 380, 280);
			}

		} else {
			mSuggestionList.setVisible(false);
			mSuggestionShell.setVisible(false);
		}
		mSuggestionList.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.CR || e.keyCode == SWT.LF) {
					selectSuggestion(pText, mSuggestionList, mSuggestionShell);
				}
				else if (e.keyCode == SWT.ESC) {
					mSuggestionList.setVisible(false);
					mSuggestionShell.setVisible(false);
					pText.setFocus();
				}
			}
		});
		mSuggestionList.addListener(SWT.MouseDoubleClick, event -> {
			selectSuggestion(pText, mSuggestionList, mSuggestionShell);
		});
	}

	private void selectSuggestion(StyledText pText, List pSuggestionList, Shell pSuggestionShell) {
		// Replaces the text from the start of the caret's line up to the caret with the selected
		// command, then appends a line separator at the end of the whole text.
		String tSelectedText = pSuggestionList.getSelection()[0];
		int tCursorPosition = pText.getCaretOffset();
		int tCurrentLineStart = pText.getOffsetAtLine(pText.getLineAtOffset(tCursorPosition));
		pText.replaceTextRange(tCurrentLineStart, tCursorPosition - tCurrentLineStart, tSelectedText);
		pText.append(System.lineSeparator());
		pSuggestionList.setVisible(false);
		pSuggestionShell.setVisible(false);
		pText.setFocus();
		if (pText.isTextSelected()) {
			pText.setCaretOffset(tCursorPosition + tSelectedText.length() + 1);
		} else {
			pText.setCaretOffset(tCursorPosition + pText.getText().length() + 1);
		}
	}

	//Get the text from the current line
	private static String getCurrentLineText (StyledText pText){
		int tCursorPosition = pText.getCaretOffset();
		int tLineIndex = pText.getLineAtOffset(tCursorPosition);
		int tLineStart = pText.getOffsetAtLine(tLineIndex);
		// StyledText.getText(start, end) includes end, so caret minus one returns the characters
		// before the caret: a line starting at 10 with the caret at 13 gives offsets 10 to 12. A
		// caret at the line start gives "".
		if(tCursorPosition -1 >= tLineStart){
			return pText.getText(tLineStart, tCursorPosition-1);
		}
		return "";
	}

	private void readCommandsFromFile() {
		// Every line of each file in user.dir/data/defaults/autocomplete is trimmed and added, and
		// duplicates collapse in the set. An unreadable entry is logged and skipped.
		if (mCommands.isEmpty()) {
            Path tPath = Paths.get(System.getProperty("user.dir"), "data", "defaults", "autocomplete").toAbsolutePath().normalize();
			if (Files.isDirectory(tPath)) {
				try (DirectoryStream<Path> tStream = Files.newDirectoryStream(tPath)) {
					for (Path tEntry : tStream) {
						try (BufferedReader tReader = new BufferedReader(new FileReader(tEntry.toFile()))) {
							String tLine;
							while ((tLine = tReader.readLine()) != null) {
								mCommands.add(tLine.trim());
							}
						} catch (IOException e) {
							mLogger.warn("Skipped " + tEntry + " Not a valid file");
						}
					}
				} catch (IOException e) {
					mLogger.warn("Error reading directory: " + e.getMessage());
				}
			} else {
				System.err.println("The specified path is not a directory.");
				mLogger.warn("The specified path is not a directory.");
			}
		}
	}

}
