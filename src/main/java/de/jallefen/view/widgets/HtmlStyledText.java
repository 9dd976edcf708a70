package de.jallefen.view.widgets;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.widgets.Composite;

public class HtmlStyledText extends StyledText {

	// Position jedes Textstücks im HTML -> seine Position im reinen Text
	private final TreeMap<Integer, Integer> mPlainOffsets = new TreeMap<>();
	// Von applyColor erzeugte Farben und Schriften, freigegeben bei neuem Text und bei dispose
	private final List<Resource> mResources = new ArrayList<>();

	public HtmlStyledText(Composite parent, int style) {
		super(parent, style);
		this.setEditable(false);
		this.setEnabled(false);
		this.setBackground(parent.getBackground());
		this.addDisposeListener(e -> mResources.forEach(Resource::dispose));
	}

	public void setHtmlText(String html) {
		StringBuilder plainText = new StringBuilder();
		mPlainOffsets.clear();

		try {
			// HTML-Text parsen und den reinen Text extrahieren
			HTMLEditorKit.Parser parser = new ParserDelegator();
			parser.parse(new StringReader(html), new HTMLEditorKit.ParserCallback() {
				@Override
				public void handleText(char[] data, int pos) {
					mPlainOffsets.put(pos, plainText.length());
					plainText.append(data);
				}

				@Override
				public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) {
					// Bei <br> auch einen Zeilenumbruch setzen
					if (t.equals(HTML.Tag.BR)) {
						plainText.append("\n");
					}
				}
			}, true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Den extrahierten Text in das StyledText-Widget setzen
		setText(plainText.toString());
		mResources.forEach(Resource::dispose);
		mResources.clear();

		// Fett-Text identifizieren und anwenden
		applyBold(html);

		// Farbe anwenden
		applyColor(html);
	}

	private void applyBold(String html) {
		Pattern p = Pattern.compile("<b>(.*?)</b>", Pattern.DOTALL);
		Matcher m = p.matcher(html);

		while (m.find()) {
			String boldText = m.group(1);

			try {
				HTMLEditorKit.Parser parser = new ParserDelegator();
				parser.parse(new StringReader(boldText), new HTMLEditorKit.ParserCallback() {
					// ab dem ersten Textstück des Tags im reinen Text suchen
					private int currentPos = mPlainOffsets.tailMap(m.start()).values().stream().findFirst().orElse(0);

					@Override
					public void handleText(char[] data, int pos) {
						String text = new String(data);

						int start = HtmlStyledText.this.getText().indexOf(text, currentPos);
						if (start != -1) {
							HtmlStyledText.this.setStyleRange(new StyleRange(start, text.length(), null, null, SWT.BOLD));
							currentPos = start + text.length();
						}
					}
				}, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void applyColor(String html) {
		Pattern p = Pattern.compile("<span style='(.*?)'>(.*?)</span>", Pattern.DOTALL);
		Matcher m = p.matcher(html);

		while (m.find()) {
			String style = m.group(1); // Das style-Attribut: color, font-family, font-size
			String coloredText = m.group(2); // Der gefärbte Text selbst

			// Style-Attribute auswerten (Farbe als Hex-Wert, Schriftart, Schriftgröße)
			Color color = null;
			Font font = null;
			for (String attribute : style.split(";")) {
				String[] parts = attribute.split(":");
				if (parts.length >= 2) {
					String property = parts[0].trim();
					String value = parts[1].trim();

					if (property.equals("color")) {
						RGB rgb = hex2Rgb(value);
						color = new Color(getDisplay(), rgb);
						mResources.add(color);
					} else if (property.equals("font-family")) {
						// Hier werden wir den Font-Namen direkt mit der Größe 12 und normalem Stil erstellen
						font = new Font(getDisplay(), value, 12, SWT.NORMAL);
						mResources.add(font);
					} else if (property.equals("font-size")) {
						// font-size wird hier dynamisch angepasst
						int fontSize = Integer.parseInt(value.replace("pt", "").trim());
						// Font für font-size muss aus der vorherigen font erstellt werden
						FontData[] fontData = (font != null) ? font.getFontData() : getFont().getFontData();
						for (FontData data : fontData) {
							data.setHeight(fontSize);
						}
						if (font != null) {
							// Alten Font entsorgen und neuen mit Größe erstellen
							font.dispose();
						}
						font = new Font(getDisplay(), fontData);
						mResources.add(font);
					}
				}
			}

			// Den Inhalt der <span>-Tags durchsuchen und den Text farblich markieren
			try {
				HTMLEditorKit.Parser parser = new ParserDelegator();
				final Color finalColor = color;
				final Font finalFont = font;
				parser.parse(new StringReader(coloredText), new HTMLEditorKit.ParserCallback() {
					// ab dem ersten Textstück des Tags im reinen Text suchen
					private int currentPos = mPlainOffsets.tailMap(m.start()).values().stream().findFirst().orElse(0);

					@Override
					public void handleText(char[] data, int pos) {
						String text = new String(data);

						int start = HtmlStyledText.this.getText().indexOf(text, currentPos);
						if (start != -1) {
							// Die Farbe und Schriftart auf den extrahierten Text anwenden
							StyleRange styleRange = new StyleRange(start, text.length(), finalColor, null, SWT.NORMAL);
							styleRange.font = finalFont;
							HtmlStyledText.this.setStyleRange(styleRange);
							currentPos = start + text.length();
						}
					}
				}, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// Hilfsmethode zum Umwandeln von Hex-Farben in RGB
	private RGB hex2Rgb(String colorStr) {
		return new RGB(
				Integer.valueOf(colorStr.substring(1, 3), 16),
				Integer.valueOf(colorStr.substring(3, 5), 16),
				Integer.valueOf(colorStr.substring(5, 7), 16)
				);
	}

}
