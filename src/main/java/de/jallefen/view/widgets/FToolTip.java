package de.jallefen.view.widgets;

import de.jallefen.app.swt.FSwtApp;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Class creates a tooltip window which allows to display more information of a
 * selected item(node) in the main window
 */

public class FToolTip {

	private Shell mTip = null;

	/**
	 * Default Constructor Initializes the toolTipShell
	 */
	public FToolTip() {
		init();
	}

	/**
	 * Creates the tooltip shell if there is none yet or the old one was
	 * disposed, and lays it out.
	 */
	public void init() {
		Display tDisplay = FSwtApp.SwtApp.getDisplay();
		GridLayout layout = new GridLayout(1, false);

		// A new top-level shell is created on every call and becomes the parent of any newly
		// created tooltip.
		Shell pShell = new Shell(tDisplay);
		pShell.setLayout(layout);

		// Only a missing or disposed tooltip is replaced; an existing one keeps its contents and
		// is only laid out again.
		if ((mTip == null) || (mTip.isDisposed() == true)) {
			mTip = new Shell(pShell, SWT.CLOSE | SWT.TOOL);

		}
		GridData tGrid = new GridData(SWT.FILL, SWT.FILL, true, true);
		mTip.setLayout(layout);
		mTip.setLayoutData(tGrid);
		mTip.pack();
	}

	public void setVisible() {
		// A disposed shell cannot be shown, so it is rebuilt first.
		if (mTip.isDisposed() == true) {
			init();
			mTip.setVisible(true);
		} else {
			mTip.setVisible(true);
		}
	}

	/**
	 * Method updates the location of the ToolTip shell
	 * 
	 * @param pX
	 *            X-position of the ToolTip shell
	 * @param pY
	 *            Y-position of the ToolTip shell
	 */
	public void setLocation(int pX, int pY) {
		// The bounds follow the preferred size of the current contents, so fill the tooltip before
		// positioning it.
		Point tSize = mTip.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		mTip.setBounds(pX, pY, tSize.x, tSize.y);
	}

	/**
	 * Method to hide a ToolTip 
	 */
	public void dispose() {
		// This only hides the shell. It stays alive and setVisible shows it again.
		mTip.setVisible(false);
	}

	/**
	 * @return Returns the tooltip shell
	 */
	public Shell getInfoShell() {
		return mTip;
	}

	public void pack() {
		mTip.pack();
	}

}
