package de.jallefen.net.mina.codec.decoder;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.net.mina.codec.decoder.binary.AbstractBinaryDecoder;
import de.jallefen.net.mina.codec.decoder.binary.BinaryCameraDecoder;
import de.jallefen.net.mina.codec.decoder.binary.BinaryHistoryDecoder;
import de.jallefen.net.mina.codec.decoder.command.FCommandEndDecoder;
import de.jallefen.net.mina.codec.decoder.command.FDefaultDecoder;
import de.jallefen.net.mina.codec.decoder.command.FServerLoginDecoder;
import de.jallefen.net.mina.codec.decoder.command.ICommandDecoder;
import de.jallefen.net.mina.codec.decoder.util.CodecRegistryFactory;
import de.jallefen.net.mina.common.SessionConfig;
import de.jallefen.net.mina.util.Pattern;
import de.jallefen.net.mina.util.PatternSearch;
import de.jallefen.net.mina.util.StringParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * The main decoder first tries to detect the type of the incoming messages and 
 * then delegates further data blocks to a specialized decoder  
 */
public class MainDecoder extends CumulativeProtocolDecoder {

  private FLogger mLogger = FLoggerFactory.getLogger(getClass());
  private StringParser mParser = new StringParser();
  private BinaryHistoryDecoder mHistoryDecoder = new BinaryHistoryDecoder();
  private BinaryCameraDecoder mCameraDecoder = new BinaryCameraDecoder();
  /**
   * This stays null until setDefaultDecoder is called. It is needed once a text block arrives that
   * has neither a matching decoder nor an active one.
   */
  private FDefaultDecoder mDefaultDecoder;

  @Override
  protected boolean doDecode(IoSession pSession,
                             IoBuffer pIn,
                             ProtocolDecoderOutput pOut) throws Exception {

    // The session's data mode comes from the "CONFIG" attribute. If that attribute is missing,
    // nothing is consumed and false is returned, so the bytes stay buffered.
    SessionConfig tConfig = (SessionConfig) pSession.getAttribute("CONFIG");
    if (tConfig != null) {
      switch (tConfig.getDataMode()) {
      case DATA_TEXT :
        return _doDecodeTextBuffer(pSession, tConfig, pIn, pOut);
      case DATA_HISTORY :
      case DATA_CAMERA :
        return _doDecodeBinary(pSession, tConfig, pIn, pOut);
      // Any data mode other than text, history or camera throws an exception.
      default :
        throw new DecoderStateException("Unknown communication protocol");
      }
    }
    else {
      mLogger.warn("Can't decode incoming data. No related session config object found.");  
    }
    return false;
  }
  
