package de.jallefen.com;

import java.io.IOException;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * Receives buffers pushed along a link and may pass an IOException back to the sender.
 */
public interface FDataConsumer {

    /** can be used from all least implementation by FFilter etc. */
    void consume(IoBuffer pBuffer) throws IOException;
}
