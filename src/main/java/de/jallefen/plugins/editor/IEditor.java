package de.jallefen.plugins.editor;

import de.jallefen.app.swt.FSwtAction;
import de.jallefen.com.FDataConsumer;
import de.jallefen.com.FLink;
import de.jallefen.view.IView;

import java.io.File;

import org.eclipse.swt.custom.StyledText;

/**
 * The configuration editor as other views see it ({@link FEditorView}): its tabs, files, the
 * commands it sends to the device, and the answer to the last command, which a console shows
 * when one of its panes filters for PFAL lines.
 */
public interface IEditor extends IView {

	/**
	 * @return the answer the device gave to the last command the editor sent.
	 */
	String getResponse();

	/**
	 * Forgets the answer to the last command, once it was shown.
	 */
	void nullifyResponce();

	/**
	 * Runs an action of the editor's tool bar or menu.
	 *
	 * @param pAction the action.
	 */
	void actionPerformed(FSwtAction pAction);

	/**
	 * Opens a new, empty editor tab.
	 */
	void addNewTab();

	/**
	 * Pauses the sending of the configuration.
	 */
	void applyPause();

	/**
	 * Ends the pause of the sending.
	 */
	void applyPauseReset();

	/**
	 * Clears a text of the editor.
	 *
	 * @param pEditor the text.
	 */
	void clear(StyledText pEditor);

	/**
	 * Sends a line down the link toward the device.
	 *
	 * @param pString the line.
	 */
	void downLinkSend(String pString);

	/**
	 * @return the link toward the device.
	 */
	FLink getDownLink();

	/**
	 * @return the consumer of the data coming from the device, or <code>null</code>.
	 */
	FDataConsumer getDownParser();

	/**
	 * @return the link toward other views.
	 */
	FLink getUpLink();

	/**
	 * Asks for a file and opens it in a tab.
	 */
	void openFile();

	/**
	 * Reads the configuration of the device into a tab.
	 */
	void readConfig();

	/**
	 * Saves a text to its file.
	 *
	 * @param pEditor the text.
	 */
	void save(StyledText pEditor);

	/**
	 * Asks for a file and saves a text to it.
	 *
	 * @param pEditor the text.
	 */
	void saveAs(StyledText pEditor);

	/**
	 * Names the current tab after a file.
	 *
	 * @param pFile the file.
	 */
	void setTabTitle(File pFile);

	/**
	 * Names the current tab.
	 *
	 * @param pTitle the title.
	 */
	void setTabTitle(String pTitle);

	/**
	 * Replaces a text of the editor.
	 *
	 * @param pEditor the text widget.
	 * @param pString the new text.
	 */
	void setText(StyledText pEditor, String pString);

	/**
	 * Starts sending a text to the device line by line.
	 *
	 * @param pStyledText the text.
	 */
	void startLoading(StyledText pStyledText);

	/**
	 * Stops the sending.
	 */
	void stopLoading();

	/**
	 * Brings the menu up to date with the editor's state.
	 */
	void updateMenu();
}
