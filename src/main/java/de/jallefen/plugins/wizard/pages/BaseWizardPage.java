package de.jallefen.plugins.wizard.pages;

import com.fasterxml.jackson.databind.JsonNode;

import de.jallefen.plugins.wizard.EButton;
import de.jallefen.plugins.wizard.FWizardView;
import de.jallefen.plugins.wizard.WizardBaseButton;
import de.jallefen.plugins.wizard.WizardTargetButton;
import de.jallefen.view.widgets.HtmlStyledText;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A wizard page made from its entry in the design file: <code>id</code>, <code>title</code>, <code>text</code>
 * (simple HTML) and <code>buttons</code> (each with <code>id</code> as in {@link EButton}, <code>caption</code>,
 * optional <code>enabled</code> and, for the buttons that lead on, <code>target</code>: the id of the next page).
 * Pages with own controls add them to {@link #getmContentPane()} in {@link #createControls(Composite)}.
 */
public class BaseWizardPage extends WizardPage {

	protected JsonNode pageData;
	protected JsonNode wizardData;

	private final EWizardPageId mId;
	private final List<WizardBaseButton> mButtons = new ArrayList<>();
	private Composite mPage;
	private Composite mContentPane;
	private Font mTitleFont;

	/**
	 * @param pPageData the page's entry in the design file
	 * @param pWizardData the whole design (shared by the pages; they put their choices in it)
	 */
	public BaseWizardPage(JsonNode pPageData, JsonNode pWizardData) {
		pageData = pPageData;
		wizardData = pWizardData;
		mId = EWizardPageId.valueOf(pPageData.get("id").asText());
		for (JsonNode tNode : pPageData.path("buttons")) {
			WizardBaseButton tButton = tNode.has("target") ? new WizardTargetButton() : new WizardBaseButton();
			tButton.setButtonId(EButton.valueOf(tNode.get("id").asText()));
			tButton.setCaption(tNode.path("caption").asText(tButton.getButtonId().name()));
			tButton.setEnabled(tNode.path("enabled").asBoolean(true));
			if (tButton instanceof WizardTargetButton) {
				((WizardTargetButton) tButton).setTarget(EWizardPageId.valueOf(tNode.get("target").asText()));
			}
			mButtons.add(tButton);
		}
	}

	/**
	 * Makes the page's controls: title and text, and the empty content pane below them.
	 *
	 * @param pParent the wizard's content pane
	 */
	public void createControls(Composite pParent) {
		mPage = new Composite(pParent, SWT.NONE);
		mPage.setBackground(pParent.getBackground());
		mPage.setLayout(new GridLayout());
		mPage.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Label tTitle = new Label(mPage, SWT.WRAP);
		tTitle.setText(pageData.path("title").asText());
		FontData tFont = tTitle.getFont().getFontData()[0];
		mTitleFont = new Font(tTitle.getDisplay(), tFont.getName(), tFont.getHeight() + 4, SWT.BOLD);
		tTitle.setFont(mTitleFont);
		tTitle.setBackground(mPage.getBackground());
		tTitle.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		if (pageData.has("text")) {
			HtmlStyledText tText = new HtmlStyledText(mPage, SWT.WRAP | SWT.READ_ONLY);
			tText.setHtmlText(pageData.get("text").asText());
			tText.setBackground(mPage.getBackground());
			tText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		}

		mContentPane = new Composite(mPage, SWT.NONE);
		mContentPane.setBackground(mPage.getBackground());
		mContentPane.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	}

	/** @return the composite for the page's own controls (made by {@link #createControls(Composite)}) */
	public Composite getmContentPane() {
		return mContentPane;
	}

	@Override
	public EWizardPageId getId() {
		return mId;
	}

	@Override
	public List<WizardBaseButton> getWizardButtons() {
		return mButtons;
	}

	@Override
	public void show(Composite pWizard) {
		Composite tPane = (pWizard instanceof FWizardView) ? ((FWizardView) pWizard).getContentPane() : pWizard;
		if (mPage == null || mPage.isDisposed()) {
			createControls(tPane);
		}
		((GridData) mPage.getLayoutData()).exclude = false;
		mPage.setVisible(true);
		tPane.layout(true, true);
	}

	@Override
	public void hide(Composite pWizard) {
		if (mPage != null && !mPage.isDisposed()) {
			((GridData) mPage.getLayoutData()).exclude = true;
			mPage.setVisible(false);
		}
	}

	@Override
	public void dispose() {
		if (mPage != null && !mPage.isDisposed()) {
			mPage.dispose();
		}
		if (mTitleFont != null) {
			mTitleFont.dispose();
		}
	}

	@Override
	public boolean canFinish() {
		return true;
	}

	@Override
	public boolean onCancel() {
		return true;
	}

	@Override
	public boolean onNext() {
		return true;
	}

	@Override
	public boolean onPrevious() {
		return true;
	}

	@Override
	public EWizardPageId getNextPage(WizardTargetButton pButton) {
		return pButton.getTarget();
	}
}
