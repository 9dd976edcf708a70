/*
 * Shows an action as a canvas placed on a toolbar's canvas, taking its normal and hover images
 * from the image registry and running the action when the mouse button is released. The item
 * starts hidden and, if a normal image exists, sized to that image. Its two images are disposed
 * along with the widget.
 */
package de.jallefen.app.swt;

import de.jallefen.util.FImageRegistry;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class FSwtToolItem extends Canvas {

	private final FSwtAction mAction;
	private final int mIndex;
	
	private Image mImage;
	private Image mHoverImage;

	/**
	 * pStyle is not used; this form passes SWT.NO_BACKGROUND and index -1.
	 */
	public FSwtToolItem(FSwtToolbar pToolbar, FSwtAction pAction, int pStyle) {
		this(pToolbar, pAction, SWT.NO_BACKGROUND, -1);
	}
	
	public FSwtToolItem(FSwtToolbar pToolbar, FSwtAction pAction, int pStyle, int pIndex) {
		super(pToolbar.getCanvas(), pStyle);
		
		mAction = pAction;
		mIndex = pIndex;
		
		loadImages();

		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				if (mImage != null)
					mImage.dispose();
				if (mHoverImage != null)
					mHoverImage.dispose();
			}
		});
		
		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				GC tGC = e.gc;
				// Only the hover image is painted, at the item's top-left corner.
				if (mHoverImage != null)
					tGC.drawImage(mHoverImage, 0, 0);
			}
		});
		
		Listener l = new Listener() {
			public void handleEvent(Event e) {
				switch (e.type) {
					// The action's run goes through the action manager to the callbacks registered
					// for its name; MouseDown and MouseMove also reach this listener but do
					// nothing.
					case SWT.MouseUp : 
						mAction.run();
						break;
					default :
						break;
				}
			}
		};

		addListener(SWT.MouseDown, l);
		addListener(SWT.MouseUp, l);
		addListener(SWT.MouseMove, l);

		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent event) {
				switch (event.keyCode) {
					case SWT.ESC:
				}
			}
		});
		
		if (mImage != null)
			setSize(mImage.getBounds().width, mImage.getBounds().height);
		
		setVisible(false);
	}
	
	private void loadImages() {
		FImageRegistry tRegistry = FImageRegistry.getInstance();
		mAction.getActionDefinitionId();
		// The definition id equals the action name, which matches the keys under which the action
		// manager registered the tool icons.
		mImage = tRegistry.getImage(mAction.getActionDefinitionId() + "#toolicon1");	
		mHoverImage = tRegistry.getImage(mAction.getActionDefinitionId() + "#toolicon2");
	}
	
	public void setHotImage(Image pImage) {
		mHoverImage = pImage;
	}
	
	public Image getHoverImage() {
		return mHoverImage;
	}
	
	public void setImage(Image pImage) {
		mImage = pImage;
	}
	
	public Image getImage() {
		return mImage;
	}

	public FSwtAction getAction() {
		return mAction;
	}

	public int getIndex() {
		return mIndex;
	}
	
	/**
	 * Reports the normal image's bounds rather than the widget's position, or an empty rectangle
	 * when there is no image.
	 */
	public Rectangle getBounds() {
		return (mImage == null) ? new Rectangle(0, 0, 0, 0) : mImage.getBounds();
	}

}
