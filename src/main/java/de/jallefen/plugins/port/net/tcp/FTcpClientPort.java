/*
 * Connects out to one TCP endpoint through an Apache MINA NIO connector and writes bytes given to
 * consume() to its sessions. The constructor and stop() build the connector with the same socket
 * options and filter chain, so after stop() a fresh, unconnected connector is ready for
 * setAddress() and the next start(). start() blocks until the connect completes or fails, keeps
 * the session, and turns a failed connect into FNetPortException. The connector's default remote
 * address is where the target is kept, and getAddress() reads it back. start() and stop() are
 * synchronized on the port, so they never overlap.
 */
package de.jallefen.plugins.port.net.tcp;

import de.jallefen.com.FDataConsumer;
import de.jallefen.com.FLink;
import de.jallefen.com.FParserSeparator;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.net.mina.filter.ConnectionLimitFilter;
import de.jallefen.plugins.port.EPortTypes;
import de.jallefen.plugins.port.net.FNetCodecFactory;
import de.jallefen.plugins.port.net.FNetPort;
import de.jallefen.plugins.port.net.FNetPortException;

import java.net.SocketAddress;

import org.apache.mina.core.RuntimeIoException;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class FTcpClientPort extends FNetPort
{

	public FTcpClientPort()
	{
		// Field initializers run before this body, so mHandler is already set when it is handed to
		// the connector.
		mConnector = new NioSocketConnector();
		mConnector.setHandler(mHandler);
		mConnector.getSessionConfig().setKeepAlive(true);
		mConnector.getSessionConfig().setReuseAddress(true);
		// TcpNoDelay turns off Nagle batching, so small writes go out at once.
		mConnector.getSessionConfig().setTcpNoDelay(true);
		mConnector.getSessionConfig().setSendBufferSize(1024);
		mConnector.getSessionConfig().setReceiveBufferSize(1024);
		// SoLinger 0 makes a close drop unsent data and reset the connection immediately.
		mConnector.getSessionConfig().setSoLinger(0);
		mConnector.getSessionConfig().setOobInline(false);
		// Setup the connection limit filter
		mConnector.getFilterChain().addLast("CONNECTION_LIMITER", new ConnectionLimitFilter(100));
		// Setup the CODECS
		mConnector.getFilterChain().addLast("CODECS", new ProtocolCodecFilter(new FNetCodecFactory()));
		// A connect that has not completed within 5000 ms fails, and start() reports that as
		// FNetPortException.
		mConnector.setConnectTimeoutMillis(5000);
	}


	/**
	 * Replaced on every stop(); its default remote address is the target used by connect().
	 */
	private NioSocketConnector mConnector;
	private FTcpClientSessionHandler mHandler = new FTcpClientSessionHandler(this);
	/**
	 * Session from the last successful start(); null before it and after stop().
	 */
	private IoSession mIOSession;


	@Override
	public synchronized void start() throws Exception
	{
		FLoggerFactory.getLogger(this.getClass()).debug("Port start()");
		if (mHandler == null)
			mHandler = new FTcpClientSessionHandler(this);

		// Only rebuilds when the connector is null; normally the constructor or stop() has already
		// left one in place.
		if (mConnector == null)
		{
			mConnector = new NioSocketConnector();
			mConnector.setHandler(mHandler);
			mConnector.getSessionConfig().setKeepAlive(true);
			mConnector.getSessionConfig().setReuseAddress(true);
			mConnector.getSessionConfig().setTcpNoDelay(true);
			mConnector.getSessionConfig().setSendBufferSize(1024);
			mConnector.getSessionConfig().setReceiveBufferSize(1024);
			mConnector.getSessionConfig().setSoLinger(0);
			mConnector.getSessionConfig().setOobInline(false);
			// Setup the connection limit filter
			mConnector.getFilterChain().addLast("CONNECTION_LIMITER", new ConnectionLimitFilter(100));
			// Setup the CODECS
			mConnector.getFilterChain().addLast("CODECS", new ProtocolCodecFilter(new FNetCodecFactory()));
			mConnector.setConnectTimeoutMillis(5000);
		}

		// One attempt; a failed connection is reported to the caller (no retry loop on the UI thread)
		while (true)
		{
			try
			{
				ConnectFuture tFuture = mConnector.connect();
				tFuture.awaitUninterruptibly();
				// getSession() throws RuntimeIoException when the connect failed or timed out, so
				// control goes to the catch below instead of storing a null session.
				mIOSession = tFuture.getSession();
				return;
			} catch (RuntimeIoException e)
			{
				setConnected(false);
				// Prefers the cause's message, e.g. a refused connect gives "Connection to
				// <address> failed: Connection refused".
				throw new FNetPortException("Connection to " + getAddress() + " failed: " + (e.getCause() != null ? e.getCause().getMessage() : e.getMessage()));
			}
		}
	}

	@Override
	public synchronized void stop() throws Exception
	{
		FLoggerFactory.getLogger(this.getClass()).debug("Port stop()");
		try
		{
			// Disposing stops the connector's I/O, and close(true) then closes the session at once
			// without waiting for queued writes.
			mConnector.dispose();
			if (mIOSession != null)
				mIOSession.close(true);
			mIOSession = null;
			mConnector = null;
			mHandler = null;
			// The replacement connector carries no default remote address, so getAddress() returns
			// null until setAddress() is called again.
			mHandler = new FTcpClientSessionHandler(this);
			mConnector = new NioSocketConnector();
			mConnector.setHandler(mHandler);
			mConnector.getSessionConfig().setKeepAlive(true);
			mConnector.getSessionConfig().setReuseAddress(true);
			mConnector.getSessionConfig().setTcpNoDelay(true);
			mConnector.getSessionConfig().setSendBufferSize(1024);
			mConnector.getSessionConfig().setReceiveBufferSize(1024);
			mConnector.getSessionConfig().setSoLinger(0);
			mConnector.getSessionConfig().setOobInline(false);
			// Setup the connection limit filter
			mConnector.getFilterChain().addLast("CONNECTION_LIMITER", new ConnectionLimitFilter(100));
			// Setup the CODECS
			mConnector.getFilterChain().addLast("CODECS", new ProtocolCodecFilter(new FNetCodecFactory()));
			mConnector.setConnectTimeoutMillis(5000);
		} catch (Exception e)
		{
			// Errors in the teardown and rebuild are printed, not thrown, so the caller of stop()
			// does not see them.
			e.printStackTrace();
		}
	}

	@Override
	public void setAddress(SocketAddress pAddress)
	{
		mConnector.setDefaultRemoteAddress(pAddress);
	}

	@Override
	public SocketAddress getAddress()
	{
		return mConnector.getDefaultRemoteAddress();
	}

	@Override
	public String getProtocolType()
	{
		return "tcp://";
	}

	@Override
	public void consume(IoBuffer pBytes)
	{
		// Writes the caller's buffer to each session the connector manages; before a successful
		// start() there are none, and the bytes go nowhere.
		for (IoSession tSession : mConnector.getManagedSessions().values())
		{
			tSession.write(pBytes);
		}
	}

	
	@Override
	public EPortTypes getPortType()
	{
		return EPortTypes.TCP_CLIENT;
	}

	
	// ====================================================================================================================
	//  Static test routines
	//

	public static void main(String[] pArgs)
	{
		// Manual test that connects to a fixed endpoint and prints incoming data both as
		// separator-split strings and as hex. It sends one login block and disconnects after ten
		// seconds.
		FTcpClientPort tPort = new FTcpClientPort();
		try
		{
			tPort.portCreate("tcp://devices.example:1999");
			tPort.portConnect();
			FParserSeparator tParser = new FParserSeparator()
			{
				@Override
				public void useString(String pString)
				{
					System.out.println("Received string " + pString);
				}
			};
			// Both consumers are attached to the up link, so each received chunk reaches the
			// parser and the hex dump.
			tPort.getUpLink().attach(tParser.getDownLink());
			tPort.getUpLink().attach(new FLink(new FDataConsumer()
			{
				@Override
				public void consume(IoBuffer pBytes)
				{
					while (pBytes.hasRemaining())
					{
						// %X on a byte prints it unsigned in hex, e.g. CR (13) prints " D" and
						// 0xFF prints " FF".
						System.out.format(" %X", pBytes.get());
					}
				}
			}));
			StringBuilder tCmd = new StringBuilder();
			// Every line of the block ends in CRLF, from the $<MSG.Info.ServerLogin> header to the
			// closing $<end>.
			tCmd.append("$<MSG.Info.ServerLogin>\r\n").append("$DeviceName=Virtual TCP Port\r\n").append("$Software=Workbench suite\r\n").append("$Hardware=Desktop PC\r\n")
					.append("$LastValidPosition=$GPRMC,000000.000,V,0000.0000,N,00000.0000,E,0.0,0.0,000000,,\r\n").append("$IMEI=111111111111111\r\n").append("$LocalIP=0.0.0.0\r\n")
					.append("$CmdVersion=0\r\n").append("$SUCCESS\r\n").append("$<end>\r\n");
			// getBytes() encodes with the platform default charset.
			tPort.getUpLink().send(tCmd.toString().getBytes());
			try
			{
				Thread.sleep(10000);
			} catch (Exception tE)
			{
				return;
			}
			tPort.portDisconnect();
		} catch (Exception e)
		{
			System.out.println("Port exception occured.");
			e.printStackTrace();
		}
	}
}
