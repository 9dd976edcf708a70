/*
 * Builds an SWT panel with two bordered, multi-line, vertically scrolling text fields side by side
 * at fixed pixel bounds. The right field is read-only, and getters expose both so callers can fill
 * and read them.
 */
package de.jallefen.plugins.feature;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class FFeatureComposite extends Composite {
    private final Text mTextLeft;
    private final Text mTextRight;

    public FFeatureComposite(Composite parent, int style) {
        super(parent, style);
        mTextLeft = new Text(this, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
        mTextLeft.setBounds(0, 10, 169, 237);

        mTextRight = new Text(this, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.READ_ONLY);
        mTextRight.setBounds(206, 10, 175, 237);
    }

    /** @return the left text: the features as KEY=VALUE lines. */
    public Text getTextLeft() {
        return mTextLeft;
    }

    /** @return the right text: the device's answers. */
    public Text getTextRight() {
        return mTextRight;
    }

    /**
     * This empty override lifts SWT's default check, which rejects subclassing Composite outside
     * SWT's own packages.
     */
    @Override
    protected void checkSubclass() {
    }
}
