package de.jallefen.plugins.help;

import static de.jallefen.plugins.FTestApp.all;
import static de.jallefen.plugins.FTestApp.pumpUntil;

import de.jallefen.plugins.FTestApp;
import de.jallefen.view.FViewManager;
import de.jallefen.view.widgets.FView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * The help, opened through its plugin action: "Local" shows the shipped page (data/doc/workbench/index.html),
 * {@link FHelpPlugin#showHelp(String)} opens another page, Back and Forward go between them.
 */
class FHelpViewTest {

    @AfterAll
    static void stopPlugin() {
        FTestApp.stopPlugins();
    }

    @Test
    void showsTheHelpPageAndGoesBackAndForward() throws Exception {
        FTestApp.ensure();
        FHelpPlugin tPlugin = (FHelpPlugin) FTestApp.plugin("help");
        FHelpView tView = (FHelpView) FTestApp.show("help_show");
        // the online start page can't be reached here: wait for WebKit's error page for it, which replaces a page
        // asked for while it comes in
        pumpUntil(() -> tView.getBrowser().getText().contains("updates.vendor.example"));
        press(tView, "Local");
        pumpUntil(() -> tView.getBrowser().getText().contains("Workbench Help"));
        tView.dispose();

        File tOther = File.createTempFile("help", ".html");
        tOther.deleteOnExit();
        Files.writeString(tOther.toPath(), "<html><body><h1>Other page</h1></body></html>");
        tPlugin.showHelp(tOther.toURI().toString());
        List<FView> tViews = FViewManager.getManager().getViews();
        FHelpView tHelp = (FHelpView) tViews.get(tViews.size() - 1);
        Browser tBrowser = tHelp.getBrowser();
        pumpUntil(() -> tBrowser.getText().contains("Other page"));
        press(tHelp, "Local");
        pumpUntil(() -> tBrowser.getText().contains("Workbench Help"));

        press(tHelp, "Back");
        pumpUntil(() -> tBrowser.getText().contains("Other page"));
        press(tHelp, "Forward");
        pumpUntil(() -> tBrowser.getText().contains("Workbench Help"));
        tHelp.dispose();
    }

    private static void press(FHelpView pView, String pText) {
        for (ToolItem tItem : all(pView, ToolBar.class).get(0).getItems()) {
            if (tItem.getText().equals(pText)) {
                tItem.notifyListeners(SWT.Selection, new Event());
            }
        }
    }
}
