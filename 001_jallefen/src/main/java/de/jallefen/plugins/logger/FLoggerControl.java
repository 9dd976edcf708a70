/*
 * Relays text between two links while optionally writing it to a log file. Strings parsed from the
 * downlink are forwarded out the uplink and tagged as TX. Strings from the uplink go out the
 * downlink and are tagged as RX. When logging is on, each string passes through filter (if the
 * view enables it) or directly through consumeString. Either way it is forwarded; only matching
 * strings are also written via log.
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

public class FLoggerControl extends FSingleViewControl
{
	/**
	 * Each link's parser forwards its strings out through the other link, so both fields must be
	 * set before traffic arrives.
	 */
	private FLink mUpLink, mDownLink; 

	/**
	 * The time and TX/RX flags start true in initialize, while logging starts false.
	 */
	private boolean mLogging, mLogTime, mLogRxTx;
	private File mLogFile;
	private enum EDirection { DOWN, UP}
	
	private long mLoggedLines = 0;
	private boolean mAppend;
	private Writer mWriter;
	private FLoggerPlugin mPlugin;

	/**
	 * initialize runs before the view is created, so the links exist as soon as the view does.
	 */
	public FLoggerControl(FPlugin pPlugin, FNode pNode)
	{
		super(pPlugin, pNode);
		initialize();
		mPlugin = (FLoggerPlugin) pPlugin;
		this.setView(new FLoggerView(this, pNode));
		FView tView = (FView) this.getView();
		// The caption gets the plugin's current counter, and the counter is then incremented, so
		// successive views are numbered 0, 1, 2 and so on from its start value.
		tView.setCaption(tView.getCaption() + " " +
			   mPlugin.getViewCounter());
		Rectangle tBounds = this.getView().getBounds();
		mPlugin.setViewCounter((mPlugin.getViewCounter()
		+ 1));
		// A null node places the view at the manager's default position; otherwise the view's own
		// bounds position it.
		if(pNode == null)
		{
			FViewManager.getManager().addView(tView);
		}
		else
		{
			FViewManager.getManager().addView(this.getView(),
			   tBounds.x, tBounds.y);
		}
	}

	private void initialize()
	{
		mLogTime = true;
		mLogRxTx = true;
		// Text received here travels toward the uplink, hence EDirection.UP.
		mDownLink = new FLink(new FParserSeparator()
		{
			@Override
			public void useString(String pString)
			{
				if(mLogging)
				{
					if(( (FLoggerView) getView()).isFilterEnabled())
					{
						filter(pString, EDirection.UP);
					}
					else
					{
						consumeString(pString, EDirection.UP);
					}
				}
				else
				{
					// With logging off, the string is passed straight through unchanged.
					try
					{
						mUpLink.send(pString.getBytes());
					}
					catch(IOException tEx)
					{
						tEx.printStackTrace();
					}
				}
			}
		});
		// Mirror of the downlink handler: text received here goes out through the downlink as
		// DOWN.
		mUpLink = new FLink(new FParserSeparator()
		{
			@Override
			public void useString(String pString)
			{
				if(mLogging)
				{
					if(( (FLoggerView) getView()).isFilterEnabled())
					{
						filter(pString, EDirection.DOWN);
					}
					else
					{
						consumeString(pString, EDirection.DOWN);
					}
				}
				else
				{
					try
					{
						mDownLink.send(pString.getBytes());
					}
					catch(IOException tEx)
					{
						tEx.printStackTrace();
					}
				}
			}
		});
		this.addDownlink(mDownLink);
		this.addUplink(mUpLink);
	}

	/**
	 * Builds the log line, logs it, then forwards the raw string without prefixes. With both flags
	 * set, "hello" sent UP becomes the date and time followed by " >TX >hello".
	 */
	private void consumeString(String pString, EDirection pDir)
	{
		StringBuilder tB = new StringBuilder();
		if(mLogTime)
		{
			// %tF and %tT give the ISO date and 24-hour time of the same Calendar.
			tB.append(String.format("%1$tF %1$tT", Calendar.getInstance()));
			tB.append(" >");
		}
		if(mLogRxTx)
		{
			switch(pDir)
			{
				case UP:
					tB.append("TX >");
					break;
				case DOWN:
					tB.append("RX >");
					break;
			}
		}
		tB.append(pString);
		this.log(tB.toString());
		switch(pDir)
		{
			case UP:
				try
				{
					mUpLink.send(pString.getBytes());
				}
				catch(IOException tEx)
				{
					tEx.printStackTrace();
				}
				break;
			case DOWN:
				try
				{
					mDownLink.send(pString.getBytes());
				}
				catch(IOException tEx)
				{
					tEx.printStackTrace();
				}
				break;
		}
	}

	/**
	 * The first filter that matches logs the string and returns. Null entries are skipped, and an
	 * empty array logs nothing. The string is forwarded in every case.
	 */
	private void filter(String pString, EDirection pDirection)
	{
		String[] tFilters = ((FLoggerView) this.getView()).getFilter();
		for(int i = 0; i < tFilters.length; i++)
		{
			if(tFilters[i] == null)
			{
				continue;
			}
			else
			{
				try
				{
					// Matching ignores case and must cover the whole string: filter "err.*"
					// matches "ERROR 5", but "err" alone does not.
					if(Pattern.matches(tFilters[i].toLowerCase(),
					   pString.toLowerCase()))
					{
						this.consumeString(pString, pDirection);
						return;
					}
				}
				catch(PatternSyntaxException tEx)
				{
					// not a valid pattern, use plain text matching below
				}
				// Runs even after a valid regex fails to match, so "err" still catches "Error 5"
				// as a substring. Invalid patterns such as "[" are matched only this way.
				if(pString.toLowerCase().contains(
				   tFilters[i].toLowerCase()))
				{
					this.consumeString(pString, pDirection);
					return;
				}
			}
		}
		// not logged, but passed on to the other link
		try
		{
			(pDirection == EDirection.UP ? mUpLink : mDownLink).send(pString.getBytes());
		}
		catch(IOException tEx)
		{
			tEx.printStackTrace();
		}
	}

	/**
	 * Nothing is written or counted until a log file is set. Appending or overwriting follows
	 * isAppend on every write.
	 */
	public void log(String pString)
	{
		if(this.getLogFile() == null || pString == null)
		{
			return;
		}
		FFileUtils.writeFile(this.getLogFile(), pString, this.isAppend());
		this.setLoggedLines(this.getLoggedLines() + 1);
		((FLoggerView) this.getView()).updateLoggedLines();
	}

	public boolean isConnected()
	{
		// Counts as connected when at least one link is attached to the downlink.
		return (mDownLink.getAttachedLinks().size() != 0);
	}

	void resetValues()
	{
	}

	public final synchronized boolean isLogTime()
	{
		return mLogTime;
	}

	public final synchronized void setLogTime(boolean pLogTime)
	{
		this.mLogTime = pLogTime;
	}

	public final synchronized boolean isLogRxTx()
	{
		return mLogRxTx;
	}

	public final synchronized void setLogRxTx(boolean pLogRxTx)
	{
		this.mLogRxTx = pLogRxTx;
	}

	public final synchronized boolean isLogging()
	{
		return mLogging;
	}

	public final synchronized void setLogging(boolean pLogging)
	{
		this.mLogging = pLogging;
	}

	public void setLogFile(File pFile)
	{
		mLogFile = pFile;
	}

	public File getLogFile()
	{
		return mLogFile;
	}

	public long getLoggedLines()
	{
		return mLoggedLines;
	}

	public void setLoggedLines(long pLoggedLines)
	{
		mLoggedLines = pLoggedLines;
	}

	public FLink getUpLink()
	{
		return mUpLink;
	}

	public void setUpLink(FLink pUpLink)
	{
		mUpLink = pUpLink;
	}

	public FLink getDownLink()
	{
		return mDownLink;
	}

	public void setDownLink(FLink pDownLink)
	{
		mDownLink = pDownLink;
	}

	public boolean isAppend()
	{
		return mAppend;
	}

	public void setAppend(boolean pAppend)
	{
		mAppend = pAppend;
	}

	public Writer getWriter()
	{
		return mWriter;
	}

	public void setWriter(Writer pWriter)
	{
		mWriter = pWriter;
	}

}
