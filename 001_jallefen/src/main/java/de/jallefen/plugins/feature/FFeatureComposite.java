/*
 * Builds an SWT composite with two bordered text fields side by side at fixed pixel bounds: the
 * left one at x 0 and the right one at x 206, both starting at y 10 and 237 pixels tall.
 */
package de.jallefen.plugins.feature;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class FFeatureComposite extends Composite {

	private Text mTextLeft;
	private Text mTextRight;
	
	public FFeatureComposite(Composite pParent, int pStyle) {
		super(pParent, pStyle);

		this.mTextLeft = new Text(this, SWT.BORDER);
		this.mTextLeft.setBounds(0, 10, 169, 237);
		
		
		this.mTextRight = new Text(this, SWT.BORDER);
		this.mTextRight.setBounds(206, 10, 175, 237);
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
