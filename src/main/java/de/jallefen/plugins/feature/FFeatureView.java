package de.jallefen.plugins.feature;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FControl;
import de.jallefen.util.FBytes;
import de.jallefen.view.widgets.FView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;

/**
 * The view of the feature plugin: a window holding the {@link FFeatureComposite}. It also offers the hex
 * dump that the console uses for its details line.
 */
public class FFeatureView extends FView {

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
			setSize(400, 300);
		}
	}

	@Override
	protected void createContents() {
		setLayout(new FillLayout());
		new FFeatureComposite(this, SWT.NONE);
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
