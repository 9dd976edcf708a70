/*
 * Base for views whose shell handles its own mouse-driven moving, resizing, closing, zooming and
 * link menus. One shared listener routes mouse and dispose events to handlers that ask
 * getMouseAction for an action code. A release runs that action only if it matches the code stored
 * at the press, and moves while a code is stored move or resize the shell from the bounds saved at
 * the press. Subclasses can call makeCanvas with a Paint callback; each repaint, direct or queued
 * by updateCanvas, draws into an off-screen image that is then copied onto the canvas.
 */
package de.jallefen.view.widgets;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.com.FLink;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FControl;
import de.jallefen.project.workbench.util.FColors;
import de.jallefen.view.FViewManager;
import de.jallefen.view.IView;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

public abstract class FBorderView extends FView {

	/**
	 * Action codes kept in mMouseState and given to setCursorForAction; 0 means no action, which
	 * is why the codes start at 1.
	 */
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
	private static final int ZOOM = 11;
	private static final int DOWN = 12;
	private static final int UP = 13;
	
	private static Color sBackgroundColor;
	
	/**
	 * The view itself when a subclass implements IView, otherwise null; showLinkMenu dereferences
	 * it, so the link menu works only for IView subclasses.
	 */
	private final IView mViewInterface;
	
	private int mw;
	private int mh;
	/**
	 * Action code captured at mouse down; doMouseMove drags only while it is non-zero, and
	 * doMouseUp resets it to 0.
	 */
	private int mMouseState;
	/**
	 * The display-relative press point plus the shell location and size at the press; each drag
	 * step is computed from these rather than from the previous step, so rounding never builds up.
	 */
	private Point mMouseDown;
	private Point mOrigLocation;
	private Point mOrigSize;

	private boolean mResizable;
	private boolean mClosable;
	private boolean mMovable;
	
	private Canvas mCanvas;
	/**
	 * When true, doUpdateCanvas fills the buffer with the canvas background before the Paint
	 * callback draws.
	 */
	private boolean mCanvasBackground;
	private Paint mCanvasPaint;

	/**
	 * Created lazily by getListener, so every control and event type shares one instance.
	 */
	private Listener mListenerHolder;

	/*
	 * Création d'une vue
	 */

	public FBorderView(FControl pControl, String pCaption, int pDecorations) {
		this(pControl, pCaption, (FNode) null, pDecorations);
	}

	public FBorderView(FControl pControl, String pCaption, FNode pSaved, int pDecorations) {
		super(pControl, pSaved, pDecorations);
		setText(pCaption);
		setClosable(true);
		setMovable(true);
		mViewInterface = (this instanceof IView) ? (IView) this : null;
		getShell().setForeground(FColors.WHITE);
	}

	public FBorderView(Shell pParent, FControl pControl, String pCaption, int pDecorations) {
		this(pParent, pControl, pCaption, (FNode) null, pDecorations);
	}

	public FBorderView(Shell pParent, FControl pControl, String pCaption, FNode pSaved, int pDecorations) {
		super(pParent, pControl, pSaved, pDecorations);
		setText(pCaption);
		setClosable(true);
		setMovable(true);
		mViewInterface = (this instanceof IView) ? (IView) this : null;
		getShell().setForeground(FColors.WHITE);
	}
	
	/*
	 * Init
	 */

	public static void setColors(Control pControl)
	{
		pControl.setBackground(FColors.CONTROL_BG);
		pControl.setForeground(FColors.WHITE);
	}
	
	/**
	 * One listener serves every event type, and the switch on e.type selects the handler; event
	 * types with no case are ignored.
	 */
	private Listener getListener()
	{
		if (mListenerHolder == null)
		{
			mListenerHolder = new Listener()
			{
				public void handleEvent(Event e)
				{
					switch (e.type)
					{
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
						break;
					}
				}
			};
		}
		return mListenerHolder;
	}
	
	/*
	 * Initialisation de la vue
	 */

	public Composite getComposite()
	{
		// The shell itself serves as the content composite, so layouts set here replace the
		// shell's FormLayout.
		return super.getShell();
	}
	
	public Canvas getCanvas()
	{
		return mCanvas;
	}
	
	public void setClosable(boolean pClosable) {
		if (mClosable==pClosable)
			return;
		mClosable = pClosable;
	}

	public void setMovable(boolean pMovable) {
		mMovable = pMovable;
	}

