package de.jallefen.plugins.console;

import de.jallefen.object.tree.FNode;

import org.eclipse.swt.widgets.Composite;

/**
 * What a {@link FSimpleConsolePane} is made with: where it sits, its console view and the
 * profile node that keeps its settings.
 */
public class FSimpleConsolePaneParameter {

	/** The composite the pane is placed in (the sash form of the console). */
	public final Composite mParent;

	/** The SWT style of the pane. */
	public final int mStyle;

	/** The console view the pane belongs to. */
	public final FConsoleView mConsole;

	/** The caption of the pane, e.g. "Console 1". */
	public final String mCaption;

	/** The node the pane keeps its settings in (<code>panels/&lt;n&gt;</code> of the view). */
	public final FNode mConfigNode;

	/** The saved pane node when the pane is restored from a profile, else <code>null</code>. */
	public final FNode mSaved;

	/**
	 * @param pParent the composite the pane is placed in.
	 * @param pStyle the SWT style of the pane.
	 * @param pConsole the console view the pane belongs to.
	 * @param pCaption the caption of the pane.
	 * @param pConfigNode the node the pane keeps its settings in.
	 * @param pSaved the saved pane node, or <code>null</code> for a new pane.
	 */
	public FSimpleConsolePaneParameter(Composite pParent, int pStyle, FConsoleView pConsole, String pCaption,
			FNode pConfigNode, FNode pSaved) {
		mParent = pParent;
		mStyle = pStyle;
		mConsole = pConsole;
		mCaption = pCaption;
		mConfigNode = pConfigNode;
		mSaved = pSaved;
	}
}
