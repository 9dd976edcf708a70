/*
 * MINA handler that greets each new client, passes every received line to the IEEE list's string
 * executeCommand and writes the answer back followed by CR LF. Any exception on a session is
 * printed and closes that session.
 */
package de.jallefen.plugins.measure.device;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

/**
 * passes received text lines as commands to the IEEE list and writes back the answer
 */
public class FMeasureTcpSessionHandler extends IoHandlerAdapter
{

  private final FMeasureIeeeList mIEEE;
  
  public FMeasureTcpSessionHandler(FMeasureIeeeList pIEEE)
  {
    mIEEE  = pIEEE;
    
  }
  
  public void sessionClosed(IoSession pSession) throws Exception
  {
    
  }

  public void sessionCreated(IoSession pSession) throws Exception
  {
    super.sessionCreated(pSession);
  }

  public void sessionOpened(IoSession pSession) throws Exception
  {
    System.out.println("session open");
    // The greeting line is written as soon as the session opens, before any command is read.
    pSession.write(IoBuffer.wrap("Jallefen Measure Server\r\n".getBytes()));
  }

  public void exceptionCaught(IoSession pSession, Throwable pCause) throws Exception
  {
    pCause.printStackTrace();
    pSession.close();
  }

  public void sessionIdle(IoSession pSession, IdleStatus pStatus) throws Exception
  {
    if (pStatus == IdleStatus.READER_IDLE)
    {
    }
  }

  public void messageSent(IoSession pSession, Object pMsg) throws Exception
  {

  }
  
  public void write(IoSession pSession, String pString)
  {
    pSession.write(IoBuffer.wrap( (pString+"\r\n").getBytes() ));
  }

  public void closeAll()
  {
  }

  public void messageReceived(IoSession pSession, Object pMsg) throws Exception
  {
    String tLine = pMsg.toString();
    // Trimming drops surrounding whitespace so the address parse sees a bare number.
    tLine = tLine.trim();
    System.out.println("<<<"+tLine);
    if(pSession.containsAttribute("LISTNER")) 
    {
       
    }
    
    try
    {
      // A null answer, as for a line without an equals sign, is written as the text null.
      write(pSession,mIEEE.executeCommand(tLine));
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    
   
    
  }

}