	/*
	 * Mouse listeners
	 */

	private void addMouseListener(Control c)
	{
		Listener l = getListener();
		c.addListener(SWT.MouseEnter, l);
		c.addListener(SWT.MouseExit, l);
		c.addListener(SWT.MouseDown, l);
		c.addListener(SWT.MouseUp, l);
		c.addListener(SWT.MouseMove, l);
	}

	protected void makeCanvas(boolean pDrawBackground, Paint pPaint)
	{
		getComposite().setLayout(new FillLayout());
		// SWT_NO_BACKGROUND stops SWT from clearing the canvas; doUpdateCanvas copies a buffer the
		// size of the whole client area over it instead.
		mCanvas = new Canvas(getComposite(), SWT.NO_BACKGROUND);
		mCanvasBackground = pDrawBackground;
		mCanvas.setBackground(sBackgroundColor);
		mCanvas.setForeground(FColors.WHITE);
		mCanvasPaint = pPaint;
		mCanvas.addPaintListener(new PaintListener()
				{
			public void paintControl(PaintEvent e)
			{
				doUpdateCanvas(e.gc, e.x, e.y, e.width, e.height);
			}
				});
	}

	/**
	 * Double buffering: everything is drawn into an image the size of the client area and then
	 * copied at 0,0 in a single draw, so partially drawn frames never show. The x, y, width and
	 * height values only tell the Paint callback which region is wanted; the whole buffer is
	 * copied every time.
	 */
	private void doUpdateCanvas(GC pGC, int x, int y, int width, int height)
	{
		Rectangle r = mCanvas.getClientArea();
		Image tBufferImage = new Image(FSwtApp.SwtApp.getDisplay(), r);
		GC tBufferGC = new GC(tBufferImage);
		if (mCanvasBackground)
		{
			tBufferGC.setBackground(mCanvas.getBackground());
			tBufferGC.fillRectangle(r);
		}
		mCanvasPaint.paint(tBufferGC, x, y, width, height);
		// A GC passed in belongs to the paint event and is left alone; a GC created here for a
		// queued update is disposed after the copy.
		GC tGC = pGC!=null?pGC:new GC(mCanvas);
		tGC.drawImage(tBufferImage, 0, 0);
		if (pGC==null)
		{
			tGC.dispose();
		}
		// Buffer GC and image hold native resources and are released on every call.
		tBufferGC.dispose();
		tBufferImage.dispose();
	}

	public void update()
	{
		updateCanvas();
	}
	
	/**
	 * asyncExec runs the repaint later on the UI thread, so this can be called from any thread;
	 * the whole canvas is redrawn.
	 */
	public void updateCanvas()
	{
		UpdateRunnable tRunnable = new UpdateRunnable();
		FSwtApp.SwtApp.getDisplay().asyncExec(tRunnable);
	}
	
	/**
	 * Same as updateCanvas but asks the Paint callback for only the given region.
	 */
	protected void updateCanvas(int x, int y, int width, int height) {
		UpdateRunnable tRunnable = new UpdateRunnable(x, y, width, height);
		FSwtApp.SwtApp.getDisplay().asyncExec(tRunnable);
	}

	/*
	 * Initialisation du contenu
	 */

	@Override
	protected void createContents() {
		// Subclasses call this first and may replace the FormLayout, as makeCanvas does with
		// FillLayout.
		Shell tShell = getShell();
		tShell.setBackground(sBackgroundColor);
		FormLayout tLayout = new FormLayout();
		tShell.setLayout(tLayout);
		tShell.addListener(SWT.Dispose, getListener());
	}

	/**
	 * Vue affichée en plein écran
	 */
	protected void doZoom() {
	}

	/**
	 * Vue redevenue normale
	 */
	protected void doUnzoom() {
	}

	private void doMouseEnter(Event e) {
	}

	private void doMouseExit(Event e) {
		// Restores the default cursor when leaving, unless a press is still in progress, so a drag
		// keeps its resize cursor.
		if (mMouseState==0) {
			setCursorForAction(0);
		}
		checkUnzoom(e);
	}
	
	protected void checkUnzoom(Event e) {
		doUnzoom();
	}
	
