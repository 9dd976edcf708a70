package de.jallefen.ui.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * An entry of an {@link FImageList}: an image with a caption beside it, both shown as labels of the item.
 */
public class FImageListItem extends Composite {

  /** the name the entry is known by (not shown) **/
  public final String mName;

  /**
   * Adds an entry at the end of the list.
   * @param pList the list.
   * @param pImage the image, or null.
   * @param pCaption the caption shown.
   * @param pName the name the entry is known by.
   */
  public FImageListItem(FImageList pList, Image pImage, String pCaption, String pName) {
    super(pList, SWT.NONE);
    mName = pName;
    setLayout(new GridLayout(2, false));
    setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    setBackground(pList.getBackground());

    Label tImage = new Label(this, SWT.NONE);
    tImage.setImage(pImage);
    tImage.setBackground(getBackground());
    Label tCaption = new Label(this, SWT.NONE);
    tCaption.setText(pCaption == null ? "" : pCaption);
    tCaption.setBackground(getBackground());
  }
}
