/*
 * Builds the wizard window from wizard-design.json under the app's data path. Its defaults set
 * colors, border and button-bar width, the window block sets the size, and every pages entry is
 * instantiated once through PageRegistry and cached by id. showPage hides the current page, shows
 * the target and rebuilds the button bar from that page's button list. Clicks go to doFinish,
 * doCancel, doNext or doPrevious, and each asks the current page first. doNext pushes the page
 * being left onto a history stack, and doPrevious pops it.
 */
package de.jallefen.plugins.wizard;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.jallefen.app.FApp;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FControl;
import de.jallefen.plugins.wizard.pages.EWizardPageId;
import de.jallefen.plugins.wizard.pages.WizardPage;
import de.jallefen.project.workbench.app.FWorkbench2;
import de.jallefen.project.workbench.util.FColors;
import de.jallefen.view.widgets.FView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class FWizardView extends FView {

	public ToolBar				mToolBar;
	private CTabFolder			mTabFolder;
	private Listener			mListener;
	private FWizardControl	mControl;

	protected Composite contentPane;
	protected Composite buttonBar;

	/**
	 * Null until the initial page is shown; while it is null, updateButtons leaves the bar empty.
	 */
	protected WizardPage currentPage;
	protected WizardPage previousPage;

	private JsonNode wizardData;
	/**
	 * Every configured page, built up front and keyed by id. showPage only switches between these
	 * instances, and the dispose listener disposes them all.
	 */
	private Map<EWizardPageId, WizardPage> pageCache;
	/**
	 * Ids of pages left through doNext, newest on top; doPrevious pops from here.
	 */
	private final Stack<EWizardPageId> pageHistory= new Stack<>();
	private final List<Button> buttons = new ArrayList<>();

	public FWizardView(FControl pControl,FNode pSaved) {
		super(pControl,pSaved,SWT.SHELL_TRIM);

		setText("Workbench Wizard");
		// A new view with no saved node records its plugin name and the action id wizard_show in
		// its config node.
		if (pSaved == null) {
			getConfigNode().putProperty("plugin", pControl.getPlugin().getName());
			getConfigNode().putProperty("create", "wizard_show");
		}
		// configureShell later replaces these sizes with the window block of the design file.
		setSize(1000, 800);
		setMinimumSize(1000, 800);

    intiGUI();
  }

  protected void intiGUI() {
    mListener = new Listener() {
      public void handleEvent(Event event) {
        if ((event.widget == null) ||
          (event.widget instanceof ToolItem) ||
          (event.widget instanceof Button) ||
          (event.widget instanceof Combo)) {
        } else {
          if (event.widget instanceof Spinner) {
            String tToolTipText = ((Spinner) event.widget).getToolTipText();
            if (tToolTipText.equalsIgnoreCase("position")) {
              ((Spinner) event.widget).getSelection();
            }
          }
        }
      }
    };

    wizardData = null;
    pageCache = new HashMap<>();
    currentPage = null;
    previousPage = null;
    Composite tComposite = super.getShell();
    GridLayout tLayout = new GridLayout();
    tLayout.marginHeight = 0;
    tLayout.marginWidth = 0;
    tComposite.setLayout(tLayout);
    try {
      ObjectMapper objectMapper = new ObjectMapper();
      String content = new String(Files.readAllBytes(Paths.get(FApp.App.getPath("data") + "wizard/wizard-design.json")));
      this.wizardData = objectMapper.readTree(content);
      Composite root = this;
      // set the default looking from wizard-design.json
      JsonNode defaults = wizardData.get("defaults");

      String jsonColor = defaults.get("backgroundColor").asText();
      root.setBackground(FColors.hexToColor(getDisplay(), jsonColor, getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND)));

      int borderWidth = defaults.get("borderWidth").asInt();
      GridLayout layout = new GridLayout();
      layout.marginWidth = borderWidth;
      layout.marginHeight = borderWidth;
      root.setLayout(layout);

      // Order matters. Both panes need wizardData loaded, and the content pane is created first so
      // the one-column grid stacks it above the button bar.
      this.createContentPane();
      this.createButtonBar();
      this.configureShell();
      // Pages must be cached before the first showPage, because showPage ignores ids that are not
      // cached.
      this.createPageStructure();

      this.addDisposeListener(pEvent -> {
        for (WizardPage page: pageCache.values()) {
          page.dispose();
        }
        contentPane.dispose();
        buttonBar.dispose();
      });
      // show the initial page
      EWizardPageId initialPageId = EWizardPageId.valueOf(this.getWizardData().get("initialPage").asText());

      // Passing false keeps the history empty, so the first page has nothing to go back to.
      this.showPage(initialPageId, false);
    } catch (IOException e) {
      // A missing or unparsable design file aborts construction of the view.
      throw new RuntimeException(e);
    }
  }

  public void createContentPane() {
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;

		this.contentPane = new Composite(this, SWT.NULL);
		this.contentPane.setBackground(this.getBackground());
		// The content pane grabs all spare space in both directions, which keeps the button bar at
		// the bottom.
		this.contentPane.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		this.contentPane.setLayout(layout);
	}

	public void createButtonBar() {
		JsonNode defaults  = this.wizardData.get("defaults");

		int maxButtons = defaults.get("maxButtons").asInt();
		// One column more than maxButtons, so the spacer label in updateButtons spans at least one
		// column whenever a page has no more than maxButtons buttons.
		GridLayout layout = new GridLayout(maxButtons+1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 5;
		this.buttonBar = new Composite(this, SWT.NULL);
		this.buttonBar.setBackground(this.getBackground());
		this.buttonBar.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
		this.buttonBar.setLayout(layout);

		// initialize buttons but don't create them yet
		String background = defaults.get("buttonBackground").asText();
		String textColor = defaults.get("buttonTextColor").asText();
		FColors.hexToColor(getDisplay(), background, getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
    FColors.hexToColor(getDisplay(), textColor, getDisplay().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
	}

	public void updateButtons() {
		// Old buttons and the spacer are disposed and the list is cleared before rebuilding, so
		// repeated calls do not pile up widgets.
		Arrays.stream(this.buttonBar.getChildren()).forEach(c -> c.dispose());
		this.layout(true);
		this.buttons.clear();
		if (this.currentPage == null) {
			return;
		}
		JsonNode defaults  = this.wizardData.get("defaults");
		int buttonCount = currentPage.getWizardButtons().size();
		int maxButtons = defaults.get("maxButtons").asInt();
		String background = defaults.get("buttonBackground").asText();
		String textColor = defaults.get("buttonTextColor").asText();

		// add emptiness if we do not have enough buttons
		GridData gridData = new GridData();
		// The spacer fills the columns the buttons leave free. With maxButtons 4 and 2 buttons the
		// grid has 5 columns, the label spans 3 and the buttons take the last 2.
		gridData.horizontalSpan = maxButtons + 1 - buttonCount;
		Label label = new Label(this.buttonBar, SWT.NONE);
		label.setLayoutData(gridData);


		int maxBtnWidth = 0;
		int maxBtnHeight = 0;

		// Create the buttons
		for (WizardBaseButton wizardButton: currentPage.getWizardButtons()) {
			Button button = new Button(this.buttonBar, SWT.PUSH);
			button.setText(wizardButton.getCaption());
			button.setEnabled(wizardButton.isEnabled());
			Point preferredSize = button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
			maxBtnWidth = preferredSize.x > maxBtnWidth ? preferredSize.x : maxBtnWidth;
			maxBtnHeight = preferredSize.y > maxBtnHeight ? preferredSize.y: maxBtnHeight;
      button.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          // NEXT_PATH_1, NEXT_PATH_2, NEXT_PATH_CUSTOM and SKIP require the button to be a
          // WizardTargetButton because of the cast. Ids not listed here do nothing on click.
          switch (wizardButton.getButtonId()) {
            case FINISH: doFinish().run(); break;
            case CANCEL: doCancel().run(); break;
            case NEXT_PATH_1:
            case NEXT_PATH_2:
            case NEXT_PATH_CUSTOM:
            case SKIP:
              doNext((WizardTargetButton)wizardButton).run(); break;
            case PREVIOUS: doPrevious().run(); break;
          }
        }
      });
			this.buttons.add(button);
		}
		// set size and style
		boolean first = true;
		for (Button button: this.buttons) {
			// Only the first button's cell grabs spare horizontal space. Right alignment keeps
			// that button next to the others.
			gridData = new GridData(SWT.RIGHT, SWT.FILL, first, true, 1, 1);
			// All buttons share one size: the widest preferred width plus 40 (a widest of 60 gives
			// 100) and the tallest preferred height.
			gridData.widthHint = maxBtnWidth + 40;
			gridData.heightHint = maxBtnHeight;
			button.setLayoutData(gridData);
			first = false;
		}

		layout(true);
	}

	protected void createPageStructure() {
		JsonNode pagesNode = this.getWizardData().get("pages");
		// A pages value that is not an array adds no pages, and each entry's id must be an
		// EWizardPageId constant.
		if (pagesNode.isArray()) {
			pagesNode.forEach(pageData -> {
				addPage(EWizardPageId.valueOf(pageData.get("id").asText()), createPage(pageData));
			});
		}
	}

	protected void configureShell() {
		JsonNode window = wizardData.get("window");
		int width = window.get("width").asInt();
		int height = window.get("height").asInt();
		setText("Wizard");
		setSize(width, height);
		setMinimumSize(width, height);
		// Centering reads the current bounds, so it must come after setSize.
		centerShell();
	}

	protected void centerShell() {
		Monitor primary = getDisplay().getPrimaryMonitor();
		Rectangle bounds = primary.getBounds();
		Rectangle rect = getBounds();
		// Centers on the primary monitor. For example, a 1920-wide monitor at x 0 and a 1000-wide
		// shell give x = 460.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;
		setLocation(x, y);
	}

	@Override
	protected void createContents() {
	}

	public WizardPage getCurrentPage() {
		return this.currentPage;
	}

	public Composite getContentPane() {
		return this.contentPane;
	}

	public Composite getButtonBar() {
		return this.buttonBar;
	}

	public JsonNode getWizardData() {
		return this.wizardData;
	}

	public void addPage(EWizardPageId id, WizardPage page) {
		this.pageCache.put(id, page);
	}

	public void showPage(EWizardPageId pageId, boolean pushToHistory) {
		// ignore missing or unknown page ids
		if (Objects.isNull(pageId) || !this.pageCache.containsKey(pageId)) {
			return;
		}

		if (this.currentPage != null) {
			// Only forward moves push. Going back passes false, so the page being left is not
			// pushed again.
			if (pushToHistory) {
				this.pageHistory.push(this.currentPage.getId());
			}
			// The old page is hidden before the new one is shown and the buttons are rebuilt for
			// it.
			this.currentPage.hide(this);
		}
		// get the target page
		this.currentPage = this.pageCache.get(pageId);

    this.currentPage.show(this);
		// update buttons
		this.updateButtons();
	}

	public void checkGrants(){
		MessageBox tMB = null;

		// The message box is created up front but opened only when the read grant is missing.
		tMB = new MessageBox(getShell(),SWT.ICON_INFORMATION | SWT.OK);
		tMB.setText("Authorization required !");
		// Without the workbench.user.feature.read grant the view closes after the message.
		// Logged-in users see the no-permission text, and others are asked to log in.
		if( ((FWorkbench2)FApp.App).getAuth().checkGrant("workbench.user.feature.read") == false ){
			if ( ((FWorkbench2)FApp.App).getAuth().checkLogin() == true){
				// Logged in, but no grants for workbench.user
				tMB.setMessage("No permission found for this feature!");
				tMB.open();
				close();
			} else {
				// Not Logged in
				tMB.setMessage("Please Login first with Authorization Plugin !");
				tMB.open();
				close();
			}
		}
	}

	protected WizardPage createPage(JsonNode pageData) {
		try {
			// Any failure, such as an unknown id or a missing constructor, is printed and returns
			// null instead of propagating.
			return PageRegistry.createInstance(pageData.get("id").asText(), pageData, this.getWizardData());
		} catch (Exception e) {
			System.out.println("Exception while creating a WizardPage instance:" + e);
			return null;
		}
	}

	public Runnable doFinish() {
		return () -> {
			// The view closes only when the current page reports that it can finish.
			if (currentPage.canFinish()) {
				close();
			}
		};
	}

	public Runnable doCancel() {
		return () -> {
			// The page can refuse the cancel by returning false from onCancel.
			if (this.currentPage.onCancel()) {
				close();
			}
		};
	}

	public Runnable doNext(WizardTargetButton button) {
		return () -> {
			try {
				// The target is resolved only after onNext accepts, and the page maps the clicked
				// button to the next id. showPage ignores a null result.
				if (this.currentPage.onNext()) {
					EWizardPageId nextPageId = this.currentPage.getNextPage(button);
					this.showPage(nextPageId, true);
				}
			} catch (IOException e) {
				// An IOException from the page is rethrown unchecked from inside the Runnable.
				throw new RuntimeException(e);
			}
		};
	}

	public Runnable doPrevious() {
		return () -> {
			if (this.currentPage.onPrevious()) {
				// Returns to the id that doNext pushed most recently.
				this.showPage(this.pageHistory.pop(), false);
			}
		};
	}
}
