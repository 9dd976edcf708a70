package de.jallefen.plugins.feature;

import de.jallefen.object.pfal.FCmdObject;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FControl;
import de.jallefen.util.FBytes;
import de.jallefen.view.widgets.FView;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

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
	 * @return the composite with the feature and answer texts.
	 */
	public FFeatureComposite getComposite() {
		return mComposite;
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

	/** Sends the commands in turn on a worker thread and shows the answers; the answer lines of a read fill the left text. */
	private void run(final List<String> pCommands, final boolean pRead) {
		final FFeatureControl tControl = (FFeatureControl) getControl();
		enableButtons(false);
		Thread tThread = new Thread(() -> {
			final StringBuilder tFeatures = new StringBuilder();
			final StringBuilder tAnswers = new StringBuilder();
			for (String tCommand : pCommands) {
				FCmdObject tCmd = tControl.writeCrcCommand(tCommand);
				tAnswers.append(tCommand).append(": ").append(result(tCmd)).append('\n');
				if (tCmd != null) {
					for (Object tData : tCmd.mData) {
						String tLine = String.valueOf(tData).replaceFirst("^\\$", "");
						(pRead ? tFeatures : tAnswers).append(tLine).append('\n');
					}
				}
			}
			if (!isDisposed()) {
				getDisplay().asyncExec(() -> {
					if (isDisposed()) {
						return;
					}
					if (pRead) {
						mComposite.getTextLeft().setText(tFeatures.toString());
					}
					mComposite.getTextRight().setText(tAnswers.toString());
					enableButtons(true);
				});
			}
		}, "feature-pfal");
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

	private void enableButtons(final boolean pEnabled) {
		mReadButton.setEnabled(pEnabled);
		mSetButton.setEnabled(pEnabled);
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
