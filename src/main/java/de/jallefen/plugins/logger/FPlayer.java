/*
 * Replays a recorded log file line by line into the owning view's up link, starting at the view's
 * slider position and moving the slider and scale forward as each line is sent. play starts a
 * background thread that keeps sending while the mode is PLAY or fast forward; stop, pause and
 * record change the mode, so the loop ends before its next line. countLine and getTransactionLine
 * each read the same file on their own.
 */
package de.jallefen.plugins.logger;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

public class FPlayer
{
	public static final int STOP = 0;

	public static final int PLAY = 1;

	public static final int RECORD = 2;

	public static final int PAUSE = 3;

	/**
	 * In fast forward the thread sleeps mDelay / 20 between lines; with the default of 1000 ms
	 * that is 50 ms.
	 */
	private static final int PLAYER_FAST_FORWARD = 5;

	private FLoggerView mOwner;

	private int mMode;

	private Object playLock = new Object();

	private File mLogFile;

	private FPlayerThread mRunThread;

	private long mReadPos = 0L;

	private String mCurrentLine;

	private int mDelay = 1000;
	
	private FFileReader mReader;

	public FPlayer(FLoggerView owner)
	{
		this.mOwner = owner;
	}

	public void close()
	{

	}

	public void setLogFile(File logFile)
	{
		mLogFile = logFile;
	}

	public void resume()
	{
		synchronized(playLock)
		{
			mMode = STOP;
			playLock.notify();

		}
	}

	public void pause()
	{
		mMode = PAUSE;
		if(mRunThread == null) return;
		synchronized(mRunThread)
		{
			mRunThread.setWait(true);
		}
	}

	public void stop()
	{
		synchronized(playLock)
		{
			mMode = STOP;
			playLock.notify();
			mRunThread = null;
		}
	}

	public void record()
	{
		synchronized(playLock)
		{
			mMode = RECORD;
			playLock.notify();
		}
	}

	/**
	 * Counts newline bytes in 1024-byte chunks, so a last line without a trailing newline is not
	 * counted. A read or open failure returns whatever was counted so far, which is 0 if the file
	 * could not be opened.
	 */
	public int countLine(File pFile)
	{
		byte[] tBuf = new byte[1024];
		int tLines = 0;
		try
		{
			InputStream tIn = new FileInputStream(pFile);
			int tRead = 0;
			while((tRead = tIn.read(tBuf)) > 0)
			{
				for(int i = 0; i < tRead; i++)
				{
					if(tBuf[i] == '\n')
					{
						tLines++;
					}
				}
			}
			tIn.close();
		}
		catch(IOException e)
		{
			
		}
		return tLines;
	}

	/**
	 * pLine is 1-based. For a 3-line file, asking for 3 breaks on the third read with tCounter at
	 * 4, so that line is sent. Asking for 5 reads to the end with tCounter at 4, and since 5 >= 4
	 * the notice naming 3 lines is sent instead. Whatever tLine holds is sent with CRLF, even
	 * after a read error.
	 */
	public void getTransactionLine(int pLine)
	{
		String tLine = "";
		if(getLogFile() == null || pLine < 1)
		{
			return;
		}

		try
		{
			BufferedReader tBufferedReader = new BufferedReader(new FileReader(
			   getLogFile()));
			int tCounter = 1;
			while((tLine = tBufferedReader.readLine()) != null)
			{
				if(tCounter++ == pLine)
					break;
			}
			if(pLine >= tCounter)
			{
				tLine = "Could not read the requested line, the file contains only "
				   + (tCounter - 1) + " lines.";
			}
			tBufferedReader.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		try
		{
			this.mOwner.getUpLink().send(
			   (tLine + "\r\n").getBytes());
		}
		catch(IOException tEx)
		{
			tEx.printStackTrace();
		}

	}

	public long getReadPos()
	{
		return mReadPos;
	}

	public void setReadPos(long pPos)
	{
		mReadPos = pPos;
	}

	public void play(final int pPlayMode)
	{
		// An existing thread is woken first, even when no file is set.
		if(mRunThread != null)
		{
			synchronized(mRunThread)
			{
				mRunThread.setWait(false);
				mRunThread.notify();
			}
		}
		if(this.getLogFile() == null)
		{
			return;
		}
		if(mMode != pPlayMode)
		{
			mMode = pPlayMode;
		}
		mRunThread = new FPlayerThread()
		{
			@Override
			public void run()
			{
				String tLine = "";
				if(FPlayer.this.getLogFile() == null)
				{
					return;
				}

				try
				{
					BufferedReader tBufferedReader = new BufferedReader(
					   new FileReader(FPlayer.this.getLogFile()));
					int tCounter = 0;
					while(((tLine = tBufferedReader.readLine()) != null)
					   && ((mMode == PLAY) || (mMode == PLAYER_FAST_FORWARD)))
					{
						// Lines before the slider position are skipped by counting. Each sent line
						// then moves the slider one past itself, so the equality check keeps
						// matching the next line.
						if(tCounter < FPlayer.this.mOwner.getSliderPosition())
						{
							tCounter++;
						}
						else
						{
							if(tCounter == FPlayer.this.mOwner.getSliderPosition())
							{
								FPlayer.this.mOwner.getUpLink().send(
								   (tLine + "\r\n").getBytes());
								FPlayer.this.mOwner.setScalPosition(tCounter + 1);
								FPlayer.this.mOwner.setSliderPosition(tCounter + 1);
								tCounter++;
								if(pPlayMode == PLAYER_FAST_FORWARD)
									Thread.sleep(FPlayer.this.mDelay / 20);
								else
									Thread.sleep(FPlayer.this.mDelay);
							}
						}
					}
					tBufferedReader.close();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				return;
			}
		};
		mRunThread.start();
	}

	public void rewind()
	{
		((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable()
		{
			public void run()
			{
				for(int i = FPlayer.this.mOwner.getSliderPosition(); i > 0; i--)
				{
					FPlayer.this.getTransactionLine(i);
					try
					{
						Thread.sleep(10);
					}
					catch(InterruptedException tEx)
					{
						tEx.printStackTrace();
					}
				}
			}
		});
	}

	public File getLogFile()
	{
		return mLogFile;
	}

	public String getCurrentLine()
	{
		return mCurrentLine;
	}

	public void setCurrentLine(String pCurrentLine)
	{
		mCurrentLine = pCurrentLine;
	}

	public int getLogPosition()
	{
		return 0;
	}

	public int getLogLength()
	{
		// Returns the length in bytes, not lines, and needs a log file to be set.
		return (int) this.getLogFile().length();
	}

	public void setDelay(int pDelay)
	{
		this.mDelay = pDelay;
	}

	public int getDelay()
	{
		return mDelay;
	}

	public FFileReader getReader()
	{
		return mReader;
	}

	public void setReader(FFileReader pReader)
	{
		this.mReader = pReader;
	}
	
	
}
