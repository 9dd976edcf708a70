package de.jallefen.plugins.script;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.LineStyleEvent;
import org.eclipse.swt.custom.LineStyleListener;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * Colours the lines of a script editor by the tokens of {@link FScanner}: keywords, comments, strings and numbers.
 */
public class FLineStyler implements LineStyleListener {

	private final FScanner mScanner = new FScanner();

	@Override
	public void lineGetStyle(LineStyleEvent pEvent) {
		List<StyleRange> tStyles = new ArrayList<StyleRange>();
		mScanner.setRange(pEvent.lineText);
		for (int tToken = mScanner.nextToken(); tToken != -1; tToken = mScanner.nextToken()) {
			Color tColor = color(tToken);
			if (tColor != null) {
				StyleRange tStyle = new StyleRange(pEvent.lineOffset + mScanner.getStartOffset(), mScanner.getLength(),
						tColor, null);
				if (tToken == 2) {
					tStyle.fontStyle = SWT.BOLD;
				}
				tStyles.add(tStyle);
			}
		}
		pEvent.styles = tStyles.toArray(new StyleRange[0]);
	}

	/** The colour of a token type of {@link FScanner}, null for the default one. */
	private static Color color(int pToken) {
		Display tDisplay = Display.getCurrent();
		switch (pToken) {
		case 2:
			return tDisplay.getSystemColor(SWT.COLOR_DARK_MAGENTA);
		case 3:
			return tDisplay.getSystemColor(SWT.COLOR_DARK_GREEN);
		case 5:
			return tDisplay.getSystemColor(SWT.COLOR_BLUE);
		case 7:
			return tDisplay.getSystemColor(SWT.COLOR_DARK_RED);
		default:
			return null;
		}
	}
}
