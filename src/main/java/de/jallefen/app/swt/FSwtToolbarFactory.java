package de.jallefen.app.swt;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.object.tree.FNode;

import java.util.Collections;
import java.util.List;

import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;

/**
 * Builds the toolbars of the application from the action tree of the {@link FSwtActionManager}.
 * 
 * The toolbar of a namespace is the node <code>toolbar/&lt;namespace&gt;</code>: its children
 * are action ids in the order shown; a child whose name starts with "|" is a separator.
 */
public class FSwtToolbarFactory {

	private static FSwtToolbarFactory sFactory;

	private final FLogger mLogger = FLoggerFactory.getLogger(getClass());

	protected FSwtToolbarFactory() {
	}

	/**
	 * Returns the toolbar factory.
	 * 
	 * @return the only factory instance
	 */
	public static synchronized FSwtToolbarFactory getInstance() {
		if (sFactory == null)
			sFactory = new FSwtToolbarFactory();

		return sFactory;
	}

	/**
	 * Builds a standard SWT tool bar with an item per action of the namespace.
	 * The items follow the state of their actions (enabled, checked) and run them when selected.
	 * 
	 * @param pNamespace	the namespace below the node "toolbar"
	 * @param pParent		the parent of the tool bar
	 * @param pStyle		the style of the tool bar (SWT.FLAT, SWT.WRAP, ...)
	 * @return the tool bar
	 */
	public ToolBar buildStandardToolbar(String pNamespace, Composite pParent, int pStyle) {
		ToolBarManager tToolBarManager = new ToolBarManager(pStyle);
		FSwtActionManager tManager = FSwtActionManager.getManager();

		for (FNode tNode : getToolbarNodes(pNamespace)) {
			String tName = tNode.getName();
			if (tName.startsWith("|")) {
				tToolBarManager.add(new Separator());
			} else {
				FSwtAction tAction = tManager.getAction(tName);
				if (tAction != null)
					tToolBarManager.add(tAction);
				else
					mLogger.warn("Toolbar '{}': no action '{}'", pNamespace, tName);
			}
		}

		return tToolBarManager.createControl(pParent);
	}

	/**
	 * Builds the custom (canvas) toolbar with an item per action of the namespace.
	 * 
	 * @param pNamespace	the namespace below the node "toolbar"
	 * @param pShell		the shell of the tool bar
	 * @return the tool bar
	 */
	public FSwtToolbar buildCustomToolbar(String pNamespace, Shell pShell) {
		FSwtToolbar tToolbar = new FSwtToolbar(pShell, SWT.NONE);
		fillCustomToolbar(pNamespace, tToolbar);

		return tToolbar;
	}

	/**
	 * Builds the items of a custom toolbar anew, from the current action tree.
	 * 
	 * @param pNamespace	the namespace below the node "toolbar"
	 * @param pToolbar		the tool bar to rebuild
	 */
	public void rebuildCustomToolbar(String pNamespace, FSwtToolbar pToolbar) {
		pToolbar.clear();
		for (Control tChild : pToolbar.getCanvas().getChildren()) {
			if (tChild instanceof FSwtToolItem)
				tChild.dispose();
		}

		fillCustomToolbar(pNamespace, pToolbar);
		pToolbar.redraw();
	}

	private void fillCustomToolbar(String pNamespace, FSwtToolbar pToolbar) {
		FSwtActionManager tManager = FSwtActionManager.getManager();
		int tIndex = 0;

		for (FNode tNode : getToolbarNodes(pNamespace)) {
			String tName = tNode.getName();
			// the custom toolbar has no separators
			if (tName.startsWith("|"))
				continue;

			FSwtAction tAction = tManager.getAction(tName);
			if (tAction == null) {
				mLogger.warn("Toolbar '{}': no action '{}'", pNamespace, tName);
				continue;
			}

			FSwtToolItem tItem = new FSwtToolItem(pToolbar, tAction, SWT.NONE);
			// the toolbar paints the item images: an item without an image can't be shown
			if (tItem.getImage() == null) {
				mLogger.warn("Toolbar '{}': action '{}' has no tool icon", pNamespace, tName);
				tItem.dispose();
				continue;
			}
			if (tItem.getHoverImage() == null)
				tItem.setHotImage(tItem.getImage());

			pToolbar.addItem(tItem, SWT.NONE, tIndex++);
		}

		pToolbar.rebuild();
	}

	private List<FNode> getToolbarNodes(String pNamespace) {
		FNode tNode = FSwtActionManager.getManager().getNode().getNode("toolbar", pNamespace);

		return (tNode != null) ? tNode.getAllNodes() : Collections.<FNode>emptyList();
	}

}
