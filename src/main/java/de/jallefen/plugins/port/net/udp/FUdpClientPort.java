/*
 * Exchanges datagrams with one remote UDP endpoint through a MINA NIO datagram connector and
 * writes bytes given to consume() to its sessions. The constructor builds the connector and
 * registers it. stop() disposes it, and the next start() then rebuilds it and takes the remote
 * address from the port's FNetPortSettings, rejecting an empty address or port zero. start() then
 * connects and waits for the session, printing and rethrowing any failure.
 */
package de.jallefen.plugins.port.net.udp;

import de.jallefen.net.mina.filter.ConnectionLimitFilter;
import de.jallefen.plugins.port.EPortTypes;
import de.jallefen.plugins.port.net.FNetCodecFactory;
import de.jallefen.plugins.port.net.FNetPort;
import de.jallefen.plugins.port.net.FNetPortException;
import de.jallefen.plugins.port.net.FNetPortSettings;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioDatagramConnector;

public class FUdpClientPort extends FNetPort
{


	public FUdpClientPort()
	{
		// Field initializers run first, so mHandler is set before it is passed to the connector.
		mConnector = new NioDatagramConnector();
		mConnector.setHandler(mHandler);
		mConnector.getSessionConfig().setReuseAddress(true);
		mConnector.getSessionConfig().setSendBufferSize(1024);
		mConnector.getSessionConfig().setReceiveBufferSize(1024);
		// Setup the connection limit filter
		mConnector.getFilterChain().addLast("CONNECTION_LIMITER", new ConnectionLimitFilter(100));
		// Setup the CODECS
		mConnector.getFilterChain().addLast("CODECS", new ProtocolCodecFilter(new FNetCodecFactory()));
		try
		{
			// Any exception from registration is ignored, so construction carries on.
			mServer.addConnector(Integer.toString(mId), mConnector);
		} catch (Exception e)
		{
		}
	}


	private NioDatagramConnector mConnector;
	private FUdpClientSessionHandler mHandler = new FUdpClientSessionHandler(this);

	@Override
	public synchronized void start() throws Exception
	{
		try
		{
			// A newly constructed connector is not disposed, so the settings are read here only
			// after stop() has disposed it; the first start() uses whatever setAddress() supplied.
			if (mConnector.isDisposed() || mConnector == null)
			{
				mConnector = new NioDatagramConnector();
				mConnector.setHandler(mHandler);
				mConnector.getSessionConfig().setReuseAddress(true);
				mConnector.getSessionConfig().setSendBufferSize(1024);
				mConnector.getSessionConfig().setReceiveBufferSize(1024);
				// Setup the connection limit filter
				mConnector.getFilterChain().addLast("CONNECTION_LIMITER", new ConnectionLimitFilter(100));
				// Setup the CODECS
				mConnector.getFilterChain().addLast("CODECS", new ProtocolCodecFilter(new FNetCodecFactory()));
				final FNetPortSettings tSettings = (FNetPortSettings)getSettings();
				if (tSettings.getAddress() == null || tSettings.getAddress().isEmpty()) throw new FNetPortException("Server address can't be empty");
				if (tSettings.getPortNumber() == 0) throw new FNetPortException("Server port can't be zero");
				String tName = tSettings.getAddress() + ":" + tSettings.getPortNumber();
				if (!tName.toLowerCase().startsWith(this.getProtocolType())) tName = this.getProtocolType() + tName;
				// "all", in any letter case, yields an InetSocketAddress holding only the port,
				// i.e. the wildcard address; e.g. "all" with port 5000 gives the wildcard address
				// on port 5000, while any other value is resolved as a host name.
				if (tSettings.getAddress().equalsIgnoreCase("all"))
				{
					setAddress(new InetSocketAddress(tSettings.getPortNumber()));
				} else
				{
					setAddress(new InetSocketAddress(tSettings.getAddress(), tSettings.getPortNumber()));
				}
			}
			// getSession() throws if the connect failed, so the failure reaches the catch below.
			mConnector.connect().awaitUninterruptibly().getSession();
		} catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
	}

	@Override
	public synchronized void stop() throws Exception
	{
		try
		{
			// dispose(false) returns without waiting for the connector's threads to finish.
			mConnector.dispose(false);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		mServer = null;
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
		return "udp://";
	}

	@Override
	public void consume(IoBuffer pBytes)
	{
		// Writes the caller's buffer to each managed session; with no session connected, the bytes
		// go nowhere.
		for (IoSession tSession : mConnector.getManagedSessions().values())
		{
			tSession.write(pBytes);
		}
	}

	
	@Override
	public EPortTypes getPortType()
	{
		return EPortTypes.UDP_CLIENT;
	}
}
