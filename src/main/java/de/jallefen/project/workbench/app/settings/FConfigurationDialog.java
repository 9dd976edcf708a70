/*
 * Builds a standalone settings window on the application display. The left side is a scrollable
 * list of sections: a fixed General entry plus one entry per plugin node. A settings area sits on
 * the right, and a Close button spans the bottom. Clicking General clears the settings area and
 * fills it with an FGeneralSettingsPane, while the other entries load nothing. The window is kept
 * as a static single instance that getInstance recreates once it is disposed, and the click
 * listener shares the static settings area.
 */
package de.jallefen.project.workbench.app.settings;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.framework.FGeneralSettingsPane;
import de.jallefen.ui.swt.FImageList;
import de.jallefen.ui.swt.FImageListItem;
import de.jallefen.util.FImageRegistry;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class FConfigurationDialog extends Shell
{
    /**
     * Each constructor call sets this, so it refers to the newest window; getInstance and the
     * Close listener both rely on it.
     */
    private static FConfigurationDialog sDialog;

    private final int mLeftWidth = 250;

    /* Components */
    private static Composite sConfigPane;

    /**
     * Default constructor.
     */
    public FConfigurationDialog()
    {
        super(FSwtApp.SwtApp.getDisplay());

        sDialog = this;
        createContent();
    }

    private void createContent()
    {
        FImageRegistry tRegistry = FImageRegistry.getInstance();

        /* Set layout */
        setLayout(new GridLayout(2, false));
        setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // The left column takes exactly mLeftWidth pixels and does not grab extra width, which
        // leaves the rest to the settings area.
        Composite tMenuPane = new Composite(this, SWT.FILL);
        GridData tData = new GridData(SWT.FILL, SWT.FILL, true, true);
        tData.grabExcessHorizontalSpace = false;
        tData.widthHint = mLeftWidth;
        tMenuPane.setLayoutData(tData);
        tMenuPane.setLayout(new GridLayout(1, false));

        ScrolledComposite tSectionPane = new ScrolledComposite(tMenuPane, SWT.V_SCROLL
            | SWT.BORDER);
        tSectionPane.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        tSectionPane.setBackground(this.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));

        FImageList tSections = new FImageList(tSectionPane, SWT.NONE);
        // The program icon is scaled into a new 32 by 32 Image for the General entry.
        FImageListItem tItem = new FImageListItem(tSections, new Image(getDisplay(), tRegistry
            .getImage("prog_icon").getImageData().scaledTo(32, 32)), "General", "general");
        tItem.addListener(SWT.MouseUp, loadPane);

        tSectionPane.setContent(tSections);

        /* Add sections from plugins */
        for (FNode tPlugin : FApp.AppDb.getRuntime().getNode("plugins").getAllNodes())
        {
            String tName = tPlugin.property("name");
            String tCaption = tPlugin.property("caption");
            Image tImage = tRegistry.getImage("plugin_icon_" + tName);

            tItem = new FImageListItem(tSections, tImage, tCaption, tName);
            tItem.addListener(SWT.MouseUp, loadPane);
        }

        // The ScrolledComposite is given no expand settings, so the list must be sized by hand. It
        // gets the full column width and the height it needs (-1 lets SWT compute it), which lets
        // the vertical scrollbar work.
        tSections.setSize(tSections.computeSize(mLeftWidth, -1));

        sConfigPane = new Composite(this, SWT.FILL | SWT.BORDER);
        sConfigPane.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        sConfigPane.setLayout(new GridLayout(1, false));

        Composite tButtonBox = new Composite(this, SWT.FILL);
        // Spans both grid columns, so the Close button sits right-aligned beneath the whole
        // window.
        tButtonBox.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false, 2, 1));
        tButtonBox.setLayout(new GridLayout(1, false));

        Button tCloseBtn = new Button(tButtonBox, SWT.PUSH);
        tCloseBtn.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, true));
        tCloseBtn.setText("&Close");
        tCloseBtn.addListener(SWT.MouseUp, closeDialog);

        this.layout();
    }

    /**
     * Field initializers run before the constructor body, so this listener and loadPane exist when
     * createContent attaches them.
     */
    Listener closeDialog = new Listener()
    {
        public void handleEvent(Event pEvent)
        {
            sDialog.dispose();
        }
    };

    Listener loadPane = new Listener()
    {
        public void handleEvent(Event pEvent)
        {
            String tName;
            Object tSender = pEvent.widget;
            // A click may land on a Label inside the item; in that case the item is taken from its
            // parent.
            if (!(tSender instanceof FImageListItem)) tSender = ((Label) tSender).getParent();

            tName = ((FImageListItem) tSender).mName;

            if (tName.equals("general"))
            {
                // The old children are disposed before the new pane is built, so repeated clicks
                // don't stack panes.
                for (Control tChild : sConfigPane.getChildren()) tChild.dispose();
                new FGeneralSettingsPane(sConfigPane);
            }

        }
    };

    public static synchronized FConfigurationDialog getInstance()
    {
        // Builds a new window when none exists yet or the last one was disposed, and otherwise
        // returns the open one. The constructor itself stores the new instance.
        return (sDialog == null) ? new FConfigurationDialog() : (sDialog.isDisposed())
            ? new FConfigurationDialog() : sDialog;
    }

    @Override
    protected void checkSubclass()
    {
        // Disable the check that prevents subclassing of SWT components
    }
}
