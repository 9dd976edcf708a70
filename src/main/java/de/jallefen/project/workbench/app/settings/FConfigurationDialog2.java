/*
 * Shows a modal settings dialog with a category tree on the left and a settings area on the right.
 * createDialogArea builds the tree from each plugin's child nodes and stores each node's pane
 * class name on its tree item. Clicking an item loads that class by reflection and constructs it
 * inside mSettingsContainer, after clearing the previous pane. createContents sets the title and
 * message, then packs the shell to the size the width and height hints ask for.
 */
package de.jallefen.project.workbench.app.settings;

import de.jallefen.app.FApp;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.object.tree.FNode;

import java.lang.reflect.Constructor;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

public class FConfigurationDialog2 extends TitleAreaDialog
{
	private FLogger mLogger = FLoggerFactory.getLogger(getClass());
	
	private static final String sCaptionTitle = "Workbench Settings";
	private static final String sCaptionMessage = "Adjust the different aspects of workbench behaviour.";

	/**
	 * Pixel size hints: the tree pane is 250 by 470 and the settings area is 600 wide. The pack
	 * call in createContents turns them into the initial dialog size.
	 */
	private final int mTreeWidth = 250;
	private final int mTreeHeight = 470;
	private final int mSettingsWidth = 600;
	private Composite mSettingsContainer;
	/**
	 * Holds the pane currently shown, or null before the first load. It decides whether the
	 * container must be cleared first.
	 */
	private FAbstractSettingsPane mSettingsPane;
	private Tree mCatTree;

