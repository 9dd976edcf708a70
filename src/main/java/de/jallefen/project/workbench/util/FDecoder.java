/*
 * Runs a byte-level state machine over data from a link: in ASCII mode it returns false for every
 * byte, otherwise it reads a two-byte big-endian length and then collects that many content bytes
 * before passing the buffer to Base64Decode.decode. The mode is the only field behind synchronized
 * accessors; the size, pointer and buffer are touched only by handleByte and reset.
 */
package de.jallefen.project.workbench.util;

import de.jallefen.com.FLink;

public class FDecoder extends FWorkerThread {
    
    // -----------------------------------------------------------------------
    // M e m b e r V a r i a b l e s                                         -
    // -----------------------------------------------------------------------
    private int         mContentSize;
    private int         mBytePtr;
    private byte[]      mBinInput;
    private EDataMode   mDataMode;
    private FLink       mLink;
    
    // -----------------------------------------------------------------------
    // P r i v a t e   T y p e s                                             -
    // -----------------------------------------------------------------------
    private static enum EDataMode {
        ASCII, BYTE1, BYTE2, CONTENT
    }
    
    
    // -----------------------------------------------------------------------
    // C o n s t r u c t o r s                                                 -
    // -----------------------------------------------------------------------
    public FDecoder(final FLink pLink) {
        super();
        this.setDataMode(EDataMode.ASCII);
        mLink = pLink;
        // Registers the parser returned by getParser as a consumer of the link.
        mLink.addConsumer(this.getParser());
    }
    
    @Override
    protected boolean handleByte(byte pByte) {
        
        switch(getDataMode()) {
            
            case ASCII :
                return false;
                
            case BYTE1 :
                // The high byte of the length comes first: for bytes 0x01 then 0x2C, BYTE1 gives
                // 256 and BYTE2 ORs in 44, for a length of 300.
                mContentSize = (pByte & 0xFF) << 8;
                this.setDataMode(EDataMode.BYTE2);
                return true;
                
            case BYTE2 :
                mContentSize |= (pByte & 0xFF);
                // A length of zero goes straight back to ASCII with an empty buffer.
                this.setDataMode(mContentSize>0 ? EDataMode.CONTENT : EDataMode.ASCII);                
                mBinInput = new byte[mContentSize];
                return true;
                
            case CONTENT :                
                if(mBinInput==null) mBinInput = new byte[mContentSize];
                // Bytes past the buffer are not stored: the first byte after the buffer is full
                // triggers the decode, the return to ASCII and the reset, and is itself consumed.
                if(mBytePtr<mContentSize) {                    
                    mBinInput[mBytePtr++] = pByte;
                }   
                else {
                    Base64Decode.decode(mBinInput);
                    this.setDataMode(EDataMode.ASCII);
                    this.reset();
                }
                return true;
                
            default :
                return false;
        }
    }

    @Override
    protected boolean handleString(String pString) {
        return false;
    }

    
    private final synchronized EDataMode getDataMode() {
        return mDataMode;
    }
    
    private final synchronized void setDataMode(final EDataMode pDataMode) {
        mDataMode = pDataMode;
    }
    
    /**
     * Clears the counters but not mBinInput, which BYTE2 replaces with a new array for the next
     * block.
     */
    private void reset() {
        mBytePtr = 0;
        mContentSize = 0;
    }    
}
