/*
 * Builds the style ranges of one line of a StyledText by scanning it once from left to right; at
 * each column a line comment, block comment, quoted string or PFAL word is tried in that order,
 * and the first match is styled and skipped.
 */
package de.jallefen.util;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.LineStyleEvent;
import org.eclipse.swt.custom.LineStyleListener;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * Colours the lines of a configuration or BeanShell text: comments (<code>//</code> to the end of the line,
 * <code>/* ... *&#47;</code> within the line) green, <code>$PFAL</code>/<code>PFAL</code> command words bold,
 * strings in double quotes dark blue.
 */
public class FLineStyler implements LineStyleListener
{
	@Override
	public void lineGetStyle(LineStyleEvent pEvent)
	{
		final String tLine = pEvent.lineText;
		final List<StyleRange> tStyles = new ArrayList<StyleRange>();
		final Display tDisplay = Display.getCurrent();
		final Color tComment = tDisplay.getSystemColor(SWT.COLOR_DARK_GREEN);
		final Color tString = tDisplay.getSystemColor(SWT.COLOR_DARK_BLUE);
		int i = 0;
		while (i < tLine.length()) {
			if (tLine.startsWith("//", i)) {
				// StyleRange starts are document offsets, so each one is lineOffset plus the
				// column.
				tStyles.add(new StyleRange(pEvent.lineOffset + i, tLine.length() - i, tComment, null));
				break;
			}
			if (tLine.startsWith("/*", i)) {
				int tEnd = tLine.indexOf("*/", i + 2);
				tEnd = tEnd < 0 ? tLine.length() : tEnd + 2;
				tStyles.add(new StyleRange(pEvent.lineOffset + i, tEnd - i, tComment, null));
				i = tEnd;
				continue;
			}
			if (tLine.charAt(i) == '"') {
				int tEnd = tLine.indexOf('"', i + 1);
				tEnd = tEnd < 0 ? tLine.length() : tEnd + 1;
				tStyles.add(new StyleRange(pEvent.lineOffset + i, tEnd - i, tString, null));
				// Skipping past the closing quote keeps // inside a string from being a comment:
				// in $PFAL,"a//b" // x the string covers columns 6 to 11 and the comment starts at
				// 13.
				i = tEnd;
				continue;
			}
			// Case is ignored here, and PFAL without $ counts only at column 0.
			if (tLine.regionMatches(true, i, "$PFAL", 0, 5) || (i == 0 && tLine.regionMatches(true, 0, "PFAL", 0, 4))) {
				final int tLength = tLine.charAt(i) == '$' ? 5 : 4;
				tStyles.add(new StyleRange(pEvent.lineOffset + i, tLength, null, null, SWT.BOLD));
				i += tLength;
				continue;
			}
			i++;
		}
		pEvent.styles = tStyles.toArray(new StyleRange[0]);
	}
}
