/*
 * Builds an SWT shell that runs a wizard described by JSON: the "defaults", "window", "pages" and
 * "initialPage" entries set colors, border, size, the button bar's column count, the pages and the
 * start page. The constructor builds the content pane and button bar, sizes and centers the shell,
 * has the subclass create each page through createPage, then shows the initial page. Showing a
 * page hides the old one, may push its id onto a history stack for Previous, and rebuilds the
 * button bar from the new page's buttons. Each click runs a WizardActionProvider Runnable that
 * asks the current page before acting.
 */
package de.jallefen.project.workbench.wizard;

import com.fasterxml.jackson.databind.JsonNode;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.project.workbench.util.FColors;
import de.jallefen.project.workbench.wizard.pages.EWizardPageId;
import de.jallefen.project.workbench.wizard.pages.WizardPage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

public abstract class AbstractWizard extends Shell implements WizardActionProvider
{
    protected final FLogger logger = FLoggerFactory.getLogger(this.getClass());

    protected Composite contentPane;
    protected Composite buttonBar;
    protected WizardPage currentPage;
    protected WizardPage previousPage;
    private final JsonNode wizardData;
    /**
     * Pages keyed by id, filled once by createPageStructure; showPage ignores ids not found here,
     * and all pages are disposed with the shell.
     */
    private final Map<EWizardPageId, WizardPage> pageCache;
    /**
     * Ids of pages left through Next, popped by Previous to go back.
     */
    private final Stack<EWizardPageId> pageHistory = new Stack<EWizardPageId>();
    private final List<Button> buttons = new ArrayList<Button>();

    public AbstractWizard(Display display, JsonNode wizardData)
    {
	super(display, 536870920);

	this.wizardData = wizardData;
	this.pageCache = new HashMap<>();

	this.currentPage = null;
	this.previousPage = null;

	// Runs inside the constructor, so overrides of configureShell, createContentPane,
	// createButtonBar and createPage execute before a subclass's own fields are initialized.
	initializeShell();
    }

    private void initializeShell()
    {
	JsonNode defaults = this.wizardData.get("defaults");

	String jsonColor = defaults.get("backgroundColor").asText();
	this.setBackground(FColors.hexToColor(this.getDisplay(), jsonColor, this.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND)));

	int borderWidth = defaults.get("borderWidth").asInt();
	GridLayout layout = new GridLayout(1, false);
	layout.marginWidth = borderWidth;
	layout.marginHeight = borderWidth;
	this.setLayout(layout);

	// Order matters: the one-column layout places children in creation order, so the content pane
	// sits above the button bar, and pages must be cached before showPage can find the initial
	// one.
	createContentPane();
	createButtonBar();

	configureShell();
	createPageStructure();

	this.addDisposeListener(e ->
	{
	    for (WizardPage page : this.pageCache.values())
	    {
		page.dispose();
	    }
	    this.contentPane.dispose();
	    this.buttonBar.dispose();
	});

