package de.jallefen.view.widgets;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FControl;
import de.jallefen.view.FViewManager;
import de.jallefen.view.IView;

import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Shell;

/**
 * Klasse stellt ein View (d.h. ein SWT Fenster) dar.
 * 
 */
public abstract class FView extends Shell implements IView, DisposeListener {

	/**
	 * The number of the last added view.
	 */
	private static int sLastNumber = 0;

	/**
	 * The assigned number.
	 */
	final int mViewNumber;

	private final FControl mControl;

	private final FLogger mLogger = FLoggerFactory.getLogger(getClass());

	private final FNode mConfigNode;

	/**
	 * Instanziiert ein neues View und damit ein neues Shell Fenster.
	 * 
	 * @param pControl the parent control.
	 * @param pDecorations Markiert zeigt an, womit das neue Fenster dekoriert
	 *            wird.
	 */
	public FView(final FControl pControl, final int pDecorations) {
		// The parent is the application's main shell, which requires FApp.App to be an FSwtApp.
		this(((FSwtApp) FApp.App).getShell(), pControl, pDecorations);
	}

	/**
	 * Instanziiert ein neues View ueber ein schon vorhandenes Profile. Die
	 * Größen- und Positionsinformation wird von dort gelesen.
	 * 
	 * @param pControl
	 *            der Parent {@link FControl}
	 * @param pSaved
	 *            der gespeicherte Node
	 * @param pDecorations
	 *            Markiert zeigt an, womit das neue Fenster dekoriert wird.
	 */
	public FView(final FControl pControl, final FNode pSaved, final int pDecorations) {
		this(((FSwtApp) FApp.App).getShell(), pControl, pSaved, pDecorations);
	}

	/**
	 * Instanziiert ein neues View und damit ein neues Shell Fenster.
	 * 
	 * @param pParent der Eltern- / Mutterknoten des neuen Fensters.
	 * @param pControl the parent control.
	 * @param pDecorations Markiert zeigt an, womit das neue Fenster dekoriert
	 *            wird.
	 */
	public FView(final Shell pParent, final FControl pControl, final int pDecorations) {
		this(pParent, pControl, null, pDecorations);
	}

	/**
	 * Instanziiert ein neues View ueber ein schon vorhandenes Profile. Die
	 * Größen- und Positionsinformation wird von dort gelesen.
	 * 
	 * @param pParent
	 *            der Eltern- / Mutterknoten des neuen Fensters.
	 * @param pControl
	 *            der Parent {@link FControl}
	 * @param pSaved
	 *            der gespeicherte Node
	 * @param pDecorations
	 *            Markiert zeigt an, womit das neue Fenster dekoriert wird.
	 */
	public FView(final Shell pParent, final FControl pControl, final FNode pSaved,
			final int pDecorations) {
		super(pParent, pDecorations);
		mControl = pControl;

		// New views take the next number. Restored views reuse the saved node name and raise the
		// counter so later numbers do not collide. For example, restoring views 3 and 7 and then
		// creating one gives 8.
		if (pSaved == null) {
			mViewNumber = ++sLastNumber;
			mConfigNode = FApp.AppDb.getProfile().node("gui", "views", String.valueOf(mViewNumber));
		} else {
			String tNum = pSaved.getName();
			mConfigNode = FApp.AppDb.getProfile().node("gui", "views", String.valueOf(tNum));
			// The saved node name must be numeric; otherwise NumberFormatException leaves this
			// constructor.
			mViewNumber = Integer.parseInt(tNum);
			if (sLastNumber < mViewNumber) {
				sLastNumber = mViewNumber;
			}
		}

		// This runs inside the FView constructor, before subclass field initializers and
		// constructor bodies, and before the saved bounds are applied.
		createContents();

		if (pSaved != null) {
			// Position and size are restored independently. If x or y does not parse, only the
			// size is applied; if width or height does not parse, only the location is applied.
			try {
				int tX = Integer.parseInt(mConfigNode.property("x"));
				int tY = Integer.parseInt(mConfigNode.property("y"));
				try {
					int tW = Integer.parseInt(mConfigNode.property("width"));
					int tH = Integer.parseInt(mConfigNode.property("height"));
					setBounds(tX, tY, tW, tH);
				} catch (NumberFormatException e) {
					setLocation(tX, tY);
					getLogger()
							.debug("[{}] No dimensions found in profile. Use defaults instead.");
				}
			} catch (NumberFormatException e) {
				try {
					int tW = Integer.parseInt(mConfigNode.property("width"));
					int tH = Integer.parseInt(mConfigNode.property("height"));
					setSize(tW, tH);
					getLogger().debug("[{}] No position found in profile. Use defaults instead.");
				} catch (NumberFormatException e1) {
					getLogger()
							.debug("[{}] No dimensions / position found in profile. Use defaults instead.");
				}
			}
		}

		// This is registered after restoring, so the restore itself is not written back. From here
		// on, every move or resize stores the current bounds in the config node.
		addControlListener(new ControlListener() {
			public void controlMoved(final ControlEvent pEvent) {
				Shell tShell = getShell();
				getConfigNode().putProperty("x", tShell.getBounds().x);
				getConfigNode().putProperty("y", tShell.getBounds().y);
			}

			public void controlResized(final ControlEvent pEvent) {
				Shell tShell = getShell();
				getConfigNode().putProperty("width", tShell.getBounds().width);
				getConfigNode().putProperty("height", tShell.getBounds().height);
			}
		});

		// The view handles its own disposal through widgetDisposed.
		addDisposeListener(this);
	}
	
	protected abstract void createContents();

	@Override
	protected void checkSubclass() {
		// Necessary to subclass SWT Shell.
	}

	public void widgetDisposed(DisposeEvent pEvent) {
		// Configuration des Fensters löschen
		if (mConfigNode != null && mConfigNode.getParent() != null) {
			mConfigNode.getParent().removeNode(mConfigNode.getName());
		}

		FViewManager.getManager().removeView(this);
		FControl tControl = getControl();
		if (tControl != null) {
			tControl.viewClosed(this);
		}
	}

	/**
	 * Die Nummer dieses View.
	 * 
	 * @return
	 */
	public synchronized final int getViewNumber() {
		return mViewNumber;
	}

	/**
	 * Der Parent Control.
	 * 
	 * @return Returns the mControl.
	 */
	public FControl getControl() {
		return mControl;
	}

	/**
	 * Returns the saved application data node of this view.
	 * 
	 * @return the assigned configuration node
	 */
	public FNode getConfigNode() {
		return mConfigNode;
	}

	public FLogger getLogger() {
		return mLogger;
	}

	/**
	 * @see de.jallefen.view.IView#clear()
	 */
	public void clear() {

	}

	/**
	 * Returns the Shell caption (Title) of this view.
	 */
	public String getCaption() {
		return getText();
	}

	public void setCaption(String pCaption) {
		setText(pCaption);
	}
}
