/*
 * Draws a frame from eight images around the edges of this composite and keeps children inside its
 * 5-pixel border. The constructor registers the images under fixed keys from the images/group
 * folder below the application data path. The paint listener fetches them by those keys on every
 * paint. getClientArea and computeTrim account for the border on each side.
 */
package de.jallefen.view.widgets;

import de.jallefen.app.FApp;
import de.jallefen.util.FImageRegistry;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

public class FGroup extends Composite {
	public FGroup(Composite pParent, int pStyle) {
		super(pParent, pStyle);
		FImageRegistry tRegistry = FImageRegistry.getInstance();
		tRegistry.addImage("edge_leftup", FApp.App.getPath("data")
				+ "images/group/edge_leftup.png");
		tRegistry.addImage("edge_left", FApp.App.getPath("data")
				+ "images/group/edge_left.png");
		tRegistry.addImage("edge_leftbottom", FApp.App.getPath("data")
			+ "images/group/edge_leftbottom.png");
		tRegistry.addImage("edge_up", FApp.App.getPath("data")
			+ "images/group/edge_up.png");
		tRegistry.addImage("edge_bottom", FApp.App.getPath("data")
				+ "images/group/edge_bottom.png");
		tRegistry.addImage("edge_rightup", FApp.App.getPath("data")
				+ "images/group/edge_rightup.png");
		tRegistry.addImage("edge_right", FApp.App.getPath("data")
				+ "images/group/edge_right.png");
		tRegistry.addImage("edge_rightbottom", FApp.App.getPath("data")
			+ "images/group/edge_rightbottom.png");
		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				try {
					Point tPoint = getSize();
					// Corner images are drawn unscaled. Side images are stretched from a 5x1 or
					// 1x5 source strip to fill the gap between corners. Example: at size 100x60
					// the left strip lands at (0,5), stretched to 5x50.
					e.gc.drawImage(tRegistry.getImage("edge_leftup"), 0, 0);
					e.gc.drawImage(tRegistry.getImage("edge_leftbottom"),
							0, tPoint.y-5);
					e.gc.drawImage(tRegistry.getImage("edge_rightup"),
							tPoint.x-5, 0);
					e.gc.drawImage(tRegistry.getImage("edge_rightbottom"),
							tPoint.x-5, tPoint.y-5);
					e.gc.drawImage(tRegistry.getImage("edge_left"), 
							0, 0, 5, 1,
							0, 5, 5, tPoint.y-10);
					e.gc.drawImage(tRegistry.getImage("edge_right"), 
							0, 0, 5, 1,
							tPoint.x-5, 5, 5, tPoint.y-10);
					e.gc.drawImage(tRegistry.getImage("edge_up"), 0, 0, 1, 5, 5,
							0, tPoint.x - 10, 5);
					e.gc.drawImage(tRegistry.getImage("edge_bottom"), 0, 0, 1, 5,
							5, tPoint.y-5, tPoint.x - 10, 5);
				} catch (Exception ex){
					ex.printStackTrace();
				}
			}
		});
	}
	
	public Rectangle getClientArea() {
		// Example: a 100x60 composite yields a client area at (5,5) sized 90x50.
		Rectangle tRect = super.getClientArea();
		tRect.x += 5;
		tRect.y += 5;
		tRect.width -= 10;
		tRect.height -= 10;
		return tRect;
	}

	public Rectangle computeTrim(int x, int y, int width, int height){
		return new Rectangle(x, y, width+10, height+10);
	}
}
