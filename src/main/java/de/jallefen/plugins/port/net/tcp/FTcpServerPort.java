/*
 * Listens for incoming TCP connections through a MINA NIO acceptor and writes bytes given to
 * consume() to every connected client. The constructor configures the acceptor once. start()
 * registers it with an FTcpServer, creating one when none exists, and binds. stop() unbinds and
 * drops that server, so each start() after a stop() uses a new FTcpServer with the same acceptor.
 */
package de.jallefen.plugins.port.net.tcp;

import de.jallefen.module.deviceserver.server.host.FTcpServer;
import de.jallefen.net.mina.filter.ConnectionLimitFilter;
import de.jallefen.plugins.port.EPortTypes;
import de.jallefen.plugins.port.net.FNetCodecFactory;
import de.jallefen.plugins.port.net.FNetPort;

import java.net.SocketAddress;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

public class FTcpServerPort extends FNetPort
{

	public FTcpServerPort()
	{
		// Closing sessions on deactivation means unbinding also disconnects every client.
		mAcceptor.setCloseOnDeactivation(true);
		mAcceptor.setHandler(mHandler);
		mAcceptor.setReuseAddress(true);
		mAcceptor.getSessionConfig().setKeepAlive(true);
		mAcceptor.getSessionConfig().setReuseAddress(true);
		mAcceptor.getSessionConfig().setTcpNoDelay(true);
		mAcceptor.getSessionConfig().setSendBufferSize(2048);
		mAcceptor.getSessionConfig().setReceiveBufferSize(2048);
		mAcceptor.getSessionConfig().setSoLinger(0);
		mAcceptor.getSessionConfig().setOobInline(false);
		// Setup the connection limit filter
		mAcceptor.getFilterChain().addLast("CONNECTION_LIMITER", new ConnectionLimitFilter(100));
		// Setup the CODECS
		mAcceptor.getFilterChain().addLast("CODECS", new ProtocolCodecFilter(new FNetCodecFactory()));
	}


	private final NioSocketAcceptor mAcceptor = new NioSocketAcceptor();


	@Override
	public synchronized void start() throws Exception
	{
		try
		{
			if (mServer == null)
				mServer = new FTcpServer();
			// The acceptor is registered under mId rendered as a decimal string.
			mServer.addAcceptor(Integer.toString(mId), mAcceptor);
			mServer.bind();
		} catch (Exception e)
		{
			e.printStackTrace();
			// Clearing the server before rethrowing makes the next start() create a fresh one.
			mServer = null;
			throw e;
		}
	}

	@Override
	public synchronized void stop() throws Exception
	{
		mServer.unbind(false);
		mServer = null;
	}

	@Override
	public void setAddress(SocketAddress pAddress)
	{
		// Sets the address that bind() listens on; getAddress() reports the bound address instead.
		mAcceptor.setDefaultLocalAddress(pAddress);
	}

	@Override
	public SocketAddress getAddress()
	{
		return mAcceptor.getLocalAddress();
	}

	@Override
	public String getProtocolType()
	{
		return "tcp://";
	}

	@Override
	public void consume(IoBuffer pBytes)
	{
		// Each client gets a duplicate that shares the content but has its own position, so with
		// three clients and a 10-byte buffer each client is sent all 10 bytes.
		for (IoSession tSession : mAcceptor.getManagedSessions().values())
		{
			tSession.write(pBytes.duplicate()); // each session drains its own view of the bytes
		}
	}

	
	@Override
	public EPortTypes getPortType()
	{
		return EPortTypes.TCP_SERVER;
	}
}
