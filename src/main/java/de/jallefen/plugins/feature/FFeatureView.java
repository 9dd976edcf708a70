package de.jallefen.plugins.feature;

import de.jallefen.object.pfal.FCmdObject;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FControl;
import de.jallefen.util.FBytes;
import de.jallefen.view.widgets.FView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * The view of the feature plugin: a window holding the {@link FFeatureComposite} with the device's features as
 * KEY=VALUE lines (left) and the device's answers (right). "Read" asks the device with <code>$PFAL,Cnf.Show</code>,
 * "Set" writes each line with <code>$PFAL,Cnf.Set,KEY=VALUE</code>. The commands run off the UI thread, because the
 * command handler waits for the answer. The view also offers the hex dump that the console uses for its details line.
 */
public class FFeatureView extends FView {

	private FFeatureComposite mComposite;
	private Button mReadButton;
	private Button mSetButton;

	/**
	 * Opens the view, or restores it from a saved view node.
	 *
	 * @param pControl the control of the view ({@link FFeatureControl}).
	 * @param pSaved the saved view node, or <code>null</code> for a new view.
	 */
	public FFeatureView(final FControl pControl, final FNode pSaved) {
		super(pControl, pSaved, SWT.MAX | SWT.MIN | SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
		setText("Features");
		if (pSaved == null) {
			getConfigNode().putProperty("plugin", pControl.getPlugin().getName());
			getConfigNode().putProperty("create", "feature_show");
			setSize(400, 340);
		}
	}

	@Override
	protected void createContents() {
		setLayout(new GridLayout(1, false));
		mComposite = new FFeatureComposite(this, SWT.NONE);
		mComposite.setLayoutData(new GridData(385, 250));
		Composite tButtons = new Composite(this, SWT.NONE);
		tButtons.setLayout(new GridLayout(2, true));
		mReadButton = new Button(tButtons, SWT.PUSH);
		mReadButton.setText("Read");
		mReadButton.setToolTipText("Reads the features of the device ($PFAL,Cnf.Show)");
		mReadButton.addListener(SWT.Selection, pEvent -> readFeatures());
		mSetButton = new Button(tButtons, SWT.PUSH);
		mSetButton.setText("Set");
		mSetButton.setToolTipText("Writes each KEY=VALUE line to the device ($PFAL,Cnf.Set)");
		mSetButton.addListener(SWT.Selection, pEvent -> setFeatures());
	}

	/**
	 * Reads the features of the device into the left text ("Read" button).
	 */
	public void readFeatures() {
		mComposite.getTextRight().setText("");
		run(List.of("$PFAL,Cnf.Show"), true);
	}

	/**
	 * Writes each KEY=VALUE line of the left text to the device ("Set" button).
	 */
	public void setFeatures() {
		List<String> tCommands = new ArrayList<>();
		for (String tLine : mComposite.getTextLeft().getText().split("\\R")) {
			if (tLine.trim().contains("=")) {
				tCommands.add("$PFAL,Cnf.Set," + tLine.trim());
			}
		}
		mComposite.getTextRight().setText("");
		run(tCommands, false);
	}

	private void run(final List<String> pCommands, final boolean pRead) {
		runCommands(this, ((FFeatureControl) getControl())::writeCrcCommand, pCommands, pRead, mComposite.getTextLeft(),
				mComposite.getTextRight(), mReadButton, mSetButton);
	}

	/**
	 * Sends the commands in turn on a worker thread (the command handler waits for each answer) and shows the
	 * answers in the right text; the answer lines of a read fill the left text. The feature and D2Sphere pages use it.
	 *
	 * @param pView the view showing the texts.
	 * @param pSend sends one command to the device and gives its answer, <code>null</code> with no port linked.
	 * @param pCommands the commands.
	 * @param pRead <code>true</code> to fill the left text with the answer lines.
	 * @param pLeft the settings text.
	 * @param pRight the answers text.
	 * @param pButtons the buttons disabled while the commands run.
	 */
	public static void runCommands(final FView pView, final Function<String, FCmdObject> pSend, final List<String> pCommands,
			final boolean pRead, final Text pLeft, final Text pRight, final Button... pButtons) {
		enableButtons(pButtons, false);
		Thread tThread = new Thread(() -> {
			final StringBuilder tSettings = new StringBuilder();
			final StringBuilder tAnswers = new StringBuilder();
			for (String tCommand : pCommands) {
				FCmdObject tCmd = pSend.apply(tCommand);
				tAnswers.append(tCommand).append(": ").append(result(tCmd)).append('\n');
				if (tCmd != null) {
					for (Object tData : tCmd.mData) {
						String tLine = String.valueOf(tData).replaceFirst("^\\$", "");
						(pRead ? tSettings : tAnswers).append(tLine).append('\n');
					}
				}
			}
			if (!pView.isDisposed()) {
				pView.getDisplay().asyncExec(() -> {
					if (pView.isDisposed()) {
						return;
					}
					if (pRead && tSettings.length() > 0) {
						pLeft.setText(tSettings.toString());
					}
					pRight.setText(tAnswers.toString());
					enableButtons(pButtons, true);
				});
			}
		}, pView.getText() + "-pfal");
		tThread.setDaemon(true);
		tThread.start();
	}

	private static String result(final FCmdObject pCmd) {
		if (pCmd == null) {
			return "no port linked";
		}
		if (pCmd.mSuccess == FCmdObject.sCMD_SUCCESS) {
			return "SUCCESS";
		}
		return pCmd.mSuccess == FCmdObject.sCMD_ERROR ? "ERROR" : "no answer";
	}

	private static void enableButtons(final Button[] pButtons, final boolean pEnabled) {
		for (Button tButton : pButtons) {
			tButton.setEnabled(pEnabled);
		}
	}

	/**
	 * Writes bytes as upper case hex digits.
	 *
	 * @param pBytes the bytes.
	 * @param pSeparator the text between two bytes, e.g. " ".
	 * @return the hex digits, e.g. "24 50 46" for "$PF" and " ".
	 */
	public static String bytesToHex(final byte[] pBytes, final String pSeparator) {
		return FBytes.bytesToHex(pBytes, pSeparator);
	}
}