	private void doMouseDown(Event e) 
	{
		Control c = (Control) e.widget;
		Shell s = getShell();
		// Event coordinates can arrive as unsigned 16-bit values; checkPoint turns them back into
		// negative offsets before mapping.
		Point ep = checkPoint(e.x, e.y);
		// sp is relative to the shell and chooses the action; dp is in display coordinates, so
		// later moves stay comparable even though the shell itself moves.
		Point sp = FSwtApp.SwtApp.getDisplay().map(c, s, ep.x, ep.y);
		Point dp = FSwtApp.SwtApp.getDisplay().map(c, null, ep.x, ep.y);
		int tAction = getMouseAction(sp.x, sp.y, e.button);
		setCursorForAction(tAction);
		mMouseState = tAction;
		mMouseDown = dp;
		mOrigLocation = s.getLocation();
		mOrigSize = s.getSize();
	}

	// Relâchement de la souris : exécute l'action commencée au clic
	private void doMouseUp(Event e) {
		Control c = (Control) e.widget;
		Shell s = getShell();
		Point ep = checkPoint(e.x, e.y);
		Point sp = FSwtApp.SwtApp.getDisplay().map(c, s, ep.x, ep.y);
		int tAction = getMouseAction(sp.x, sp.y, e.button);
		setCursorForAction(tAction);
		// The action runs only when release and press chose the same action; for example, pressing
		// on close and releasing elsewhere cancels the close.
		if (mMouseState == tAction) {
			// Action validée
			switch (tAction) {
			case CLOSE:
				close();
				break;
			case ZOOM:
				doZoom();
				break;
			case DOWN:
			case UP:
				showLinkMenu(e, tAction == DOWN);
				break;
			}
		}
		mMouseState = 0;
	}

	/**
	 * Action d'un clic sur le bouton uplink ou downlink
	 * @param pEvent L'évènement SWT associé au clic
	 * @param pDown Vrai si c'est le bouton d'un point de connexion descendant, faux pour un point de connexion montant
	 */
	private void showLinkMenu(final Event pEvent, boolean pDown) {
		// Builds a pop-up menu for each of this view's downlinks or uplinks, offering the opposite
		// kind of link on every other view, and blocks until the menu closes.
		final ArrayList<Connection> tConnections = new ArrayList<Connection>();
		Shell tShell = getShell();
		Menu tPopupMenu = new Menu(tShell, SWT.POP_UP);
		List<FLink> tOwnLinks = pDown ? mViewInterface.getControl().getDownlinks() : mViewInterface
				.getControl().getUplinks();
		for (int i = 0; ((tOwnLinks != null) && (i < tOwnLinks.size())); i++) {
			FLink tOwnLink = tOwnLinks.get(i);
			if (tOwnLink == null)
				continue;
			Menu tLinksMenu = tPopupMenu;
			// A single own link lists its candidates straight in the pop-up; with more than one,
			// each link gets a cascade submenu titled with its caption.
			if (tOwnLinks.size() > 1) {
				tLinksMenu = new Menu(tPopupMenu);
				MenuItem tSub = new MenuItem(tPopupMenu, SWT.CASCADE);
				tSub.setText(tOwnLink.getCaption());
				tSub.setMenu(tLinksMenu);
			}
			boolean tEmpty = true;
			for (IView tView : FViewManager.getManager().getInterfaceViews()) {
				// A view cannot connect to itself.
				if (tView == mViewInterface)
					continue;
				List<FLink> tOtherLinks = pDown ? tView.getControl().getUplinks()
						: tView.getControl().getDownlinks();
				if (tOtherLinks == null)
					continue;
				for (int j = 0; j < tOtherLinks.size(); j++) {
					FLink tOtherLink = tOtherLinks.get(j);
					if (tOtherLink == null)
						continue;
					// Item text is the other view's caption, followed by ": " and the link caption
					// when that is not empty, e.g. "Mixer: Out".
					String tCaption = tView.getCaption();
					String tLinkCaption = tOtherLink.getCaption();
					if ((tLinkCaption != null) && (tLinkCaption.length() > 0)) {
						tCaption += ": " + tLinkCaption;
					}
					// Links that cannot attach still appear, but greyed out.
					boolean tEnabled = tOwnLink.canAttach(tOtherLink);
					Connection tCon;
					// Connection always takes the downlink side first, so the argument order flips
					// with the menu direction.
					if (pDown) {
						tCon = new Connection(mViewInterface, i, tView, j, tCaption, tLinksMenu,
								tEnabled);
					} else {
						tCon = new Connection(tView, j, mViewInterface, i, tCaption, tLinksMenu,
								tEnabled);
					}
					tConnections.add(tCon);
					tEmpty = false;
				}
			}
			// Own links with no candidates get a disabled "- Empty -" placeholder.
			if (tEmpty) {
				MenuItem tItem = new MenuItem(tLinksMenu, SWT.PUSH);
				tItem.setText("- Empty -");
				tItem.setEnabled(false);
			}
		}
		tPopupMenu.setVisible(true);
		Display tDisplay = tShell.getDisplay();
		// Nested event loop: selections are handled here while the menu is open, and the menu is
		// disposed only after it hides.
		while (!tPopupMenu.isDisposed() && tPopupMenu.isVisible()) {
			if (!tDisplay.readAndDispatch())
				tDisplay.sleep();
		}
		tPopupMenu.dispose();
	}
	
