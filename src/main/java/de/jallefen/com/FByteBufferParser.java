package de.jallefen.com;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * Owns a downstream link whose consumer is this parser itself.
 */
public abstract class FByteBufferParser implements FDataConsumer {

    private final FLink     mDownLink;
    
    /** create new Parser instance with an internal FLink downstream
     */
    public FByteBufferParser() {
        mDownLink = new FLink(this);
    }

    public FLink getDownLink() {
        return mDownLink;
    }
    
    /** sends the string further downstream... */
    public void send(String pSend) throws IOException {
        // Uses the platform default charset, so the bytes sent can differ between systems.
        mDownLink.send(pSend.getBytes(Charset.defaultCharset()));
    }

    

    /** returns true if the buffer is used !! */
    public abstract boolean useBuffer(IoBuffer pBuffer);

    
    /** this method is called every time there is new data available and hands that data
     * to useBuffer.
     */
    @Override
    public synchronized void consume(IoBuffer pBuffer) {
        // The result of useBuffer is ignored. Being synchronized, buffers are parsed one at a time
        // per instance.
        useBuffer(pBuffer);
    }

}
