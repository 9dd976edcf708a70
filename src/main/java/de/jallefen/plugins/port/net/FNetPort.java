/*
 * Base for network ports that carry traffic through a TCP server and one session handler per port.
 * openPort checks the address and port number from the settings, builds a port name prefixed with
 * the protocol type, creates the port, sets the socket address and connects. doConnectPort binds
 * the server through start, and doDisconnectPort unbinds it through stop. The session handler made
 * in the constructor reports byte counts back through countData, which keeps running totals and
 * notifies the port listeners.
 */
package de.jallefen.plugins.port.net;

import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.server.host.FTcpServer;
import de.jallefen.plugins.port.FAbstractPort;
import de.jallefen.plugins.port.IPortListener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.buffer.SimpleBufferAllocator;

abstract public class FNetPort extends FAbstractPort {

	/**
	 * Shared across all instances: each constructor takes the current value as its id and then
	 * increments it, so the first port built gets id 0.
	 */
	private static Integer mIdBase = 0;
	protected Integer mId; 
	protected FTcpServer mServer;
	protected FNetSessionHandler mHandler;
	/**
	 * Running byte totals since construction; they change only inside countData while the
	 * mListeners lock is held.
	 */
	private long mReceivedDataCount, mSentDataCount;

	public abstract void setAddress(SocketAddress pAddress);
	public abstract SocketAddress getAddress();
	
	public abstract String getProtocolType();
	
	public FNetPort() {
		
		// MINA buffer settings are static, so every construction resets them for the whole process
		// to heap buffers from a simple allocator.
		IoBuffer.setUseDirectBuffer(false);
		IoBuffer.setAllocator(new SimpleBufferAllocator());
		
		mHandler = new FNetSessionHandler(this);
		
		mId = mIdBase++;
	}
	
	/** Adds to the byte counters and tells the port listeners the new totals (called by the session handlers). */
	void countData(long pReceived, long pSent) {
		// A listener is notified only for a direction that changed, e.g. countData(0, 12) raises
		// the sent total by 12 and calls only dataSent with that new total.
		synchronized (mListeners) {
			mReceivedDataCount += pReceived;
			mSentDataCount += pSent;
			for (IPortListener tListener : mListeners) {
				if (pReceived > 0) tListener.dataReceived(mReceivedDataCount);
				if (pSent > 0) tListener.dataSent(mSentDataCount);
			}
		}
	}

	public FNetSessionHandler getSessionHandler() {
		return mHandler;
	}
	
	@Override
	protected void doCreatePort() throws Exception {
		
	}

	@Override
	protected void doClosePort() throws IOException {
		
	}

	@Override
	protected void doConnectPort() throws Exception {
		start(); 
	}

	@Override
	protected void doDisconnectPort() throws Exception {
		stop(); 
	}

	synchronized public void start() throws Exception {
		
		// The server is created on first use and reused on later starts; stop discards it, so the
		// next start creates a fresh one.
		if( mServer == null)
			mServer = new FTcpServer();
		
		mServer.bind();
	}
	
	synchronized public void stop() throws Exception {
		// Requires an earlier start, because mServer is cleared here and is null until start
		// creates it.
		mServer.unbind(false);
		mServer = null; 
	}
	
	@Override
	public boolean closePort() throws Exception {
		FLoggerFactory.getLogger(getClass()).debug("Port closePort()");
		portDisconnect();
		// Returns the state after disconnecting, so true means the port is still connected.
		return portIsConnected();	
	}

	@Override
	public boolean openPort() throws Exception {
		
		FLoggerFactory.getLogger(getClass()).debug("Port openPort()"); 
		FNetPortSettings tSettings = (FNetPortSettings)getSettings(); 
		
		if( tSettings.getAddress() == null ||  tSettings.getAddress().isEmpty())
			throw new FNetPortException("Server address can't be empty");
		
		if( tSettings.getPortNumber() == 0 )
			throw new FNetPortException("Server port can't be zero");
		
		String tName         = tSettings.getAddress() + ":" + tSettings.getPortNumber(); 
		if(	!tName.toLowerCase().startsWith( getProtocolType() ))
			tName =  getProtocolType() + tName;
		
		portCreate( tName );
		
		// "all" (any case) binds the wildcard address with only the port; any other text is
		// resolved as a host name by the InetSocketAddress constructor.
		if( tSettings.getAddress().equalsIgnoreCase("all") )
			setAddress( new InetSocketAddress( tSettings.getPortNumber() ));
		else 
			setAddress( new InetSocketAddress( tSettings.getAddress(), tSettings.getPortNumber() ));
		
		portConnect();
		
		return portIsConnected();
	}


}
