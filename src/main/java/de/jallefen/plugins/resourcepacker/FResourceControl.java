/*
 * Creates the resource view for a plugin control and registers it with the view manager: without a
 * node the view is added with no coordinates, while a restored node places it at the new view's
 * own bounds.
 */
package de.jallefen.plugins.resourcepacker;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.FSingleViewControl;
import de.jallefen.view.FViewManager;

import org.eclipse.swt.graphics.Rectangle;

public class FResourceControl extends FSingleViewControl {

  public FResourceControl(final FPlugin pPlugin, final FNode pNode) {
    super(pPlugin, pNode);
    setView(new FResourceView(this, pNode));

    if (pNode == null) {
      FViewManager.getManager().addView(getView());
    } else {
      final Rectangle tBounds = getView().getBounds();
      FViewManager.getManager().addView(getView(), tBounds.x, tBounds.y);
    }
  }
}
