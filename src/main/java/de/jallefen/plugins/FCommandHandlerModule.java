/*
 * Sends text commands over an FLink and gathers framed responses. writeCommand and writeCrcCommand
 * register a command with the FCmdHandler singleton and send it. They then poll every 100 ms until
 * the command's mBusy flag is false and remove it from the handler. Incoming lines go to
 * parseAsciiData: a "<name>" header opens a block, following lines and parseBinaryData chunks are
 * collected, and "<end:ID>" hands them to the handler's notifyResponse. sResponse accumulates the
 * raw lines until clear.
 */
package de.jallefen.plugins;

import de.jallefen.com.FLink;
import de.jallefen.object.pfal.FCmdHandler;
import de.jallefen.object.pfal.FCmdObject;
import de.jallefen.util.FBytes;
import de.jallefen.util.FGpsUtil;
import de.jallefen.util.FUtil;

import java.io.IOException;
import java.util.Vector;

public class FCommandHandlerModule
{
	/**
	 * True between a "<name>" header and its "<end:" line; mMultiData holds what arrives in
	 * between.
	 */
	boolean mMultiMode = false;
	Vector<Object> mMultiData = new Vector<Object>();
	String mMultiDataName = "";
	FCmdHandler mHandler;
	StringBuilder sResponse  = new StringBuilder();

	public FCommandHandlerModule()
	{
	}

	/**
	 * Appends CRLF if missing and blocks the calling thread until the command is no longer busy. A
	 * failed send is only printed, so the wait still runs.
	 */
	public FCmdObject writeCommand(FLink pCon, String pCmd, boolean pAppaendId)
	{
		if (!pCmd.endsWith("\r\n"))
		{
			pCmd += "\r\n";
		}
		mHandler = FCmdHandler.getHandler();
		FCmdObject tCmd = mHandler.writeCommand(pCmd,true,pAppaendId);
		
		try {
			pCon.send(FBytes.stringToBytes(tCmd.mSentCommand));
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		do
		{
			try
			{
				Thread.yield();
				Thread.sleep(100);
			}
			catch(Exception ex){};
		}
		while ((tCmd!=null)&&(tCmd.mBusy));
		mHandler.deleteCommand(tCmd);
		return tCmd;
	}
	
	public void setSleep(int pSleep)
	{
		// Writes a static field on FCmdHandler, so it affects every user of the handler, not just
		// this module.
		FCmdHandler.sKillTime = pSleep;
	}

	public FCmdObject writeCrcCommand(FLink pCon, String pCmd, boolean pAppendId)
	{
		String tSentCommand;
		FCmdHandler tHandler = FCmdHandler.getHandler();
		FCmdObject tCmd = tHandler.writeCommand(pCmd,true,pAppendId);
		
		try {
			// A leading "$" is left out of the checksum but kept in the sent text: "$ABC" becomes
			// "$ABC*" plus the checksum of "ABC", then CRLF.
			if(tCmd.mSentCommand.startsWith("$")){
				tSentCommand = (tCmd.mSentCommand +"*"
						+(FGpsUtil.calculate_check_sum(FBytes.stringToBytes(tCmd.mSentCommand.substring(1)))));
		
			}else{
				tSentCommand = (tCmd.mSentCommand +"*"
					+(FGpsUtil.calculate_check_sum(FBytes.stringToBytes(tCmd.mSentCommand))));
			}
			if (!tSentCommand.endsWith("\r\n")) {
				tSentCommand += "\r\n";
			}	
			pCon.send(FBytes.stringToBytes(tSentCommand));		
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		do
		{
			try
			{
				Thread.yield();
				Thread.sleep(100);
			}
			catch(Exception ex){};
		}
		while ((tCmd!=null)&&(tCmd.mBusy));
		tHandler.deleteCommand(tCmd);
		return tCmd;
	}

	public void postCommand(FLink pCon, String pCmd)
	{
		if (!pCmd.endsWith("\r\n"))
		{
			pCmd += "\r\n";
		}
		try {
			pCon.send(FBytes.stringToBytes(pCmd));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void parseBinaryData(byte[] pData)
	{
		// Binary chunks are kept only inside an open block and dropped otherwise.
		if (mMultiMode)
		{
			mMultiData.add(pData);
		}
	}

	public String clear() {
		// Empties the buffer and returns the now empty string.
		sResponse.delete(0, sResponse.length());
		return sResponse.toString();
	}

	public String getResponse() {
		return sResponse.toString();
	}

	public void parseAsciiData(String pData)
	{
		// Must be tested before the plain "<" branch, since end markers also start with "<". For
		// "<end:42>" the ID is the text between ':' and '>', here 42. The block reaches
		// notifyResponse only if a header opened it.
		if (pData.startsWith("<end:")||pData.startsWith("$<end:"))
		{
			int tPos = pData.indexOf('>');
			if (tPos!=-1)
			{
				try
				{
					long tCmdID = Long.parseLong(pData.substring(pData.indexOf(':')+1,tPos));
					sResponse.append(pData);
					if (mMultiMode)
					{
						FCmdHandler tCmdHandler = FCmdHandler.getHandler();
						tCmdHandler.notifyResponse(tCmdID,mMultiDataName,mMultiData);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			// The block closes even when '>' is missing or the ID fails to parse.
			mMultiMode = false;
		}
		else if (pData.startsWith("<")||pData.startsWith("$<"))
		{
			// A new header discards anything collected for an unfinished block.
			mMultiMode = true;
			mMultiDataName = FUtil.getDelimitString(pData,"<",">");
			mMultiData = new Vector<Object>();
			sResponse.append(pData);
		}
		else if (mMultiMode)
		{
			sResponse.append(pData);
			mMultiData.add(pData);
		}
	}
}