  /**
   * This decodes one text block per call, using a two-state search kept in SessionConfig, so the
   * state survives between calls. In SEARCH_START it looks for the start mark; in SEARCH_END it
   * looks for the stop mark. It returns true after one block is consumed, so the remaining data is
   * decoded by the next call, and false when more data is needed.
   */
  protected final boolean _doDecodeTextBuffer(IoSession pSession,
                                              SessionConfig pConfig,
                                              IoBuffer pIn,
                                              ProtocolDecoderOutput pOut) throws Exception {
    int tStartPos = pIn.position(); // store startpos in local var to restore pos in in case of failure
    int tStopPos = pIn.position(); // store current pos in local var to restore pos in in case of failure
    
    while (true) {

      // aborts if Session is suspended
      if (pSession.isReadSuspended()) {
        // While reads are suspended, nothing is consumed, so the buffered data is decoded after
        // reads resume.
        return false;
      }
      
      if (pConfig.getDecoderState() == SessionConfig.DECODER_STATES.SEARCH_START) {
        // The mark search moves the position, so the old position is kept here to rewind before
        // the registry lookup.
        int tOldStartPos = pIn.position();
        if (findByteBufferMark(pIn, pConfig.getStartTextMark()) < 0) {
          // Start marker not found. Check whether a registered decoder
          // can handle the data anyway...
          pIn.position(tOldStartPos);
          if (CodecRegistryFactory.getInstance().get(pIn) == null) {
            // no decoder could be found.
            // Reset position to last stop position to avoid a lock. 
            // incoming data can not be processed in this case.
            resetBufferPos(pIn, tStopPos, pConfig.getStartTextMark().mLength);
            return false;
          }
          else {
            // do not update start pos since there is a decoder 
            // to handle this data block
            pIn.position(tOldStartPos);
          }
        }
        else {
          // The position is now just past the start mark. A '!' right after the mark selects the
          // binary block handling.
          int tPos = pIn.position();
          int tRemain = pIn.remaining();
          // A binary block needs 23 bytes: the '!' at tPos, 20 more bytes, and then CR at tPos+21
          // and LF at tPos+22. For example, with tPos=10 the block is bytes 10..30, CRLF sits at
          // 31..32, and reading continues at 33. With fewer than 23 bytes the '!' is not examined.
          if (tRemain >= 23 &&
              pIn.get() == '!') {
            mLogger.debug("binary protocol found");
            if (pIn.get(tPos+21) == '\r' &&
                pIn.get(tPos+22) == '\n') {
              mLogger.debug("binary protocol 4000 found");
              // This handling is for binary messages from or to the FG 4000 
              // series.  A sub decoder might split this message to a correct length.
              tStopPos = tPos + 21;
              
              // cache original limit
              int tLimit = pIn.limit();
  
              // prepare buffer for binary decoding process
              pIn.position(tStopPos); // position at the end of the data block
              pIn.flip();             // switch to draining mode
              pIn.position(tPos);     // position to the first byte of the data block 
              pIn.limit(tStopPos);    // set limit to exclusive end of the data block
              
              ICommandDecoder tOldDec = pConfig.getActiveDecoder();
              if (tOldDec != null) {
                // there is an active decoder so send all data to this ...
                tOldDec.decodeBody(pSession, pIn, pOut);

              }
              else if (mLogger.isWarnEnabled()) {
                // flush all bytes of this block
                mLogger.warn("[{}] unknown inner data: {}.", pConfig.getSessionId(), mParser.getString(pIn));
              }
              
              // clean up
              pIn.clear();
              // clear() resets the position to 0 and the limit to the capacity. Both are set again
              // so that the bytes after the CRLF remain for the next call.
              pIn.position(tStopPos + 2); // skip two bytes
              pIn.limit(tLimit);  // restore original limit
              return true;
            }
            // This path is reached when a '!' is not followed by CRLF at offsets 21 and 22. Only
            // the '!' byte has been consumed, and the state stays SEARCH_START.
            return true;
          }
          else {
            // Rewind the byte that was read for the '!' check.
            pIn.position(tPos);
          }
        }
        // start from the begin of the data block when search for
        // end marker
        pConfig.setDecoderState(SessionConfig.DECODER_STATES.SEARCH_END);
        // The message starts after the start mark, so the start mark is not part of the line.
        tStartPos = pIn.position();
      }

      if (pConfig.getDecoderState() == SessionConfig.DECODER_STATES.SEARCH_END) {
        // continue search for the end marker with a SessionConfig object ...
        if (findByteBufferMark(pIn, pConfig.getStopTextMark()) < 0) {
          // End marker still not found. Set position to last end position
          resetBufferPos(pIn, tStartPos, pConfig.getStopTextMark().mLength);
          return false;
        }
        else {
          // The state is reset before decoding, so the next call searches for a new start mark.
          pConfig.setDecoderState(SessionConfig.DECODER_STATES.SEARCH_START);
          
          tStopPos = pIn.position();
          
          // cache original limit
          int tLimit = pIn.limit();

          // prepare buffer for decoding process
          pIn.flip();                                                       // switch to draining mode
          pIn.position(tStartPos);                                          // position to the first byte of the data block 
          // The limit excludes the stop mark. For example, with tStartPos=5, a stop mark of length
          // 2 and tStopPos=20, the line is bytes 5..17.
          pIn.limit(tStopPos - pConfig.getStopTextMark().mLength);     // set limit to exclusive end of the data block
          String tLine = mParser.getString(pIn);
          
          // getString may advance the position, so rewinding here lets the decoders see the whole
          // block.
          pIn.position(tStartPos); // ... and back to startpos if position had changed ...
     
          if (mLogger.isDebugEnabled()) {
            mLogger.debug("[{}] incoming data: {}", pConfig.getSessionId(), tLine);
          }
          // Every decoded text line of the session is appended to the "rawdata" attribute. This
          // code never clears that list.
          List<String> tRawData = (List<String>) pSession.getAttribute("rawdata");
          if (tRawData == null) {
            tRawData = new ArrayList<String>();
            pSession.setAttribute("rawdata", tRawData);            
          }
          tRawData.add(tLine);
          
          // decode first message only. Searching of the rest will done if this message was processed/send 
          ICommandDecoder tNewDec = (ICommandDecoder) CodecRegistryFactory.getInstance().get(pIn);
          ICommandDecoder tOldDec = pConfig.getActiveDecoder();
          // Until a session id is set, only the server-login decoder may run, either as the new
          // decoder or as the active one. Any other block closes the session.
          if ( pConfig.getSessionId() == null &&
               !(tNewDec instanceof FServerLoginDecoder) &&
               !(tOldDec instanceof FServerLoginDecoder) ) {
            mLogger.error("Serverlogin missed. Close session ...");
            pSession.close(true);
            return true;
          }
          
          if (tNewDec != null) {
            try {
              // An FCommandEndDecoder does not cause the active message to be flushed. Any other
              // new decoder flushes the active message first.
              if (tOldDec != null &&
                  !(tNewDec instanceof FCommandEndDecoder)) {
                // there is an active decoder so flush its message first ...
                if (mLogger.isDebugEnabled()) {
                  mLogger.debug("[{}] flush active message: {}", pConfig.getSessionId(), tOldDec.getClass());
                  mLogger.debug("[{}] replace old decoder with: {}", pConfig.getSessionId(), tNewDec.getClass());
                }
                tOldDec.flushMessage(pSession, pOut);
              }
              else if (mLogger.isDebugEnabled()) {
                mLogger.debug("[{}] use decoder: {}", pConfig.getSessionId(), tNewDec.getClass());
              }
                
              tNewDec.decodeHeader(pSession, pIn, pOut);
            }
            catch (DecoderStateException e) {
              mLogger.error("[{}] {}", pConfig.getSessionId(), e.getMessage());
            }
          }
          else {
            // With no matching decoder, the block goes to the active decoder as body data, or else
            // to the default decoder.
            pIn.position(tStartPos);
            if (tOldDec != null) {
              // there is an active decoder so send all data to this ...
              tOldDec.decodeBody(pSession, pIn, pOut);

            }
            else {
              try {
                // flush all bytes of this block
                if (mLogger.isWarnEnabled()) {
                  mLogger.warn("[{}] unknown outer data: {}, use default decoder.", pConfig.getSessionId(), mParser.getString(pIn));
                }
                mDefaultDecoder.decodeHeader(pSession, pIn, pOut);
              }
              catch (DecoderStateException e) {
                mLogger.error("[{}] {}", pConfig.getSessionId(), e.getMessage());
              }
            }
          }
          
          // clean up
          pIn.clear();
          // Continue after the stop mark so that the next call starts with the following message.
          pIn.position(tStopPos);
          pIn.limit(tLimit);
          return true;
        }
      }
    }
  }

