package de.jallefen.com;

import de.jallefen.IGlobals;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * Collects incoming bytes into a fixed 1024-byte line buffer and hands each line ending in CRLF to
 * useString. Bytes that useByte accepts never reach the line buffer.
 */
public abstract class FByteParser implements FDataConsumer {

    private final FLink     mDownLink;
    private final int       mSize;
    private byte[]          mBuffer;
    private int             mTail = 0;
    private IoBuffer        mByteBuffer ;

    /** create new Parser instance with an internal FLink downstream
     */
    public FByteParser() {
        mSize = 1024;
        mBuffer = new byte[mSize];
        mDownLink = new FLink(this);
    }

    public FLink getDownLink() {
        return mDownLink;
    }
    
    /** sends the string further downstream... */
    public void send(String pSend) throws IOException {
        mDownLink.send(pSend.getBytes(Charset.defaultCharset()));
        if (mByteBuffer != null) {
            // Moves the current input buffer to its end, so the consume loop stops and the rest of
            // that input is dropped when send is called while a buffer is being consumed.
            mByteBuffer.position(mByteBuffer.limit());
        }
    }

    /** returns true if the byte is used !! */
    public abstract boolean useByte(byte pByte);

    /** returns true if the string is used !! */
    public abstract boolean useString(String pString);

    
    /** this method is called every time there is new data available and parses through that data 
     * to extract the string's and char's and calls useByte + useString respectfully.
     */
    @Override
    public synchronized void consume(IoBuffer pBuffer) {
        mByteBuffer = pBuffer;

        if (mByteBuffer == null) return;

        // byte-by-byte parsing
        while(mByteBuffer.hasRemaining()) {
            parse(mByteBuffer.get());
        }
        // Resets position and limit for the caller's next fill.
        mByteBuffer.clear();
    }

    /** generic parse Descendant with Overloading for useString and useByte */
    protected void parse(byte pByte) {
        // if something in the way byte/String is to be used overwrite this method!
        if (useByte(pByte)) {
            return;
        }

        // When the buffer is full, the partial line is discarded and this byte is dropped too.
        if(mTail <= mSize - 1) {
            mBuffer[mTail++] = pByte;
        } else {
            // buffer is full and CRLF has not been found!
            mTail = 0;
        }
        
        // The CRLF check needs at least two bytes.
        if (mTail < 2) {
            return;
        }

        // search for CRLF sequence
        if (mBuffer[mTail - 2] == IGlobals.CRLF[0] && mBuffer[mTail - 1] == IGlobals.CRLF[1]) {
            // The delivered string includes the trailing CRLF. If useString returns false, the
            // bytes are kept, and the next CRLF delivers them together with the following line.
            if (useString(new String(mBuffer, 0, mTail, Charset.defaultCharset()))) {
                mTail = 0;
                mBuffer = new byte[mSize];
            }
        }
    }


}
