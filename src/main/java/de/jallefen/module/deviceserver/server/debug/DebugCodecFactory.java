/*
 * Supplies MINA with the debug console codec: each call builds a fresh DebugDecoder or
 * DebugEncoder, so no decoder buffer state is shared between sessions, and the session argument is
 * not used.
 */
package de.jallefen.module.deviceserver.server.debug;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

public class DebugCodecFactory implements ProtocolCodecFactory {

    //
    // Public methods (ProtocolCodecFactory)

    @Override
    public ProtocolDecoder getDecoder(final IoSession pSession) throws Exception {

        return new DebugDecoder();
    }

    @Override
    public ProtocolEncoder getEncoder(final IoSession pSession) throws Exception {

        return new DebugEncoder();
    }
}
