package de.jallefen.plugins.feature;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class FFeatureComposite extends Composite {
    private final Text mTextLeft;
    private final Text mTextRight;

    public FFeatureComposite(Composite parent, int style) {
        super(parent, style);
        mTextLeft = new Text(this, SWT.BORDER);
        mTextLeft.setBounds(0, 10, 169, 237);

        mTextRight = new Text(this, SWT.BORDER);
        mTextRight.setBounds(206, 10, 175, 237);
    }

    @Override
    protected void checkSubclass() {
    }
}
