package de.jallefen.app.swt;

import de.jallefen.object.tree.FNode;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.widgets.Decorations;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

public class FSwtMenuFactory {

	public static Menu buildMenu(String pNamespace, Shell pShell) {
		MenuManager tMenuManager = new MenuManager();
		
		FSwtActionManager tManager = FSwtActionManager.getManager();
		
		// Top-level entries are the children of menubar/<namespace>. Each must name a registered
		// action, whose text becomes the menu title, and any entry that throws is skipped.
		for (FNode tNode : tManager.getNode().node("menubar").node(pNamespace).getAllNodes()) {
			try {
				FSwtAction tAction = tManager.getAction(tNode.getName());
				if (tAction != null) {
					MenuManager tSubMenuManager = new MenuManager(tAction.getText());
						
					buildSubmenu(tNode, tSubMenuManager);
					// Top-level entries are always added as submenus, even when they end up empty.
					tMenuManager.add(tSubMenuManager);
				}
			} catch (Exception e) {}
		}
		
		tMenuManager.updateAll(true);
		
		// create the menu bar itself
		Menu tMenu = tMenuManager.createMenuBar((Decorations)pShell);
		
		// remove all menu item images
		removeMenuImages(tMenu);
		
		return tMenu;
	}
	
	/**
	 * Recurses through every level so that no nested item keeps an image.
	 */
	private static void removeMenuImages(Menu pMenu) {
		int tCount = pMenu.getItemCount();
		for (int i = 0; i < tCount; i++) {
			MenuItem tMenuItem = pMenu.getItem(i);
			tMenuItem.setImage(null);
			
			Menu tSubMenu = tMenuItem.getMenu(); 
			if (tSubMenu != null)
				removeMenuImages(tSubMenu);
		}
	}

	/**
	 * Fills the menu with the actions of all children of the parent node.
	 * Children whose name starts with "|" become separators.
	 * 
	 * @param pNode		the parent node
	 * @param pMenu		the menu to fill
	 */
	protected static void buildSubmenu(FNode pNode, MenuManager pMenu) {
		FSwtActionManager tActions = FSwtActionManager.getManager();

		for (FNode tNode : pNode.getAllNodes()) {
			try {
				String tName = tNode.getName();
				if (!tName.startsWith("|")) {
					IAction tAction = tActions.getAction(tName);
					if (tAction != null) {
						MenuManager tSubMenuManager = new MenuManager(tAction.getText());
						// The child is filled first so its item count decides between submenu and
						// plain action. Separators count as items, so a node whose only children
						// start with "|" still becomes a submenu.
						buildSubmenu(tNode, tSubMenuManager);

						// add a sub menu if the node has children, the plain action otherwise
						IContributionItem[] tElements = tSubMenuManager.getItems();

						if (tElements == null || tElements.length == 0)
							pMenu.add(tAction);
						else
							pMenu.add(tSubMenuManager);
					}
				} else {
					pMenu.add(new Separator());
				}
			} catch (Exception e) {}
		}
	}
	
}