	/**
	 * Default constructor.
	 *
	 * @param pParentShell the parent shell.
	 */
	public FConfigurationDialog2(Shell pParentShell)
	{
		super(pParentShell);

	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.TitleAreaDialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite pParent)
	{
		Composite tArea = (Composite) super.createDialogArea(pParent);

		/* Heritage */
		tArea.setLayout(new GridLayout(1, false));
		tArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Composite tContents = new Composite(tArea, SWT.FLAT);
		GridLayout tLayout = new GridLayout(2, false);
		tLayout.horizontalSpacing = 0;
		tLayout.verticalSpacing = 0;
		tLayout.marginWidth = 0;
		tLayout.marginHeight = 0;

		tContents.setLayout(tLayout);
		tContents.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		/* Menu tree pane */
		Composite tMenuPane = new Composite(tContents, SWT.FLAT);
		// The fixed width with no horizontal grab sends extra width on resize to the settings
		// area.
		GridData tData = new GridData(SWT.LEFT, SWT.TOP, false, true);
		tData.widthHint = mTreeWidth;
		tData.heightHint = mTreeHeight;
		tMenuPane.setLayoutData(tData);
		tMenuPane.setLayout(new GridLayout(1, false));

		/* Filter text */
		Text tFilter = new Text(tMenuPane, SWT.SINGLE | SWT.BORDER);
		tFilter.setText("Filter");
		tFilter.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		mCatTree = new Tree(tMenuPane, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		mCatTree.setHeaderVisible(false);
		mCatTree.addListener(SWT.MouseUp, loadPane);
		mCatTree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		TreeColumn tColumn = new TreeColumn(mCatTree, SWT.FILL);
		tColumn.setText("Topic");
		tColumn.setWidth(230);

		/* Filling tree data */
		for (FNode tNode : FApp.AppDb.getRuntime().node("plugins").getAllNodes())
		{
			parseCategories(mCatTree, tNode);
		}

		/* Settings pane */
		final Composite tSettingsPane = new Composite(tContents, SWT.FLAT);
		tData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tSettingsPane.setLayoutData(tData);
		tSettingsPane.setLayout(new GridLayout(1, false));

		mSettingsContainer = new Composite(tSettingsPane, SWT.BORDER);
		GridLayout tGridLayout = new GridLayout(1, false);
		tGridLayout.marginWidth = 0;
		mSettingsContainer.setLayout(tGridLayout);
		GridData tGridData = new GridData(GridData.FILL_BOTH);
		tGridData.widthHint = mSettingsWidth;
		tGridData.grabExcessHorizontalSpace = true;
		tGridData.grabExcessVerticalSpace = true;
		mSettingsContainer.setLayoutData(tGridData);

		return tArea;
	}

	Listener loadPane = new Listener()
	{
		@Override
		public void handleEvent(Event pEvent)
		{
			// getItem hit-tests the mouse position and returns null when the click lands on empty
			// tree space, which is ignored.
			Point tPoint = new Point(pEvent.x, pEvent.y);
			TreeItem tItem = FConfigurationDialog2.this.getCatTree().getItem(tPoint);
			if (tItem != null)
			{
				// Items without a pane property yield null here, and clicking them loads nothing.
				String tName = (String) tItem.getData("pane");

				try
				{
					// Class.forName runs before the old pane is removed, so an unknown class name
					// throws and leaves the current pane on screen.
					if (tName != null)
					{
						/* Get class */
						Class<?> tClass = Class.forName(tName);

						/* Remove old page */
						if (mSettingsPane != null)
						{
							mLogger.debug("switch config pane");
							removeComponents(mSettingsContainer);
						}

						/* Create dynamically new settings pane */
						Constructor<?> tConstructor = tClass.getConstructor(Composite.class);
						// The class needs a public constructor taking one Composite and must be an
						// FAbstractSettingsPane. The container is passed as that argument.
						mSettingsPane = (FAbstractSettingsPane) tConstructor
							.newInstance(mSettingsContainer);
					}
				}
				catch (Exception e)
				{
					// Any reflection or construction failure is logged and otherwise swallowed,
					// which keeps the dialog open.
					mLogger.error("Error while creating settings pane.", e);
				}
			}
		}
	};

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createContents(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createContents(Composite pParent)
	{
		Control tContents = super.createContents(pParent);
		setTitle(sCaptionTitle);
		setMessage(sCaptionMessage, IMessageProvider.INFORMATION);

		/* Shrink to preferred size */
		getShell().pack();

		return tContents;
	}

	protected void removeComponents(Composite pComposite)
	{
		// Disposing the children and then running the layout again lets the container size itself
		// for the next pane. An empty container is left untouched.
		if (pComposite.getChildren().length != 0)
		{
			for (Control tControl : pComposite.getChildren())
			{
				tControl.dispose();
			}

			/* Layout again */
			pComposite.layout();
		}

	}

	/**
	 * pNode is a plugin node, and each direct child becomes a root item. For example, plugin P
	 * with child A, which has child B, yields root item A with child item B, and P shows no item.
	 */
	private void parseCategories(Tree pTree, FNode pNode)
	{
		if (pNode == null) return;

		for (FNode tNode : pNode.getAllNodes())
		{
			if (tNode == null) continue;

			String tCaption = tNode.property("caption");

			/* Write item */
			TreeItem tItem = new TreeItem(pTree, SWT.NONE);
			tItem.setText(tCaption);
			// Stores the pane class name that the click listener later loads; it is null when the
			// node has no pane property.
			tItem.setData("pane", tNode.property("pane"));

			for (FNode tChildNode : tNode.getAllNodes())
			{
				parseCategories(tItem, tChildNode);
			}

		}

	}

	/**
	 * Unlike the Tree overload, this one turns pNode itself into an item under pItem, then adds
	 * all its descendants in order.
	 */
	private void parseCategories(TreeItem pItem, FNode pNode)
	{
		if (pNode == null) return;

		String tCaption = pNode.property("caption");

		/* Write item */
		TreeItem tItem = new TreeItem(pItem, SWT.NONE);
		tItem.setText(tCaption);
		tItem.setData("pane", pNode.property("pane"));

		for (FNode tChildNode : pNode.getAllNodes())
		{
			parseCategories(tItem, tChildNode);
		}
	}

	public final synchronized Tree getCatTree()
	{
		return mCatTree;
	}

}
