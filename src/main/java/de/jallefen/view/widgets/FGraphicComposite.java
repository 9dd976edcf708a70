/*
 * Hosts a double-buffered canvas and moves or resizes this widget according to the active drag
 * action. makeCanvas must run before any redraw: it installs a FillLayout, the canvas, and a paint
 * listener that routes into doUpdateCanvas. doUpdateCanvas has the client's Paint callback draw
 * into an off-screen image and then copies that image onto the canvas. The update methods queue an
 * UpdateRunnable on the display thread. One lazily built listener forwards mouse and dispose
 * events to the doMouse and doDispose hooks, which share the drag state set on mouse down and
 * cleared on mouse up.
 */
package de.jallefen.view.widgets;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public abstract class FGraphicComposite extends Composite {
	/**
	 * Drag action codes are kept in mMouseState and turned into resize cursors by
	 * setCursorForAction; 0 marks that no action is active.
	 */
	private static final int NONE = 1;
	private static final int MOVE = 1;
	private static final int SIZE_T = 2;
	private static final int SIZE_TL = 3;
	private static final int SIZE_TR = 4;
	private static final int SIZE_B = 5;
	private static final int SIZE_BL = 6;
	private static final int SIZE_BR = 7;
	private static final int SIZE_L = 8;
	private static final int SIZE_R = 9;
	private static final int CLOSE = 10;
	private static final int DOWN = 12;
	private static final int UP = 13;

	/**
	 * Limits that getMouseAction tests the shell-relative point against.
	 */
	private int mw, mh;
	/**
	 * Action chosen at mouse down; doMouseMove only moves or resizes while it is non-zero, and
	 * doMouseUp resets it to 0.
	 */
	private int mMouseState;
	/**
	 * All three are captured in doMouseDown, so every move computes its result from the drag start
	 * rather than adding up per-event steps.
	 */
	private Point mMouseDown, mOrigLocation, mOrigSize;
	private Canvas mCanvas;
	/**
	 * Set by makeCanvas; when true, each redraw fills the buffer with the canvas background before
	 * the client paints.
	 */
	private boolean mCanvasBackground;
	private Paint mCanvasPaint;
	private Listener mListenerHolder;

	/**
	 * Callback passed to makeCanvas that draws the canvas content into the off-screen buffer.
	 */
	public interface Paint {
		/**
		 * @param pGC
		 *            current graphics context on clients off screen image
		 * @param x
		 *            x position
		 * @param y
		 *            y position
		 * @param width
		 *            width
		 * @param height
		 *            height
		 */
		public void paint(GC pGC, int x, int y, int width, int height);
	}

	public FGraphicComposite(Composite pComposite, int pDecorations) {
		super(pComposite, pDecorations);
		addListener(DOWN, getListener());
	}

	/**
	 * @return Canvas for the frame
	 */
	public Canvas getCanvas() {
		return mCanvas;
	}

	/**
	 * Creates the listener on the first call and returns the same instance afterwards, so every
	 * registration shares one dispatcher that forwards each event type to its overridable hook.
	 */
	private Listener getListener() {
		if (mListenerHolder == null) {
			mListenerHolder = new Listener() {
				@Override
				public void handleEvent(Event e) {
					switch (e.type) {
					case SWT.MouseDown:
						doMouseDown(e);
						break;
					case SWT.MouseUp:
						doMouseUp(e);
						break;
					case SWT.MouseMove:
						doMouseMove(e);
						break;
					case SWT.MouseEnter:
						doMouseEnter(e);
						break;
					case SWT.MouseExit:
						doMouseExit(e);
						break;
					case SWT.Dispose:
						doDispose(e);
					}
				}
			};
		}
		return mListenerHolder;
	}

	/**
	 * Attaches the shared listener to the five mouse event types of the given control, so its
	 * mouse activity drives doMouseDown, doMouseMove and doMouseUp.
	 */
	private void addMouseListener(Control c) {
		Listener l = getListener();
		c.addListener(SWT.MouseEnter, l);
		c.addListener(SWT.MouseExit, l);
		c.addListener(SWT.MouseDown, l);
		c.addListener(SWT.MouseUp, l);
		c.addListener(SWT.MouseMove, l);
	}

	/**
	 * Gives this composite a FillLayout and creates the Canvas in it.
	 * 
	 * @param pDrawBackground
	 *            If set, the Background color will be fillrect'd
	 * @param pPaint
	 *            paints the content of the canvas
	 */
	protected void makeCanvas(boolean pDrawBackground, Paint pPaint) {
		// FillLayout makes the single canvas child cover the whole composite.
		this.setLayout(new FillLayout());
		mCanvasBackground = pDrawBackground;
		mCanvasPaint = pPaint;
		// NO_BACKGROUND stops the canvas from being cleared before each paint; the full buffer
		// copied over it makes clearing unneeded and avoids flicker.
		mCanvas = new Canvas(this, SWT.NO_BACKGROUND);
		// Later background fills read the color from the canvas, so it takes over the composite's
		// current colors here.
		mCanvas.setBackground(getBackground());
		mCanvas.setForeground(getForeground());
		mCanvas.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				// Paint events supply their own GC, so doUpdateCanvas draws with it and neither
				// creates nor disposes one.
				doUpdateCanvas(e.gc, e.x, e.y, e.width, e.height);
			}
		});
	}

	/**
	 * Paints into an off screen image and draws it onto the canvas.
	 * 
	 * @param pGC
	 *            the context to draw on, or null to use a new one on the canvas
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 */
	protected void doUpdateCanvas(GC pGC, int x, int y, int width, int height) {
		// Requires makeCanvas to have run, since mCanvas and mCanvasPaint are set only there. The
		// buffer always spans the whole client area, whatever region was requested.
		Rectangle r = mCanvas.getClientArea();
		Image tBufferImage = new Image(FSwtApp.SwtApp.getDisplay(), r);
		GC tBufferGC = new GC(tBufferImage);
		if (mCanvasBackground) {
			tBufferGC.setBackground(mCanvas.getBackground());
			tBufferGC.fillRectangle(r);
		}
		// The client gets the requested region but paints on the full-size buffer, and the whole
		// buffer is then drawn at 0,0.
		mCanvasPaint.paint(tBufferGC, x, y, width, height);
		// A GC created here belongs to this method and is disposed right after drawing; a
		// passed-in GC stays open for its caller.
		GC tGC = pGC != null ? pGC : new GC(mCanvas);
		tGC.drawImage(tBufferImage, 0, 0);
		if (pGC == null)
			tGC.dispose();
		// The buffer image and its GC are created anew on every call and hold native resources, so
		// both are disposed each time.
		tBufferGC.dispose();
		tBufferImage.dispose();
	}

	/**
	 * update the client area
	 **/
	@Override
	public void update() {
		// Does not call the superclass; instead it queues an asynchronous full redraw of the
		// canvas.
		updateCanvas();
	}

	/**
	 * update the client area
	 **/
	public void updateCanvas() {
		UpdateRunnable tRunnable = new UpdateRunnable();
		// asyncExec queues the redraw on the UI thread and returns at once; each call queues its
		// own redraw.
		FSwtApp.SwtApp.getDisplay().asyncExec(tRunnable);
	}

	/**
	 * update the client area and wait until it is done
	 **/
	public void updateCanvasSynchronized() {
		UpdateRunnable tRunnable = new UpdateRunnable();
		// syncExec blocks the caller until the UI thread has run the redraw.
		FSwtApp.SwtApp.getDisplay().syncExec(tRunnable);
	}

	/**
	 * update defined part of the client area
	 * 
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 **/
	protected void updateCanvas(final int x, final int y, final int width, final int height) {
		// Only the region handed to the Paint callback is limited; the buffer copy still covers
		// the whole canvas.
		UpdateRunnable tRunnable = new UpdateRunnable(x, y, width, height);
		FSwtApp.SwtApp.getDisplay().asyncExec(tRunnable);
	}

	/**
	 * Carries either a full-canvas request or a fixed region to the UI thread.
	 */
	private class UpdateRunnable implements Runnable {
		private final boolean full;
		private int x, y;
		private int width, height;

		UpdateRunnable() {
			full = true;
		}

		UpdateRunnable(int x, int y, int width, int height) {
			full = false;
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}

		@Override
		public void run() {
			// Skip pending updates once this widget or its shell is disposed.
			if (!isDisposed() && !getShell().isDisposed()) {
				if (full) {
					// The size is read when the runnable runs, so a resize between queueing and
					// running is picked up.
					Point p = getCanvas().getSize();
					doUpdateCanvas(null, 0, 0, p.x, p.y);
				} else {
					doUpdateCanvas(null, x, y, width, height);
				}
			}
		}
	}

	/**
	 * @param e
	 */
	protected void doMouseEnter(Event e) {
	}

	protected void doMouseExit(Event e) {
		// State 1 is MOVE, which has no cursor in setCursorForAction, so leaving during a move
		// resets the shell cursor to the default.
		if (mMouseState == 1) {
			setCursorForAction(MOVE);
		}
	}

	protected void doMouseDown(Event e) {
		Control c = (Control) e.widget;
		Shell s = getShell();
		// The normalized point is mapped into shell coordinates to choose the action and into
		// display coordinates as the anchor, which stays fixed while the shell moves.
		Point ep = checkPoint(e.x, e.y);
		Point sp = FSwtApp.SwtApp.getDisplay().map(c, s, ep.x, ep.y);
		Point dp = FSwtApp.SwtApp.getDisplay().map(c, null, ep.x, ep.y);

		int tAction = getMouseAction(sp.x, sp.y, e.button);
		setCursorForAction(tAction);
		mMouseState = tAction;
		mMouseDown = dp;
		mOrigLocation = s.getLocation();
		mOrigSize = s.getSize();
	}

	protected void doMouseUp(Event e) {
		Control c = (Control) e.widget;
		Shell s = getShell();
		Point ep = checkPoint(e.x, e.y);
		Point sp = FSwtApp.SwtApp.getDisplay().map(c, s, ep.x, ep.y);

		int tAction = getMouseAction(sp.x, sp.y, e.button);
		setCursorForAction(tAction);

		if (mMouseState == tAction) {
		}
		// Any drag ends here; with state 0 the next move only updates the cursor.
		mMouseState = 0;
	}

	protected void doMouseMove(Event e) {
		// Without an active action only the cursor is adjusted,
		// otherwise the shell is moved or resized from the mouse down position.
		Control c = (Control) e.widget;
		Shell s = getShell();
		Point ep = checkPoint(e.x, e.y);
		Point sp = FSwtApp.SwtApp.getDisplay().map(c, s, ep.x, ep.y);
		Point dp = FSwtApp.SwtApp.getDisplay().map(c, null, ep.x, ep.y);

		if (mMouseState == 0) {
			setCursorForAction(getMouseAction(sp.x, sp.y, 0));
			return;
		}
		// The shell's minimum size bounds every resize case below.
		Point minSize = getShell().getMinimumSize();
		// Example: anchor (400,300) with the pointer now at (430,290) gives dx 30 and dy -10.
		int dx = dp.x - mMouseDown.x;
		int dy = dp.y - mMouseDown.y;
		switch (mMouseState) {
		case MOVE:
			// Puts this composite at the shell's recorded location plus the offset and keeps the
			// size.
			setLocation(mOrigLocation.x + dx, mOrigLocation.y + dy);
			break;
		// Left and top edges follow the pointer, so width and height shrink by dx and dy. Example:
		// width 200, minimum 100, dx 150 would leave 50, so dx becomes 100, giving width 100 with
		// x moved by 100.
		case SIZE_TL:
			if (mOrigSize.x - dx < minSize.x)
				dx = mOrigSize.x - minSize.x;
			if (mOrigSize.y - dy < minSize.y)
				dy = mOrigSize.y - minSize.y;
			setBounds(mOrigLocation.x + dx, mOrigLocation.y + dy, mOrigSize.x - dx, mOrigSize.y - dy);
			break;
		case SIZE_T:
			if (mOrigSize.y - dy < minSize.y)
				dy = mOrigSize.y - minSize.y;
			setBounds(mOrigLocation.x, mOrigLocation.y + dy, mOrigSize.x, mOrigSize.y - dy);
			break;
		// The right edge grows with dx while the top edge follows dy; each offset is clamped so no
		// side drops below the minimum.
		case SIZE_TR:
			if (mOrigSize.x + dx < minSize.x)
				dx = minSize.x - mOrigSize.x;
			if (mOrigSize.y - dy < minSize.y)
				dy = mOrigSize.y - minSize.y;
			setBounds(mOrigLocation.x, mOrigLocation.y + dy, mOrigSize.x + dx, mOrigSize.y - dy);
			break;
		case SIZE_B:
			if (mOrigSize.y + dy < minSize.y)
				dy = minSize.y - mOrigSize.y;
			setBounds(mOrigLocation.x, mOrigLocation.y, mOrigSize.x, mOrigSize.y + dy);
			break;
		case SIZE_BL:
			if (mOrigSize.x - dx < minSize.x)
				dx = mOrigSize.x - minSize.x;
			if (mOrigSize.y + dy < minSize.y)
				dy = minSize.y - mOrigSize.y;
			setBounds(mOrigLocation.x + dx, mOrigLocation.y, mOrigSize.x - dx, mOrigSize.y + dy);
			break;
		// Right and bottom edges add the offset, so the clamp sets it to minimum minus original.
		// Example: height 150, minimum 80, dy -100 becomes -70, giving height 80.
		case SIZE_BR:
			if (mOrigSize.x + dx < minSize.x)
				dx = minSize.x - mOrigSize.x;
			if (mOrigSize.y + dy < minSize.y)
				dy = minSize.y - mOrigSize.y;
			setBounds(mOrigLocation.x, mOrigLocation.y, mOrigSize.x + dx, mOrigSize.y + dy);
			break;
		case SIZE_L:
			if (mOrigSize.x - dx < minSize.x)
				dx = mOrigSize.x - minSize.x;
			setBounds(mOrigLocation.x + dx, mOrigLocation.y, mOrigSize.x - dx, mOrigSize.y);
			break;
		case SIZE_R:
			if (mOrigSize.x + dx < minSize.x)
				dx = minSize.x - mOrigSize.x;
			setBounds(mOrigLocation.x, mOrigLocation.y, mOrigSize.x + dx, mOrigSize.y);
			break;
		}

	}

	/**
	 * Falls x oder y jeweils >= 32768 ist: Wrappen auf negativen Bereich.
	 */
	private Point checkPoint(int x, int y) {
		Point p = new Point(x, y);

		// Values from 32768 up fold into the negative range like a signed 16-bit number. Example:
		// 65535 % 32768 = 32767, minus 32768 gives -1. Smaller values pass unchanged.
		if (x >= 32768)
			p.x = (x % 32768) - 32768;
		if (y >= 32768)
			p.y = (y % 32768) - 32768;

		return p;
	}

	protected void doDispose(Event e) {

	}

	/**
	 * Maps a drag action to the matching system resize cursor. MOVE and every other code leave the
	 * cursor null, which resets the shell to its default. System cursors belong to the display and
	 * are not disposed here.
	 */
	private void setCursorForAction(int pMouseAction) {
		Cursor tCursor = null;
		switch (pMouseAction) {
		case MOVE:
			break;
		case SIZE_T:
			tCursor = ((FSwtApp) FApp.App).getDisplay().getSystemCursor(SWT.CURSOR_SIZEN);
			break;
		case SIZE_TL:
			tCursor = ((FSwtApp) FApp.App).getDisplay().getSystemCursor(SWT.CURSOR_SIZENW);
			break;
		case SIZE_TR:
			tCursor = ((FSwtApp) FApp.App).getDisplay().getSystemCursor(SWT.CURSOR_SIZENE);
			break;
		case SIZE_B:
			tCursor = ((FSwtApp) FApp.App).getDisplay().getSystemCursor(SWT.CURSOR_SIZES);
			break;
		case SIZE_BL:
			tCursor = ((FSwtApp) FApp.App).getDisplay().getSystemCursor(SWT.CURSOR_SIZESW);
			break;
		case SIZE_BR:
			tCursor = ((FSwtApp) FApp.App).getDisplay().getSystemCursor(SWT.CURSOR_SIZESE);
			break;
		case SIZE_L:
			tCursor = ((FSwtApp) FApp.App).getDisplay().getSystemCursor(SWT.CURSOR_SIZEW);
			break;
		case SIZE_R:
			tCursor = ((FSwtApp) FApp.App).getDisplay().getSystemCursor(SWT.CURSOR_SIZEE);
			break;
		}
		getShell().setCursor(tCursor);
	}

	/**
	 * @return the mouse action for the given position; currently always 0
	 */
	private int getMouseAction(int x, int y, int button) {
		if (x < 0 || x > mw || y < 0 || y > mh) {
			return 0;
		} else {
			return 0;
		}
	}
}
