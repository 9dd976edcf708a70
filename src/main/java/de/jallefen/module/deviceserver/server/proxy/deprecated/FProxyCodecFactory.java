package de.jallefen.module.deviceserver.server.proxy.deprecated;

import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;

/**
 * Codec factory for proxy connections.
 */
public final class FProxyCodecFactory extends ObjectSerializationCodecFactory {

    /**
     * Create a new codec factory for proxy connections.
     */
    public FProxyCodecFactory() {
        super();
    }



    /**
     * Create a new codec factory for proxy connections.
     *
     * @param pClassLoader used class loder.
     */
    public FProxyCodecFactory(final ClassLoader pClassLoader) {
        // Classes of received objects are resolved with this loader when they are deserialized.
        super(pClassLoader);
    }

}
