/*
 * Lays out two bordered text fields side by side at fixed pixel bounds, and overrides
 * checkSubclass with an empty body so SWT allows subclassing Composite.
 */
package de.jallefen.plugins.device;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class FDeviceComposite extends Composite {
	private final Text mext = new Text(this, SWT.BORDER);
	private final Text mext_1;

	public FDeviceComposite(Composite parent, int style) {
		super(parent, style);
		mext.setBounds(0, 10, 169, 237);
		
		mext_1 = new Text(this, SWT.BORDER);
		mext_1.setBounds(206, 10, 175, 237);
	}
	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
