/*
 * Builds the NIO socket acceptor bean for device connections and registers it with the TCP server
 * under the name DEVICES. Inbound data passes the connection limiter, the encryption filter, the
 * debug filter and then the codec filter, whose decoders come from a Spring object factory, before
 * it reaches the device session handler. The port can be changed through setPort from the
 * deviceserver.tcp-acceptor properties.
 */
package de.jallefen.module.deviceserver.config;

import de.jallefen.module.deviceserver.handler.session.FDeviceSessionHandlerHolder;
import de.jallefen.module.deviceserver.server.debug.DebugFilter;
import de.jallefen.module.deviceserver.server.encryption.filter.FEncryptionFilter;
import de.jallefen.module.deviceserver.server.host.FTcpServer;
import de.jallefen.net.mina.codec.MultiStageCodecFactory;
import de.jallefen.net.mina.codec.decoder.MainDecoder;
import de.jallefen.net.mina.filter.ConnectionLimitFilter;

import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "deviceserver.tcp-acceptor")
public class TcpAcceptorConfig {

    /**
     * Handed to NioSocketAcceptor as its I/O processor count. It stays 2 because this class has no
     * setter for it.
     */
    private int cpuCount = 2;
    /**
     * TCP port the acceptor listens on; 5555 unless setPort changes it.
     */
    private int port = 5555;

    @Autowired
    private FTcpServer tcpServer;
    @Autowired
    private FDeviceSessionHandlerHolder sessionHandlerHolder;

    @Autowired
    private ObjectFactory<MainDecoder> mainDecoderFactory;

    @Bean(name = "deviceAcceptor")
    public NioSocketAcceptor deviceAcceptor() throws Exception {

        final MultiStageCodecFactory codecFactory = new MultiStageCodecFactory();
        codecFactory.setMainDecoderFactory(this.mainDecoderFactory);

        // A LinkedHashMap keeps insertion order, and that becomes the chain order, so the codec
        // receives what the encryption and debug filters pass on.
        final Map<String, IoFilter> filters = new LinkedHashMap<>();
        filters.put("LIMITER", new ConnectionLimitFilter(35000));
        filters.put("AES", new FEncryptionFilter());
        filters.put("DEBUG", new DebugFilter());
        filters.put("CODEC", new ProtocolCodecFilter(codecFactory));

        final DefaultIoFilterChainBuilder filterChainBuilder = new DefaultIoFilterChainBuilder();
        filterChainBuilder.setFilters(filters);

        final NioSocketAcceptor acceptor = new NioSocketAcceptor(cpuCount);
        // Closes every accepted session when the acceptor is unbound.
        acceptor.setCloseOnDeactivation(true);
        acceptor.setDefaultLocalAddress(new InetSocketAddress(this.port));
        // SO_REUSEADDR lets the port be bound again while old sockets on it are still in
        // TIME_WAIT.
        acceptor.setReuseAddress(true);
        // The handler is read from the holder once, when this bean is built.
        acceptor.setHandler(this.sessionHandlerHolder.getDeviceSessionHandler());
        acceptor.setFilterChainBuilder(filterChainBuilder);

        final SocketSessionConfig config = acceptor.getSessionConfig();
        config.setReuseAddress(true);
        // Disables Nagle's algorithm so small writes go out at once instead of being batched.
        config.setTcpNoDelay(true);
        config.setSendBufferSize(2048);
        config.setReceiveBufferSize(2048);
        config.setOobInline(false);
        config.setKeepAlive(true);

        // This only registers the acceptor; nothing in this method binds it.
        tcpServer.addAcceptor("DEVICES", acceptor);

        return acceptor;
    }

    public void setPort(int port) {
        this.port = port;
    }

}
