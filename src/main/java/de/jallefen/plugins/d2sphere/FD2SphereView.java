package de.jallefen.plugins.d2sphere;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FControl;
import de.jallefen.plugins.feature.FFeatureView;
import de.jallefen.view.widgets.FView;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * The view of the D2Sphere plugin: a window holding the {@link FD2SphereComposite} with the device's D2Sphere
 * settings as KEY=VALUE lines (left) and the device's answers (right). "Read" asks the device for each key with
 * <code>$PFAL,Cnf.Get,KEY</code>, "Set" writes each line with <code>$PFAL,Cnf.Set,KEY=VALUE</code>. The commands run
 * off the UI thread, because the command handler waits for the answer.
 */
public class FD2SphereView extends FView {

	/** The setting shown when the left text is empty: the server connection of the device. */
	public static final String sDEFAULT_KEYS = "TCP.CLIENT.CONNECT";

	private FD2SphereComposite mComposite;
	private Button mReadButton;
	private Button mSetButton;

	/**
	 * Opens the view, or restores it from a saved view node.
	 *
	 * @param pControl the control of the view ({@link FD2SphereControl}).
	 * @param pSaved the saved view node, or <code>null</code> for a new view.
	 */
	public FD2SphereView(final FControl pControl, final FNode pSaved) {
		super(pControl, pSaved, SWT.MAX | SWT.MIN | SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
		setText("D2Sphere");
		if (pSaved == null) {
			getConfigNode().putProperty("plugin", pControl.getPlugin().getName());
			getConfigNode().putProperty("create", "d2sphere_show");
			setSize(400, 340);
		}
	}

	@Override
	protected void createContents() {
		setLayout(new GridLayout(1, false));
		mComposite = new FD2SphereComposite(this, SWT.NONE);
		mComposite.setLayoutData(new GridData(385, 250));
		mComposite.getTextLeft().setText(sDEFAULT_KEYS);
		Composite tButtons = new Composite(this, SWT.NONE);
		tButtons.setLayout(new GridLayout(2, true));
		mReadButton = new Button(tButtons, SWT.PUSH);
		mReadButton.setText("Read");
		mReadButton.setToolTipText("Reads each setting of the left text from the device ($PFAL,Cnf.Get)");
		mReadButton.addListener(SWT.Selection, pEvent -> readSettings());
		mSetButton = new Button(tButtons, SWT.PUSH);
		mSetButton.setText("Set");
		mSetButton.setToolTipText("Writes each KEY=VALUE line to the device ($PFAL,Cnf.Set)");
		mSetButton.addListener(SWT.Selection, pEvent -> setSettings());
	}

	/**
	 * Reads the settings named in the left text (the part before '=' of each line) from the device ("Read" button).
	 */
	public void readSettings() {
		List<String> tCommands = new ArrayList<>();
		String tText = mComposite.getTextLeft().getText().trim();
		for (String tLine : (tText.isEmpty() ? sDEFAULT_KEYS : tText).split("\\R")) {
			String tKey = tLine.split("=", 2)[0].trim();
			if (!tKey.isEmpty()) {
				tCommands.add("$PFAL,Cnf.Get," + tKey);
			}
		}
		mComposite.getTextRight().setText("");
		run(tCommands, true);
	}

	/**
	 * Writes each KEY=VALUE line of the left text to the device ("Set" button).
	 */
	public void setSettings() {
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
		FFeatureView.runCommands(this, ((FD2SphereControl) getControl())::writeCrcCommand, pCommands, pRead,
				mComposite.getTextLeft(), mComposite.getTextRight(), mReadButton, mSetButton);
	}
}
