/*
 * Receives datagrams on a local UDP address through a MINA NIO datagram acceptor and writes bytes
 * given to consume() to each remote peer it holds a session for. The acceptor is final and is
 * configured once in the constructor. start() binds it to the address given through setAddress(),
 * and stop() unbinds it, so the same acceptor is reused across restarts.
 */
package de.jallefen.plugins.port.net.udp;

import de.jallefen.net.mina.filter.ConnectionLimitFilter;
import de.jallefen.plugins.port.EPortTypes;
import de.jallefen.plugins.port.net.FNetCodecFactory;
import de.jallefen.plugins.port.net.FNetPort;

import java.net.SocketAddress;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioDatagramAcceptor;

public class FUdpServerPort extends FNetPort
{


	public FUdpServerPort()
	{
		// Closing sessions on deactivation ends all peer sessions when the acceptor unbinds.
		mAcceptor.setCloseOnDeactivation(true);
		mAcceptor.setHandler(mHandler);
		mAcceptor.getSessionConfig().setReuseAddress(true);
		mAcceptor.getSessionConfig().setSendBufferSize(1024);
		mAcceptor.getSessionConfig().setReceiveBufferSize(1024);
		// Setup the connection limit filter
		mAcceptor.getFilterChain().addLast("CONNECTION_LIMITER", new ConnectionLimitFilter(100));
		// Setup the CODECS
		mAcceptor.getFilterChain().addLast("CODECS", new ProtocolCodecFilter(new FNetCodecFactory()));
		try
		{
			// Any exception from registration is ignored, so construction carries on.
			mServer.addAcceptor(Integer.toString(mId), mAcceptor);
		} catch (Exception e)
		{
		}
	}


	private final NioDatagramAcceptor mAcceptor = new NioDatagramAcceptor();


	@Override
	public synchronized void start() throws Exception
	{
		try
		{
			mAcceptor.bind();
		} catch (Exception e)
		{
			e.printStackTrace();
			// Bind failures are printed and rethrown to the caller, while unbind failures in
			// stop() are only printed.
			throw e;
		}
	}

	@Override
	public synchronized void stop() throws Exception
	{
		try
		{
			mAcceptor.unbind();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void setAddress(SocketAddress pAddress)
	{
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
		return "udp://";
	}

	@Override
	public void consume(IoBuffer pBytes)
	{
		for (IoSession tSession : mAcceptor.getManagedSessions().values())
		{
			// The datagram acceptor keeps one session per remote peer, and each gets its own
			// duplicate so that every peer is sent the whole buffer.
			tSession.write(pBytes.duplicate());
		}
	}

	
	@Override
	public EPortTypes getPortType()
	{
		return EPortTypes.UDP_SERVER;
	}
}
