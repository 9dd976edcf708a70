package de.jallefen.module.deviceserver.server.debug;

import de.jallefen.net.mina.util.Pattern;
import de.jallefen.net.mina.util.PatternSearch;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * Splits the incoming stream at CRLF and passes each piece on as a byte array that includes the
 * CRLF.
 */
public class DebugDecoder extends CumulativeProtocolDecoder {

    private Pattern mPattern = new Pattern("\r\n");

    //
    // Protected methods (CumulativeProtocolDecoder)

    @Override
    protected boolean doDecode(final IoSession pSession, final IoBuffer pIn, final ProtocolDecoderOutput pOut) throws Exception {

        // The search can move the buffer position (the default branch reads all remaining bytes),
        // so the start is saved and restored on both paths.
        int tStart = pIn.position();
        int tEnd = findByteBufferMark(pIn, mPattern);
        // The length includes the mark, e.g. start 0 and end 5 give 5 + 2 = 7 bytes.
        int tLen = ((tEnd - tStart) + mPattern.mLength);
        if (tEnd < 0) {

            pIn.position(tStart);
            System.out.println("No CRLF mark found. Reset stream of length " + pIn.remaining() + "to position " + tStart);
            return false;  // too short, need more data
        }

        //
        // reset position and read data

        pIn.position(tStart);
        byte[] tData = new byte[tLen];
        pIn.get(tData, 0, tLen);
        System.out.println("CRLF mark found. Copy " + tLen + " data until position " + tEnd);
        pOut.write(tData);
        return true;  // tell MINA to call again if more data remains in the stream
    }

    //
    // Private methods

    private final int findByteBufferMark(IoBuffer pIn, Pattern pMark) {

        // An empty mark matches at once, at index 0.
        if (pMark.mLength == 0) return 0;

        //
        // sanity check

        int tBufferLen = pIn.remaining();
        // Fewer bytes than the mark cannot hold it; -1 makes doDecode wait for more data.
        if (tBufferLen < pMark.mLength) return -1;

        //
        // perform analyzation

        switch (pMark.mLength) {

            // Marks of one to three bytes are searched directly on the buffer; longer ones are
            // copied out first.
            case 1: {

                return PatternSearch.BruteForceSearch1(pMark, pIn);
            }

            case 2: {

                return PatternSearch.BruteForceSearch2(pMark, pIn);
            }

            case 3: {

                return PatternSearch.BruteForceSearch3(pMark, pIn);
            }

            default: {
                byte[] tTextBuffer = new byte[pIn.remaining()];  // this will lose all benefits of an bytebuffer. So try it with brute force and Horspool in favor.
                pIn.get(tTextBuffer);

                return PatternSearch.BoyerMooreSearch(pMark, tTextBuffer);
            }
        }
    }
}