  /**
   * Binary mode is left when the first byte is '$' or when the binary decoder reports completion.
   */
  protected final boolean _doDecodeBinary(IoSession pSession,
                                          SessionConfig pConfig,
                                          IoBuffer pIn,
                                          ProtocolDecoderOutput pOut) throws Exception {
    if (pIn.remaining() >= 1) {
      int tOldPos = pIn.position();
      byte tCheck = pIn.get();
      // The '$' has already been read, so text decoding starts at the byte after it.
      if (tCheck == '$') {
        // check if it is binary ASCII marker. If a binary mode is already active
        // and the first byte is the start char of an ASCII command change the 
        // data mode to ASCII to read proper session confirmations after binary 
        // upload or download are aborted by mobile 4000 devices.
        mLogger.debug("[{}] no binary data found. switch to ascii mode", pConfig.getSessionId());
        pConfig.setDataMode(SessionConfig.READ_DATA_MODES.DATA_TEXT);
        return _doDecodeTextBuffer(pSession, pConfig, pIn, pOut);
      }
      else {
        pIn.position(tOldPos);
      }
    }
    else {
      mLogger.debug("[{}] not enough data. wait until more data available ...", pConfig.getSessionId());
      // With an empty buffer there is nothing to check, so decoding waits for more data.
      return false;  
    }
    int tOldPos = pIn.position();
    AbstractBinaryDecoder tDecoder;
    switch (pConfig.getDataMode()) {
    case DATA_HISTORY :
      tDecoder = mHistoryDecoder;
      break;
    case DATA_CAMERA :
      tDecoder = mCameraDecoder;
      break;
    default :
      throw new DecoderStateException("Unknown communication protocol");
    }
    // True means the binary transfer is complete and text mode resumes. False means the position
    // is rewound and decoding is retried once more data arrives.
    if (tDecoder.decode(pSession, pIn, pOut)) {
      mLogger.debug("[{}] switch to ascii mode", pConfig.getSessionId());
      pConfig.setDataMode(SessionConfig.READ_DATA_MODES.DATA_TEXT);
      return true;
    }
    else {
      mLogger.debug("[{}] not enough binary data. wait until more data available ...", pConfig.getSessionId());
      pIn.position(tOldPos);
    }
    return false;
  }
  