	/**
	 * Action lors d'un mouvement de la souris dans la vue
	 */
	private void doMouseMove(Event e) {
		Control c = (Control) e.widget;
		Shell s = getShell();
		Point ep = checkPoint(e.x, e.y);
		Point sp = FSwtApp.SwtApp.getDisplay().map(c, s, ep.x, ep.y);
		Point dp = FSwtApp.SwtApp.getDisplay().map(c, null, ep.x, ep.y);
		// With no press in progress, moving only updates the hover cursor.
		if (mMouseState==0) {
			setCursorForAction(getMouseAction(sp.x, sp.y, 0));
			return;
		}
		Point minSize = getShell().getMinimumSize();
		// Offsets are measured from the press point in display coordinates, not from the previous
		// move.
		int dx = (int) (dp.x - mMouseDown.x);
		int dy = (int) (dp.y - mMouseDown.y);
		switch (mMouseState) {
		case MOVE:
			setLocation(mOrigLocation.x + dx, mOrigLocation.y + dy);
			break;
		case SIZE_T:
			// Clamp when the top edge is dragged: original height 200, minimum 100, dy 150 gives
			// 50, so dy becomes 100 and the top stops where the height reaches exactly 100.
			if ((mOrigSize.y - dy) < minSize.y)
				dy = mOrigSize.y - minSize.y;
			setBounds(mOrigLocation.x, mOrigLocation.y + dy, mOrigSize.x, mOrigSize.y - dy);
			break;
		case SIZE_TL:
			if ((mOrigSize.x - dx) < minSize.x)
				dx = mOrigSize.x - minSize.x;
			if ((mOrigSize.y - dy) < minSize.y)
				dy = mOrigSize.y - minSize.y;
			setBounds(mOrigLocation.x + dx, mOrigLocation.y + dy, mOrigSize.x - dx, mOrigSize.y - dy);
			break;
		case SIZE_TR:
			// Right and bottom edges clamp the other way: dx is raised to minSize minus the
			// original size, so the width never drops below the minimum.
			if ((mOrigSize.x + dx) < minSize.x)
				dx = minSize.x - mOrigSize.x;
			if ((mOrigSize.y - dy) < minSize.y)
				dy = mOrigSize.y - minSize.y;
			setBounds(mOrigLocation.x, mOrigLocation.y + dy, mOrigSize.x + dx, mOrigSize.y - dy);
			break;
		case SIZE_B:
			if ((mOrigSize.y + dy) < minSize.y)
				dy = minSize.y - mOrigSize.y;
			setBounds(mOrigLocation.x, mOrigLocation.y, mOrigSize.x, mOrigSize.y + dy);
			break;
		case SIZE_BL:
			if ((mOrigSize.x - dx) < minSize.x)
				dx = mOrigSize.x - minSize.x;
			if ((mOrigSize.y + dy) < minSize.y)
				dy = minSize.y - mOrigSize.y;
			setBounds(mOrigLocation.x + dx, mOrigLocation.y, mOrigSize.x - dx, mOrigSize.y + dy);
			break;
		case SIZE_BR:
			if ((mOrigSize.x + dx) < minSize.x)
				dx = minSize.x - mOrigSize.x;
			if ((mOrigSize.y + dy) < minSize.y)
				dy = minSize.y - mOrigSize.y;
			setBounds(mOrigLocation.x, mOrigLocation.y, mOrigSize.x + dx, mOrigSize.y + dy);
			break;
		case SIZE_L:
			if ((mOrigSize.x - dx) < minSize.x)
				dx = mOrigSize.x - minSize.x;
			setBounds(mOrigLocation.x + dx, mOrigLocation.y, mOrigSize.x - dx, mOrigSize.y); 
			break;
		case SIZE_R:
			if ((mOrigSize.x + dx) < minSize.x)
				dx = minSize.x - mOrigSize.x;
			setBounds(mOrigLocation.x, mOrigLocation.y, mOrigSize.x + dx, mOrigSize.y); 
			break;
		}
	}

