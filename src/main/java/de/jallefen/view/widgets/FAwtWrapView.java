/*
 * Hosts Swing content inside a bordered SWT view. createContents lets the base class set up the
 * shell, then fills it with an embedded composite bridged to an AWT Frame through SWT_AWT, a Panel
 * and a JRootPane. getContentPane and setContentPane read and replace that root pane's content
 * pane, so they need createContents to have run first.
 */
package de.jallefen.view.widgets;

import de.jallefen.plugins.FControl;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Panel;

import javax.swing.JRootPane;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class FAwtWrapView extends FBorderView implements DisposeListener {

	private JRootPane mRootPane;

	public FAwtWrapView(FControl pControl, String pCaption, int pDecorations) {
		super(pControl, pCaption, pDecorations);
	}

	public FAwtWrapView(Shell pParent, FControl pControl, String pCaption, int pDecorations) {
		super(pParent, pControl, pCaption, pDecorations);
	}

	@Override
	protected void createContents() {
		super.createContents();
		// The base class gave the shell a FormLayout; FillLayout makes the embedded composite
		// cover the whole shell instead.
		getComposite().setLayout(new FillLayout());
		Composite tWrapper = new Composite(getComposite(), SWT.EMBEDDED | SWT.NO_BACKGROUND);
		try
		{
			// Tells AWT not to erase component backgrounds before painting, which avoids a
			// background flash over the SWT host on each repaint.
			System.setProperty("sun.awt.noerasebackground", "true");
		}
		catch (NoSuchMethodError e)
		{
		}
		Frame tFrame = SWT_AWT.new_Frame(tWrapper);
		Panel tPanel = new Panel(new BorderLayout())
		{
			private static final long serialVersionUID = 1L;
			// AWT's default update clears the panel before painting; calling paint directly skips
			// that clear, in line with the no-erase setting above.
			public void update(Graphics g)
			{
				paint(g);
			}
		};
		tFrame.add(tPanel);
		
		mRootPane = new JRootPane();
		tPanel.add(mRootPane);
	}
	
	public Container getContentPane()
	{
		return mRootPane.getContentPane();
	}
	
	public void setContentPane(Container tPane)
	{
		mRootPane.setContentPane(tPane);
	}
}
