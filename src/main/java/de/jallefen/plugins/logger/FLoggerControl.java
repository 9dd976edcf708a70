/*
 * Sits between a down link and an up link and relays each parsed string to the opposite link,
 * optionally writing it to a log file on the way. Strings arriving on the down link travel up and
 * are tagged TX; strings arriving on the up link travel down and are tagged RX. While logging is
 * on, enabled filtering lets filter decide whether consumeString logs and forwards a string or it
 * is only forwarded; with filtering off every string goes through consumeString. The view supplies
 * the filter settings and is notified after each written line.
 */
package de.jallefen.plugins.logger;

import de.jallefen.com.FLink;
import de.jallefen.com.FParserSeparator;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.FSingleViewControl;
import de.jallefen.util.FFileUtils;
import de.jallefen.view.FViewManager;
import de.jallefen.view.widgets.FView;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Calendar;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.swt.graphics.Rectangle;

/**
 * Logger Control.<br>
 * logs the strings passing between its links
 * 
 * @see de.jallefen.plugins.FControl
 */
public class FLoggerControl extends FSingleViewControl {

	/**
	 * Direction a string travels: UP means it arrived on the down link and leaves on the up link,
	 * DOWN the reverse.
	 */
	private enum EDirection {

		DOWN, UP

	}

	private FLink mUpLink;

	private FLink mDownLink;

	private boolean mLogging;

	private boolean mLogTime;

	private boolean mLogRxTx;

	private File mLogFile;

	/**
	 * Incremented once for each line that log writes.
	 */
	private long mLoggedLines = 0;

	/**
	 * Passed to FFileUtils.writeFile as the append flag for every line.
	 */
	private boolean mAppend = true;

	private Writer mWriter;

	/** associated plugin */
	private final FLoggerPlugin mPlugin;

	/**
	 * Constructor.
	 * 
	 * @param pPlugin
	 *            associated plugin
	 * @param pNode
	 *            saved configuration
	 */
	public FLoggerControl(FPlugin pPlugin, FNode pNode) {
		super(pPlugin, pNode);

		// initialize only touches the links and flags, so it can run before mPlugin is assigned.
		initialize();

		mPlugin = (FLoggerPlugin) pPlugin;
		setView(new FLoggerView(this, pNode));
		FView tView = getView();
		// Appends the plugin's running counter to the caption; the counter is then raised so the
		// next logger gets the next number.
		tView.setCaption(tView.getCaption() + " " + mPlugin.getViewCounter());

		Rectangle tBounds = getView().getBounds();
		mPlugin.setViewCounter(mPlugin.getViewCounter() + 1);
		// Without a saved configuration the manager chooses the position; otherwise the view is
		// placed at the saved bounds' x and y.
		if (pNode == null)
			FViewManager.getManager().addView(tView);
		else
			FViewManager.getManager().addView(getView(), tBounds.x, tBounds.y);
	}

	private void initialize() {

		// activate logging for time and direction
		mLogTime = true;
		mLogRxTx = true;

		// Strings received here head upward, so they are tagged UP.
		mDownLink = new FLink(new FParserSeparator() {
			@Override
			public void useString(String pString) {
				if (mLogging) {
					if (((FLoggerView) getView()).isFilterEnabled()) {
						filter(pString, EDirection.UP);
					} else {
						consumeString(pString, EDirection.UP);
					}
				} else {
					// With logging off the string is passed through unchanged.
					try {
						mUpLink.send(pString.getBytes());
					} catch (IOException tEx) {
						tEx.printStackTrace();
					}
				}
			}
		});

		mUpLink = new FLink(new FParserSeparator() {
			@Override
			public void useString(String pString) {
				if (mLogging) {
					if (((FLoggerView) getView()).isFilterEnabled()) {
						filter(pString, EDirection.DOWN);
					} else {
						consumeString(pString, EDirection.DOWN);
					}
				} else {
					try {
						mDownLink.send(pString.getBytes());
					} catch (IOException tEx) {
						tEx.printStackTrace();
					}
				}
			}
		});

		addDownlink(mDownLink);

		addUplink(mUpLink);
	}

