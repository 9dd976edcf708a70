package de.jallefen.plugins.d2sphere;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class FD2SphereComposite extends Composite {

	/**
	 * Created in a field initialiser. That runs after super(parent, style), so this is a valid
	 * parent. Both texts use fixed bounds, with no layout.
	 */
	private Text mext = new Text(this, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
	private Text mext_1;
	/**
	 * Create the composite.
	 */
	public FD2SphereComposite(Composite parent, int style) {
		super(parent, style);
		mext.setBounds(0, 10, 169, 237);
		
		// Read-only, so only the code fills it.
		mext_1 = new Text(this, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.READ_ONLY);
		mext_1.setBounds(206, 10, 175, 237);
	}

	/** @return the left text: the settings as KEY=VALUE lines. */
	public Text getTextLeft() {
		return mext;
	}

	/** @return the right text: the device's answers. */
	public Text getTextRight() {
		return mext_1;
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
