package de.jallefen.ui.swt;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * A vertical list of {@link FImageListItem}s (an image with a caption each), e.g. the sections of a settings dialog.
 */
public class FImageList extends Composite {

  /**
   * Creates an empty list.
   * @param pParent the parent composite.
   * @param pStyle the SWT style bits of the composite.
   */
  public FImageList(Composite pParent, int pStyle) {
    super(pParent, pStyle);
    setLayout(new GridLayout(1, false));
    setBackground(pParent.getBackground());
  }
}
