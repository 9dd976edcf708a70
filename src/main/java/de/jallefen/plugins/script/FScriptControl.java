package de.jallefen.plugins.script;

import de.jallefen.com.FLink;
import de.jallefen.com.FParserSeparator;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.FSingleViewControl;
import de.jallefen.view.FViewManager;
import de.jallefen.view.widgets.FView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.eclipse.swt.graphics.Rectangle;

/**
 * Control of a script console: one downlink toward the port; the lines it receives go to the console.
 */
public class FScriptControl extends FSingleViewControl {

	private final FScriptPlugin mPlugin;

	private final FLink mDownLink;

	private volatile Consumer<String> mLineListener;

	/**
	 * @param pPlugin associated plugin
	 * @param pSaved the saved configuration node, null for a new view
	 */
	public FScriptControl(FPlugin pPlugin, FNode pSaved) {
		super(pPlugin, pSaved);
		mPlugin = (FScriptPlugin) pPlugin;
		mDownLink = new FLink(new FParserSeparator() {
			public void useString(String pString) {
				Consumer<String> tListener = mLineListener;
				if (tListener != null) {
					tListener.accept(pString);
				}
			}
		});
		addDownlink(mDownLink);
		setView(new FScripConsoleView(this, "Script", pSaved));
		FView tView = getView();
		tView.setCaption(tView.getCaption() + " " + mPlugin.getViewCounter());
		mPlugin.setViewCounter(mPlugin.getViewCounter() + 1);
		Rectangle tBounds = tView.getBounds();
		if (pSaved == null) {
			tView.getConfigNode().putProperty("plugin", pPlugin.getName());
			tView.getConfigNode().putProperty("create", "script_show");
			tView.setSize(600, 500);
			FViewManager.getManager().addView(tView);
		} else {
			FViewManager.getManager().addView(tView, tBounds.x, tBounds.y);
		}
	}

	/**
	 * @param pListener gets each line the port sends (on the port's thread), null for none
	 */
	public void setLineListener(Consumer<String> pListener) {
		mLineListener = pListener;
	}

	/**
	 * Sends a text to the port.
	 *
	 * @param pText the text, sent as it is
	 * @return false if no port is linked
	 * @throws IOException if the port fails
	 */
	public boolean send(String pText) throws IOException {
		if (!mDownLink.isAttached()) {
			return false;
		}
		mDownLink.send(pText.getBytes(StandardCharsets.ISO_8859_1));
		return true;
	}
}