	// valueOf throws IllegalArgumentException if the text names no EWizardPageId constant; the
	// first page is not pushed, so the history starts empty.
	EWizardPageId initialPageId = EWizardPageId.valueOf(this.getWizardData().get("initialPage").asText());
	showPage(initialPageId, false);
    }

    protected void configureShell()
    {
	JsonNode window = this.wizardData.get("window");
	int width = window.get("width").asInt();
	int height = window.get("height").asInt();

	this.setText("Wizard");
	this.setSize(width, height);
	// Minimum size equals the configured size, so the shell can grow but never shrink below it.
	this.setMinimumSize(width, height);

	centerShell();
    }

    protected void centerShell()
    {
	Monitor primary = this.getDisplay().getPrimaryMonitor();
	Rectangle bounds = primary.getBounds();
	Rectangle rect = this.getBounds();

	// Example: a 1920x1080 primary monitor at 0,0 and an 800x600 shell give the location 560,240.
	int x = bounds.x + (bounds.width - rect.width) / 2;
	int y = bounds.y + (bounds.height - rect.height) / 2;

	this.setLocation(x, y);
    }

    /**
     * in contrast to SWT standards, this method is meant to be overwritten if the
     * developer needs to insert some custom contents or change the layout.
     */
    public void createContentPane()
    {
	GridLayout layout = new GridLayout();
	layout.marginWidth = 0;
	layout.marginHeight = 0;

	contentPane = new Composite(this, SWT.NONE);
	contentPane.setBackground(this.getBackground());
	contentPane.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	contentPane.setLayout(layout);
    }

    /**
     * in contrast to SWT standards, this method is meant to be overwritten if the
     * developer needs to insert some custom contents.
     */
    public void createButtonBar()
    {
	JsonNode defaults = this.wizardData.get("defaults");

	int maxButtons = defaults.get("maxButtons").asInt();

	// One column per possible button plus one for the spacer label that updateButtons puts before
	// the buttons.
	GridLayout layout = new GridLayout(maxButtons + 1, false);
	layout.marginWidth = 0;
	layout.marginHeight = 0;
	layout.horizontalSpacing = 5;

	buttonBar = new Composite(this, SWT.NONE);
	buttonBar.setBackground(this.getBackground());
	buttonBar.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
	buttonBar.setLayout(layout);

	String background = defaults.get("buttonBackground").asText();
	String textColor = defaults.get("buttonTextColor").asText();

	FColors.hexToColor(this.getDisplay(), background, this.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
	FColors.hexToColor(this.getDisplay(), textColor, this.getDisplay().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
    }

    public void updateButtons()
    {
	// Remove all existing buttons
	Arrays.stream(this.buttonBar.getChildren()).forEach(c -> c.dispose());
	this.layout(true);
	// Cleared only after the old widgets are disposed, so the list never holds a disposed button.
	this.buttons.clear();

	if (this.currentPage == null)
	{
	    return;
	}

	JsonNode defaults = this.wizardData.get("defaults");
	int buttonCount = this.currentPage.getWizardButtons().size();

	int maxButtons = defaults.get("maxButtons").asInt();

	String background = defaults.get("buttonBackground").asText();
	String textColor = defaults.get("buttonTextColor").asText();

	// Add the empty space that is needed to right-correct the buttons
	GridData gridData = new GridData();
	// The spacer takes every column no button uses, pushing the buttons right: with maxButtons 4
	// and 2 buttons it spans 3 of 5 columns.
	gridData.horizontalSpan = (maxButtons + 1) - buttonCount;
	Label label = new Label(this.buttonBar, SWT.NONE);
	label.setLayoutData(gridData);

	int maxBtnWidth = 0;
	int maxBtnHeight = 0;

	for (WizardBaseButton wizardButton : this.currentPage.getWizardButtons())
	{
	    Button button = new Button(this.buttonBar, SWT.PUSH);
	    button.setText(wizardButton.getCaption());
	    button.setEnabled(wizardButton.isEnabled());

	    Point preferredSize = button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
	    maxBtnWidth = (preferredSize.x > maxBtnWidth) ? preferredSize.x : maxBtnWidth;
	    maxBtnHeight = (preferredSize.y > maxBtnHeight) ? preferredSize.y : maxBtnHeight;

	    button.addSelectionListener(new SelectionAdapter()
	    {
		@Override
		public void widgetSelected(SelectionEvent e)
		{
		    // Buttons with the ids NEXT_PATH_1, NEXT_PATH_2, NEXT_PATH_CUSTOM or SKIP are cast to
		    // WizardTargetButton, so pages must supply that subclass for them; IGNORE reaches
		    // default and does nothing.
		    switch (wizardButton.getButtonId())
		    {
		    case FINISH:
			doFinish().run();
			break;
		    case CANCEL:
			doCancel().run();
			break;
		    case NEXT_PATH_1:
		    case NEXT_PATH_2:
		    case NEXT_PATH_CUSTOM:
		    case SKIP:
			doNext((WizardTargetButton) wizardButton).run();
			break;
		    case PREVIOUS:
			doPrevious().run();
			break;
		    default:
			break;
		    }
		}
	    });

	    buttons.add(button);
	}

	boolean first = true;
	for (Button button : buttons)
	{
	    // Only the first button grabs spare width; every button gets the widest caption's width
	    // plus 40 and the tallest height, so all share one size.
	    gridData = new GridData(SWT.RIGHT, SWT.FILL, first, true, 1, 1);
	    gridData.widthHint = maxBtnWidth + 40; // Add enough space to "breathe" a bit
	    gridData.heightHint = maxBtnHeight;
	    button.setLayoutData(gridData);
	    first = false;
	}

	layout(true);
    }

    public WizardPage getCurrentPage()
    {
	return this.currentPage;
    }

    public Composite getContentPane()
    {
	return this.contentPane;
    }

    public Composite getButtonBar()
    {
	return this.buttonBar;
    }

    public JsonNode getWizardData()
    {
	return this.wizardData;
    }

    public void addPage(EWizardPageId id, WizardPage page)
    {
	pageCache.put(id, page);
    }

    public void showPage(EWizardPageId pageId, boolean pushToHistory)
    {
	// A null or uncached id is ignored and the current page stays shown.
	if (Objects.isNull(pageId) || !pageCache.containsKey(pageId))
	{
	    return;
	}

	if (currentPage != null)
	{
	    // Within this class only doNext passes true, so Previous and the initial page never push
	    // the page being left.
	    if (pushToHistory)
	    {
		pageHistory.push(currentPage.getId());
	    }
	    currentPage.hide(this);
	}

	currentPage = pageCache.get(pageId);
	currentPage.show(this);
	updateButtons();
    }

    /**
     * An empty override lets this class extend Shell, which SWT otherwise rejects by throwing an
     * exception.
     */
    @Override
    public void checkSubclass()
    {
	// Disable the checkSubclass check
    }

    protected void createPageStructure()
    {

	JsonNode pagesNode = this.getWizardData().get("pages");

	if (pagesNode.isArray())
	{
	    // Each entry's "id" must name an EWizardPageId constant; the created page is cached under
	    // it, and a "pages" node that is not an array adds nothing.
	    pagesNode.forEach(pageData -> addPage(EWizardPageId.valueOf(pageData.get("id").asText()), createPage(pageData)));
	}
    }

    protected abstract WizardPage createPage(JsonNode pageData);

    @Override
    public Runnable doFinish()
    {
	// The action only runs when the button listener calls run(); the page's canFinish decides
	// whether the shell closes.
	return () ->
	{
	    if (currentPage.canFinish())
	    {
		close();
	    }
	};
    }

    @Override
    public Runnable doCancel()
    {
	return () ->
	{
	    if (currentPage.onCancel())
	    {
		close();
	    }
	};
    }

    @Override
    public Runnable doNext(WizardTargetButton button)
    {
	return () ->
	{
	    // The page may veto leaving via onNext; otherwise it names the next page for the clicked
	    // button, and showPage ignores a null or uncached id.
	    if (currentPage.onNext())
	    {
		EWizardPageId nextPageId = currentPage.getNextPage(button);
		showPage(nextPageId, true);
	    }
	};
    }

    @Override
    public Runnable doPrevious()
    {
	return () ->
	{
	    if (currentPage.onPrevious())
	    {
		// Pops without pushing, so repeated Previous clicks walk back through the Next path in
		// reverse order.
		showPage(pageHistory.pop(), false);
	    }
	};
    }
}
