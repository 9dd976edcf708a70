/*
 * Abstract view that adds nothing to FView: each of its four constructors hands its arguments
 * straight to the matching FView constructor, so numbering, saved bounds and createContents behave
 * exactly as there.
 */
package de.jallefen.view.widgets;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FControl;

import org.eclipse.swt.widgets.Shell;

public abstract class FSimpleView extends FView {

	public FSimpleView(FControl pControl, int pDecorations) {
		super(pControl, pDecorations);
	}
	
	public FSimpleView(FControl pControl, FNode pSaved, int pDecorations) {
		super(pControl, pSaved, pDecorations);
	}
	
	public FSimpleView(Shell pParent, FControl pControl, int pDecorations) {
		super(pParent, pControl, pDecorations);
	}
	
	public FSimpleView(Shell pParent, FControl pControl, FNode pSaved, int pDecorations) {
		super(pParent, pControl, pSaved, pDecorations);
	}
}
