/*
 * Gives worker threads a byte parser whose two callbacks hand each byte and string to the
 * subclass's handleByte and handleString, plus a cancel flag. The parser and the flag are read and
 * written only through synchronized accessors, so a cancel() call from another thread is seen by
 * isCancel() in the running thread.
 */
package de.jallefen.project.workbench.util;

import de.jallefen.com.FByteParser;

public abstract class FWorkerThread extends Thread
{
    private FByteParser mParser;
    
    private boolean mCancel;
    
    
    public FWorkerThread()
    {
        // Build the standard parser
        mParser = new FByteParser()
        {
            @Override
            public boolean useByte(byte pByte)
            {
                return handleByte(pByte);
            }
            
            @Override
            public boolean useString(String pString)
            {
                return handleString(pString);
            }
        };
    }
    
    protected abstract boolean handleByte(byte pByte);
    
    protected abstract boolean handleString(String pString);
    
    public synchronized void cancel()
    {
        setCancel(true);
    }
    
    
    protected final synchronized FByteParser getParser()
    {
        return mParser;
    }
    
    protected final synchronized void setParser(FByteParser pParser)
    {
        mParser = pParser;
    }
    
    protected final synchronized boolean isCancel()
    {
        return mCancel;
    }
    
    protected final synchronized void setCancel(boolean pCancel)
    {
        mCancel = pCancel;
    }
}
