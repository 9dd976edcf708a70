/*
 * SWT composite holding two bordered text fields side by side at fixed pixel bounds, with no
 * layout manager.
 */
package de.jallefen.plugins.wizard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class FWizardComposite extends Composite {

    private final Text mext;
  private final Text mext2;

  /**
     * Create the composite.
     */
    public FWizardComposite (Composite parent, int style){
        super(parent, style);
        mext = new Text (this, SWT.BORDER);
        // The left field spans x 0 to 169 and the right one starts at x 206, which leaves a
        // 37-pixel gap.
        mext.setBounds(0, 10, 169, 237);
      mext2 = new Text(this, SWT.BORDER);
      mext2.setBounds(206, 10, 175, 237);
    }

    @Override
    protected void checkSubclass () {
        // Disable the check that prevents subclassing of SWT components
    }
}
