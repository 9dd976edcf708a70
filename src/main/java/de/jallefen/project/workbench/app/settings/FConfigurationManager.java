package de.jallefen.project.workbench.app.settings;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.framework.FAppearanceSettingsPane;
import de.jallefen.plugins.framework.FProfileManagerSettingsPane;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Opens the settings dialog ({@link FConfigurationDialog2}) of the workbench.
 * <p>
 * The dialog lists the settings categories of the runtime tree <code>plugins/&lt;plugin&gt;/&lt;category&gt;{caption, pane}</code>.
 * The plugins put theirs there from their configuration; this manager adds the categories of the
 * workbench itself under the plugin name {@link #FRAMEWORK}: the appearance (monitor, encoding)
 * and the profile manager.
 */
public class FConfigurationManager
{
	/**
	 * Name under which the categories of the workbench itself are put in the runtime tree
	 * <code>plugins</code>.
	 */
	public static final String FRAMEWORK = "framework";

	private static FConfigurationManager sInstance;

	private final FLogger mLogger = FLoggerFactory.getLogger(getClass());

	/**
	 * Gets the single instance.
	 *
	 * @return the configuration manager.
	 */
	public static synchronized FConfigurationManager getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new FConfigurationManager();
		}
		return sInstance;
	}

	private FConfigurationManager()
	{
	}

	/**
	 * Opens the settings dialog and waits until it is closed.
	 */
	public void showDialog()
	{
		showDialog(null);
	}

	/**
	 * Opens the settings dialog showing the given pane and waits until it is closed.
	 *
	 * @param pPaneClassName full class name of the pane to show first, <code>null</code> for none.
	 */
	public void showDialog(final String pPaneClassName)
	{
		addFrameworkCategories();

		Shell tParent = (FSwtApp.SwtApp != null) ? FSwtApp.SwtApp.getShell() : null;
		if (tParent != null && tParent.isDisposed())
		{
			tParent = null;
		}

		FConfigurationDialog2 tDialog = new FConfigurationDialog2(tParent)
		{
			@Override
			protected Control createContents(Composite pParent)
			{
				Control tContents = super.createContents(pParent);
				if (pPaneClassName != null)
				{
					selectPane(this, pPaneClassName);
				}
				return tContents;
			}
		};
		tDialog.open();
	}

	/**
	 * Puts the categories of the workbench itself into the runtime tree, where the dialog finds
	 * them.
	 */
	private void addFrameworkCategories()
	{
		FNode tFramework = FApp.AppDb.getRuntime().node("plugins", FRAMEWORK);

		FNode tNode = tFramework.node("appearance");
		tNode.putProperty("caption", "Appearance");
		tNode.putProperty("pane", FAppearanceSettingsPane.class.getName());

		tNode = tFramework.node("profiles");
		tNode.putProperty("caption", "Profiles");
		tNode.putProperty("pane", FProfileManagerSettingsPane.class.getName());
	}

	/**
	 * Selects the tree item of a pane and shows the pane, as a click on the item does. It is done
	 * once the dialog is open, when the tree items have their places.
	 *
	 * @param pDialog the dialog.
	 * @param pPaneClassName full class name of the pane.
	 */
	private void selectPane(final FConfigurationDialog2 pDialog, final String pPaneClassName)
	{
		final Tree tTree = pDialog.getCatTree();
		final TreeItem tItem = findItem(tTree.getItems(), pPaneClassName);
		if (tItem == null)
		{
			mLogger.warn("settings pane {} is not in the dialog", pPaneClassName);
			return;
		}
		for (TreeItem tParent = tItem.getParentItem(); tParent != null; tParent = tParent.getParentItem())
		{
			tParent.setExpanded(true);
		}
		tTree.setSelection(tItem);
		tTree.showItem(tItem);

		tTree.getDisplay().asyncExec(new Runnable()
		{
			@Override
			public void run()
			{
				if (tTree.isDisposed() || tItem.isDisposed()) return;
				Rectangle tBounds = tItem.getBounds();
				Event tEvent = new Event();
				tEvent.type = SWT.MouseUp;
				tEvent.widget = tTree;
				tEvent.x = tBounds.x + tBounds.width / 2;
				tEvent.y = tBounds.y + tBounds.height / 2;
				pDialog.loadPane.handleEvent(tEvent);
			}
		});
	}

	private TreeItem findItem(TreeItem[] pItems, String pPaneClassName)
	{
		for (TreeItem tItem : pItems)
		{
			if (pPaneClassName.equals(tItem.getData("pane")))
			{
				return tItem;
			}
			TreeItem tFound = findItem(tItem.getItems(), pPaneClassName);
			if (tFound != null)
			{
				return tFound;
			}
		}
		return null;
	}
}