	private void consumeString(String pString, EDirection pDir) {

		StringBuilder tB = new StringBuilder();

		if (mLogTime) {
			// Yields an ISO date followed by 24-hour time; with both flags on, "abc" going UP is
			// logged as that timestamp followed by " >TX >abc".
			tB.append(String.format("%1$tF %1$tT", Calendar.getInstance()));
			tB.append(" >");
		}

		if (mLogRxTx) {
			switch (pDir) {
			case DOWN:
				tB.append("RX >");
				break;
			case UP:
				tB.append("TX >");
				break;

			default:
				break;
			}
		}

		tB.append(pString);
		log(tB.toString());

		// throw string out
		switch (pDir) {
		// Forwards the original string, not the decorated log line, to the link matching the
		// direction.
		case DOWN:
			try {
				mDownLink.send(pString.getBytes());
			} catch (IOException tEx) {
				tEx.printStackTrace();
			}

			break;
		case UP:
			try {
				mUpLink.send(pString.getBytes());
			} catch (IOException tEx) {
				tEx.printStackTrace();
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Each non-null filter is tried in order, first as a case-insensitive regex that must match
	 * the whole string, then as a case-insensitive substring; the first hit logs and forwards. For
	 * example, filter "err" fails as a regex on "error 5" but hits as a substring.
	 */
	private void filter(String pString, EDirection pDirection) {

		// get filter string
		String[] tFilters = ((FLoggerView) getView()).getFilter();

		for (int i = 0; i < tFilters.length; i++) {
			if (tFilters[i] != null) {
				// use regular expression
				try {
					if (Pattern.matches(tFilters[i].toLowerCase(), pString.toLowerCase())) {
						consumeString(pString, pDirection);
						return;
					}
				} catch (PatternSyntaxException tEx) {
					// not a valid expression, fall back to plain text
				}
				// use equal
				if (pString.toLowerCase().contains(tFilters[i].toLowerCase())) {
					consumeString(pString, pDirection);
					return;
				}
			}
		}

		// not logged, but passed on to the other link
		try {
			(pDirection == EDirection.UP ? mUpLink : mDownLink).send(pString.getBytes());
		} catch (IOException tEx) {
			tEx.printStackTrace();
		}
		return;
	}

	void resetValues() {
	}

	// ---Getter & Setter------------------------------

	public void log(String pString) {
		// Nothing is written or counted until a log file is set.
		if (getLogFile() == null || pString == null) {
			return;
		}
		FFileUtils.writeFile(getLogFile(), pString, isAppend());
		setLoggedLines(getLoggedLines() + 1);
		((FLoggerView) getView()).updateLoggedLines();
	}

	public boolean isConnected() {
		// True once at least one link is attached to the down link; the up link is not checked.
		return !(mDownLink.getAttachedLinks().size() == 0);
	};

	public final synchronized boolean isLogTime() {
		return mLogTime;
	}

	public final synchronized void setLogTime(boolean pLogTime) {
		mLogTime = pLogTime;
	}

	public final synchronized boolean isLogRxTx() {
		return mLogRxTx;
	}

	public final synchronized void setLogRxTx(boolean pLogRxTx) {
		mLogRxTx = pLogRxTx;
	}

	public final synchronized boolean isLogging() {
		return mLogging;
	}

	public final synchronized void setLogging(boolean pLogging) {
		mLogging = pLogging;
	}

	public File getLogFile() {
		return mLogFile;
	}

	public void setLogFile(File pFile) {
		mLogFile = pFile;
	}

	public long getLoggedLines() {
		return mLoggedLines;
	}

	public void setLoggedLines(long pLoggedLines) {
		mLoggedLines = pLoggedLines;
	}

	public FLink getUpLink() {
		return mUpLink;
	}

	public void setUpLink(FLink pUpLink) {
		mUpLink = pUpLink;
	}

	public FLink getDownLink() {
		return mDownLink;
	}

	public void setDownLink(FLink pDownLink) {
		mDownLink = pDownLink;
	}

	public boolean isAppend() {
		return mAppend;
	}

	public void setAppend(boolean pAppend) {
		mAppend = pAppend;
	}

	public Writer getWriter() {
		return mWriter;
	}

	public void setWriter(Writer pWriter) {
		mWriter = pWriter;
	}
}
