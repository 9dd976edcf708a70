package de.jallefen.view.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Standalone demo that paints a button on a Canvas and runs its own event loop.
 */
public class RoundedButton {

	public static void main(String[] args) {
		Display display = new Display();
		final Shell shell = new Shell(display);
		shell.setLayout(new FillLayout());

		final Canvas canvas = new Canvas(shell, SWT.NONE);

		final Color enabledColor = new Color(display, 0, 123, 255);
		final Color hoveredColor = new Color(display, 0, 103, 215);
		final Color disabledColor = new Color(display, 200, 200, 200);
		// A one-element array, so the anonymous listeners can change the color while the variable
		// stays final.
		final Color[] currentColor = {enabledColor}; // Speichert die aktuelle Farbe des Widgets

		canvas.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				e.gc.setAntialias(SWT.ON); // Anti-Aliasing für glatte Kanten aktivieren
				e.gc.setBackground(currentColor[0]);
				e.gc.setForeground(display.getSystemColor(SWT.COLOR_WHITE));

				int x = 5;
				int y = 5;
				int width = 100;
				int height = 50;
				int arcWidth = 20;
				int arcHeight = 20;

				// Fixed geometry: a 100x50 rectangle at (5,5), not scaled to the canvas. The label
				// offset of 30,15 is fixed as well.
				e.gc.fillRoundRectangle(x, y, width, height, arcWidth, arcHeight);
				e.gc.drawText("Button", x + 30, y + 15, true);
			}
		});

		// Listener für Klicks auf das Canvas
		canvas.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// mouseUp sets the enabled color again even if the pointer is still over the
				// canvas.
				currentColor[0] = hoveredColor; // Zeige die Farbe wie bei Hover, wenn geklickt wird
				canvas.redraw();
				System.out.println("Button clicked");
			}

			@Override
			public void mouseUp(MouseEvent e) {
				currentColor[0] = enabledColor; // Farbe zurücksetzen auf Standard
				canvas.redraw();
			}
		});

		// Listener für Hover-Effekt auf dem Canvas
		canvas.addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseEnter(MouseEvent e) {
				currentColor[0] = hoveredColor;
				canvas.redraw();
			}

			@Override
			public void mouseExit(MouseEvent e) {
				currentColor[0] = enabledColor;
				canvas.redraw();
			}
		});

		// Fokus-Unterstützung für Tastatur
		canvas.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) { // Enter-Taste
					System.out.println("Enter key pressed");
				}
			}
		});

		// Setze den Fokus auf das Canvas, damit es Tastatureingaben empfangen kann
		canvas.setFocus();

		// Deaktivierung nach 5 Sekunden
		display.timerExec(5000, new Runnable() {
			@Override
			public void run() {
				currentColor[0] = disabledColor; // Zeige die deaktivierte Farbe
				canvas.redraw();
			}
		});

		shell.setSize(200, 200);
		shell.open();

		// Main Event Loop
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		// Farbressourcen freigeben
		enabledColor.dispose();
		hoveredColor.dispose();
		disabledColor.dispose();
		display.dispose();
	}
}