  /**
   * While fewer than MAX_TEXT_LENGTH bytes have been scanned since pOldPos, rewind to pOldPos and
   * rescan later. Beyond that, those bytes are given up and only the last pPatternLen bytes are
   * kept, so a mark split across reads can still be found. For example, position 5000 with a
   * pattern length of 2 gives 4998; a result below zero is clamped to 0.
   */
  private final void resetBufferPos(IoBuffer pIn,
                                    int pOldPos,
                                    int pPatternLen) {
    if (pIn.position() - pOldPos < SessionConfig.MAX_TEXT_LENGTH) {
      pIn.position(pOldPos);
    }
    else {
      // It is the case that the End-Marker of the incomming message is identical to
      // the beginning marker of messages and the first bytes of the message have been
      // removed from the original buffer so the searched pattern is longer than the 
      // remaining byte sequence.
      if (pIn.position()-pPatternLen < 0) {
        pIn.position(0);
      }
      else {
        pIn.position(pIn.position()-pPatternLen);
      }
    }
  }
  
  /**
   * Returns a negative value when the mark is not found. A zero-length mark returns 0 and leaves
   * the position unchanged. When fewer bytes remain than the mark length, the result is -1 and the
   * position is unchanged.
   */
  private final int findByteBufferMark(IoBuffer pIn,
                                       Pattern pMark) {
    if (pMark.mLength == 0) {
      // always ok for zero length marker
      return 0;
    }
    int tBufferLen = pIn.remaining();
    if (tBufferLen < pMark.mLength) {
      return -1;      
    }
    
    switch (pMark.mLength) {
    case 1 :
      return PatternSearch.BruteForceSearch1(pMark, pIn);
    case 2 :
      return PatternSearch.BruteForceSearch2(pMark, pIn);
    case 3 :
      return PatternSearch.BruteForceSearch3(pMark, pIn);
    default :
      // Fall back to Boyer-Moore
      int tSearchStart = pIn.position();
      // This path copies all remaining bytes, so after a miss the position is left at the limit.
      byte[] tTextBuffer = new byte[pIn.remaining()];
      pIn.get(tTextBuffer);
      int tIndex = PatternSearch.BoyerMooreSearch(pMark, tTextBuffer);
      if (tIndex >= 0) {
        // The index is relative to the search start. For example, start 100, index 7 and mark
        // length 2 leave the position at 109, just past the mark.
        pIn.position(tSearchStart + tIndex + pMark.mLength);
      }
      return tIndex;
    }
  }

  public final void setHistoryDecoder(BinaryHistoryDecoder pHistoryDecoder) {
    mHistoryDecoder = pHistoryDecoder;
  }

  public final void setCameraDecoder(BinaryCameraDecoder pCameraDecoder) {
    mCameraDecoder = pCameraDecoder;
  }

  public final void setDefaultDecoder(FDefaultDecoder pDefaultDecoder) {
    mDefaultDecoder = pDefaultDecoder;
  }
}
