/*
 * Checks that HtmlStyledText puts bold and colour styles on the tagged copy of a word, leaving an
 * identical earlier plain copy unstyled, using a throwaway Shell.
 */
package de.jallefen.view.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/** The HTML fragment's bold and coloured spans style their own text, not an earlier plain occurrence of it. */
class HtmlStyledTextTest {

    @Test
    void spansStyleTheirOwnTextNotAnEarlierEqualOne() {
        Shell tShell = new Shell(Display.getDefault());
        try {
            HtmlStyledText tText = new HtmlStyledText(tShell, SWT.NONE);
            tText.setHtmlText("Port <b>Port</b>");
            // Offset 0 is the first, plain "Port"; offset 5 is the first character of the tagged
            // one, after "Port ".
            assertNull(tText.getStyleRangeAtOffset(0));
            assertEquals(SWT.BOLD, tText.getStyleRangeAtOffset(5).fontStyle);

            tText.setHtmlText("Port <span style='color:#ff0000'>Port</span>");
            assertNull(tText.getStyleRangeAtOffset(0));
            assertEquals(new RGB(255, 0, 0), tText.getStyleRangeAtOffset(5).foreground.getRGB());
        } finally {
            // Disposing the shell also frees the widget, even when an assertion fails.
            tShell.dispose();
        }
    }
}