	// Ramène les coordonnées reçues au-delà de 32767 dans la plage négative
	private Point checkPoint(int x, int y)
	{
		Point p = new Point(x,y);
		// Example: 40000 % 32768 is 7232, and 7232 - 32768 is -25536, the same as 40000 - 65536.
		if (x >= 32768)
			p.x = (x % 32768) - 32768;
		if (y >= 32768)
			p.y = (y % 32768) - 32768;
		return p;
	}
	
	private void doDispose(Event e) {
	}

	/*
	 * Style de la souris
	 */

	private void setCursorForAction(int pMouseAction) {
		// Codes with no case, including 0 and MOVE, leave tCursor null, so the shell returns to
		// its default cursor.
		Cursor tCursor = null;
		switch (pMouseAction) {
		case MOVE:
			break;
		case SIZE_L:
			tCursor = ((FSwtApp) FApp.App).getDisplay().getSystemCursor(SWT.CURSOR_SIZEW);
			break;
		case SIZE_R:
			tCursor = ((FSwtApp) FApp.App).getDisplay().getSystemCursor(SWT.CURSOR_SIZEE);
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
		}
		getShell().setCursor(tCursor);
	}

	private int getMouseAction(int x, int y, int button) 
	{
		if ((x >= 0) && (x <= mw) && (y >= 0) && (y <= mh)) 
		{
			return 0;
		}
		return 0;
	}

	/*
	 * Paint by callback
	 */
	
	public interface Paint
	{
		/**
		 * Drawing callback for makeCanvas; it receives the buffer GC and the region requested.
		 */
		void paint(GC pGC, int pX, int pY, int pWidth, int pHeight);
	}
	
	/**
	 * Backs one check item in the link menu and toggles the link between a downlink of mDown and
	 * an uplink of mUp.
	 */
	private static class Connection implements Listener {

		private final IView mDown;
		private final int mDownIndex;
		private final IView mUp;
		private final int mUpIndex;
		private final boolean mInitState;

		Connection(IView pDown, int pDownIndex, IView pUp, int pUpIndex, String pCaption, Menu pMenu, boolean pEnabled) {
			super();
			mDown = pDown;
			mDownIndex = pDownIndex;
			mUp = pUp;
			mUpIndex = pUpIndex;
			// The item starts checked when the two links are already attached; that state is
			// captured once, when the menu is built.
			mInitState = mDown.getControl().getDownlinks().get(pDownIndex).isAttached(
					mUp.getControl().getUplinks().get(pUpIndex));
			MenuItem tItem = new MenuItem(pMenu, SWT.CHECK);
			tItem.setText(pCaption);
			tItem.setSelection(mInitState);
			if (pEnabled) {
				tItem.addListener(SWT.Selection, this);
			} else {
				tItem.setEnabled(false);
			}
		}

		/**
		 * Selecting the item detaches links that were attached when the menu opened and attaches
		 * them otherwise, then lets FViewManager refresh its connection control.
		 */
		public void handleEvent(Event e) {
			if (mInitState) {
				FViewManager.getManager().detachViews(mDown, mDownIndex, mUp, mUpIndex);
			} else {
				FViewManager.getManager().attachViews(mDown, mDownIndex, mUp, mUpIndex);
			}
			FViewManager.getManager().updateConnectControl();
		}

	}

	/**
	 * Queued repaint that runs on the UI thread; the no-argument form redraws the whole canvas,
	 * the other a given region.
	 */
	private class UpdateRunnable implements Runnable {

		private final boolean full;
		private int x;
		private int y;
		private int width;
		private int height;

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

		public void run() {
			// The view may have closed between queueing and running, so a disposed view is
			// skipped.
			if (isDisposed()) 
				return;
			if (full) {
				// Relies on makeCanvas having set mCanvas and mCanvasPaint.
				Point p = mCanvas.getSize();
				doUpdateCanvas(null, 0, 0, p.x, p.y);
			} else {
				doUpdateCanvas(null, x, y, width, height);
			}
		}

	}

}
