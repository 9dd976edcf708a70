/*
 * Decodes a session's incoming bytes as a MINA cumulative decoder, in a text or binary mode read
 * from the session's SessionConfig attribute. In text mode each line framed by the config's start
 * and stop marks is cut out, appended to the session's rawdata list and passed to a command
 * decoder found in the registry, or else to the active or default decoder. The config's decoder
 * state carries the mark search across calls. Binary modes go to the matching binary decoder until
 * it reports completion, and then the session returns to text mode.
 */
package de.jallefen.net.mina.codec.decoder;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.net.mina.codec.decoder.binary.AbstractBinaryDecoder;
import de.jallefen.net.mina.codec.decoder.binary.BinaryCameraDecoder;
import de.jallefen.net.mina.codec.decoder.binary.BinaryHistoryDecoder;
import de.jallefen.net.mina.codec.decoder.binary.FBinaryFileTransferDecoder;
import de.jallefen.net.mina.codec.decoder.command.FCommandEndDecoder;
import de.jallefen.net.mina.codec.decoder.command.FDefaultDecoder;
import de.jallefen.net.mina.codec.decoder.command.FServerLoginDecoder;
import de.jallefen.net.mina.codec.decoder.command.ICommandDecoder;
import de.jallefen.net.mina.codec.decoder.util.CodecRegistry;
import de.jallefen.net.mina.common.SessionConfig;
import de.jallefen.net.mina.util.IoBufferHelper;
import de.jallefen.net.mina.util.IoSessionHelper;
import de.jallefen.net.mina.util.Pattern;
import de.jallefen.net.mina.util.PatternSearch;
import de.jallefen.net.mina.util.StringParser;
import de.jallefen.util.FBytes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class MainDecoder extends CumulativeProtocolDecoder {
  private final FLogger mLogger = FLoggerFactory.getLogger(getClass());
  private final StringParser mParser = new StringParser();
  /**
   * Kept in ascending order because skipWhitespace looks bytes up with Arrays.binarySearch.
   */
  private static final byte[] WHITESPACE_BYTES = new byte[] {
      0,
      ' '
  };

  /**
   * The binary decoders have defaults that the setters may replace; the default decoder and the
   * registry below start unset and must be set before any text is decoded.
   */
  private BinaryHistoryDecoder mHistoryDecoder = new BinaryHistoryDecoder();
  private BinaryCameraDecoder mCameraDecoder = new BinaryCameraDecoder();
  private FBinaryFileTransferDecoder mFileTransferDecoder = new FBinaryFileTransferDecoder();
  private FDefaultDecoder mDefaultDecoder;
  private CodecRegistry mCodecRegistry;

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean doDecode(IoSession pSession, IoBuffer pIn, ProtocolDecoderOutput pOut) throws Exception {
    if (mLogger.isTraceEnabled()) {
      mLogger.debug("[{}] Incoming data: {}", IoSessionHelper.getSessionIdValue(pSession), FBytes.bytesToHex(IoBufferHelper
          .getBytes(pIn), " "));
    }

    // Returning false makes the cumulative decoder wait for more bytes, while true makes it call
    // again as long as bytes remain; without a config nothing is consumed.
    SessionConfig tConfig = (SessionConfig) pSession.getAttribute("CONFIG");
    if (tConfig != null) {
      switch (tConfig.getDataMode()) {
      case DATA_TEXT:
        return _doDecodeTextBuffer(pSession, tConfig, pIn, pOut);

      case DATA_FILETRANSFER:
      case DATA_HISTORY:
      case DATA_CAMERA:
        return _doDecodeBinary(pSession, tConfig, pIn, pOut);

      default:
        throw new DecoderStateException("Unknown communication protocol");
      }
    }
    else
      mLogger.warn("Can't decode incoming data. No related session config object found.");

    return false;
  }

  /**
   * Cuts at most one framed line out of the buffer per call and returns true once it is consumed
   * through the stop mark. While a mark is missing it returns false, leaving the position where
   * resetBufferPos put it; the decoder state records whether the start mark was already passed.
   */
  protected final boolean _doDecodeTextBuffer(IoSession pSession, SessionConfig pConfig, IoBuffer pIn, ProtocolDecoderOutput pOut) throws Exception {
    int tStartPos = pIn.position();
    int tStopPos = pIn.position();

    do {
      if (pSession.isReadSuspended())
        return false;

      if (pConfig.getDecoderState() == SessionConfig.DECODER_STATES.SEARCH_START) {
        int tOldStartPos = pIn.position();
        // With no start mark, a line may still begin directly with a known command after zero or
        // space bytes; only if the registry recognises none does the call wait.
        if (findByteBufferMark(pIn, pConfig.getStartTextMark()) < 0) {
          pIn.position(tOldStartPos);
          skipWhitespace(pIn);
          tOldStartPos = pIn.position();
          if (mCodecRegistry.get(pIn) == null) {
            resetBufferPos(pIn, tStopPos, pConfig.getStartTextMark().mLength);
            return false;
          }
          pIn.position(tOldStartPos);
        }
        else {
          int tPos = pIn.position();
          int tRemain = pIn.remaining();
          // A start mark followed by '!' with at least 23 bytes available is checked for a fixed
          // frame of 21 bytes from the '!' and then CR LF; without that CR LF, true is returned
          // with the mark and '!' already consumed.
          if (tRemain < 23 || pIn.get() != '!') {
            pIn.position(tPos);
          }
          else {
            mLogger.debug("[{}] Binary protocol found", pConfig.getSessionId());
            /* check for binary protocol (4000) */
            if (pIn.get(tPos + 21) != '\r' || pIn.get(tPos + 22) != '\n')
              return true;
            /* yes, binary protocol (4000) found -> decode binary message */
            mLogger.debug("[{}] Binary protocol 4000 found", pConfig.getSessionId());
            tStopPos = tPos + 21;
            int tLimit = pIn.limit();
            // flip, position and limit narrow the buffer to the 21 frame bytes, e.g. tPos 10 gives
            // the window 10..31; clear and the saved limit then restore it, and the position skips
            // the CR LF to 33.
            pIn.position(tStopPos);
            pIn.flip();
            pIn.position(tPos);
            pIn.limit(tStopPos);
            ICommandDecoder tOldDec = pConfig.getActiveDecoder();
            if (tOldDec != null)
              tOldDec.decodeBody(pSession, pIn, pOut);
            else if (mLogger.isWarnEnabled())
              mLogger.warn("[{}] Unknown inner data: {}.", pConfig.getSessionId(), mParser.getString(pIn));
            pIn.clear();
            pIn.position(tStopPos + 2);
            pIn.limit(tLimit);
            return true;
          }
        }
        /* advance decoder state */
        pConfig.setDecoderState(SessionConfig.DECODER_STATES.SEARCH_END);
        tStartPos = pIn.position();
      }
    } while (pConfig.getDecoderState() != SessionConfig.DECODER_STATES.SEARCH_END);

    // On a later call that starts in SEARCH_END state, the search resumes from the current
    // position, which resetBufferPos rewound to the start of the body.
    if (findByteBufferMark(pIn, pConfig.getStopTextMark()) < 0) {
      resetBufferPos(pIn, tStartPos, pConfig.getStopTextMark().mLength);
      return false;
    }

    pConfig.setDecoderState(SessionConfig.DECODER_STATES.SEARCH_START);
    tStopPos = pIn.position();

    int tLimit = pIn.limit();
    // Window the buffer to the body alone, from its start up to the stop mark's first byte, so
    // neither mark reaches the parser or the command decoders.
    pIn.flip();
    pIn.position(tStartPos);
    pIn.limit(tStopPos - pConfig.getStopTextMark().mLength);

    String tLine = mParser.getString(pIn);
    pIn.position(tStartPos);

    if (mLogger.isDebugEnabled())
      mLogger.debug("[{}] Incoming data: {}", pConfig.getSessionId(), tLine);

    @SuppressWarnings("unchecked")
    List<String> tRawData = (List<String>) pSession.getAttribute("rawdata");
    if (tRawData == null) {
      tRawData = new ArrayList<String>();
      pSession.setAttribute("rawdata", tRawData);
    }
    tRawData.add(tLine);

    /* search new decoder */
    ICommandDecoder tNewDec = (ICommandDecoder) mCodecRegistry.get(pIn);
    ICommandDecoder tOldDec = pConfig.getActiveDecoder();

    /* session not required or serverlogin */
    boolean sessionRequired =
        (tNewDec != null && !tNewDec.requiresDeviceSession()) || (tOldDec instanceof FServerLoginDecoder);

    if (pConfig.getSessionId() == null && !sessionRequired) {
      mLogger.error("Serverlogin missed. Close session ...");
      pSession.close(true);
      return true;
    }

    if (tNewDec != null) {
      try {
        // A new command ends the active decoder's message, so that message is flushed first,
        // except when the new decoder is the command-end decoder.
        if (tOldDec != null && !(tNewDec instanceof FCommandEndDecoder)) {
          if (mLogger.isDebugEnabled()) {
            mLogger.debug("[{}] Flush active message: {}", pConfig.getSessionId(), tOldDec.getClass());
            mLogger.debug("[{}] Replace old decoder with: {}", pConfig.getSessionId(), tNewDec.getClass());
          }
          tOldDec.flushMessage(pSession, pOut);
        }
        else if (mLogger.isDebugEnabled())
          mLogger.debug("[{}] Use decoder: {}", pConfig.getSessionId(), tNewDec.getClass());
        tNewDec.decodeHeader(pSession, pIn, pOut);
      }
      catch (DecoderStateException e) {
        // The error is only logged; the line is still consumed below, so one bad line does not
        // stall the stream.
        mLogger.error("[{}] {}", pConfig.getSessionId(), e.getMessage());
      }
    }
    else {
      // A line with no command of its own is body text of the active decoder's message; with no
      // active decoder, the default decoder handles it as a header.
      pIn.position(tStartPos);
      if (tOldDec != null)
        tOldDec.decodeBody(pSession, pIn, pOut);
      else {
        try {
          if (mLogger.isWarnEnabled())
            mLogger.warn("[{}] Unknown outer data: {}, use default decoder.", pConfig.getSessionId(), mParser.getString(pIn));
          mDefaultDecoder.decodeHeader(pSession, pIn, pOut);
        }
        catch (DecoderStateException e) {
          mLogger.error("[{}] {}", pConfig.getSessionId(), e.getMessage());
        }
      }
    }
    // Restore the whole buffer and move past the stop mark, consuming exactly this line.
    pIn.clear();
    pIn.position(tStopPos);
    pIn.limit(tLimit);

    return true;
  }

  /**
   * Passes the buffer to the binary decoder chosen by the data mode. When the mode asks for a
   * first-character check, a leading '$' means text is arriving, so the mode switches and the call
   * goes through the text path.
   */
  protected final boolean _doDecodeBinary(IoSession pSession, SessionConfig pConfig, IoBuffer pIn, ProtocolDecoderOutput pOut) throws Exception {
    if (pIn.remaining() < 1) {
      mLogger.debug("[{}] Not enough data. wait until more data available ...", pConfig.getSessionId());
      return false;
    }

    /* check if binary protocol */
    int tOldPos = pIn.position();
    byte tCheck = pIn.get();
    if (pConfig.getDataMode().checkFirstChar() && tCheck == '$') {
      mLogger.debug("[{}] No binary data found. switch to ascii mode", pConfig.getSessionId());
      pConfig.setDataMode(SessionConfig.READ_DATA_MODES.DATA_TEXT);
      pIn.position(tOldPos);
      return _doDecodeTextBuffer(pSession, pConfig, pIn, pOut);
    }

    /* yes, try to decode binary content */
    pIn.position(tOldPos);
    AbstractBinaryDecoder tDecoder;
    switch (pConfig.getDataMode()) {
    case DATA_FILETRANSFER:
      tDecoder = mFileTransferDecoder;
      break;

    case DATA_HISTORY:
      tDecoder = mHistoryDecoder;
      break;

    case DATA_CAMERA:
      tDecoder = mCameraDecoder;
      break;

    default:
      throw new DecoderStateException("Unknown communication protocol");
    }

    // True means the binary content is complete, so the session falls back to text mode; otherwise
    // the position is rewound and the same bytes are offered again once more arrive.
    if (tDecoder.decode(pSession, pIn, pOut)) {
      mLogger.debug("[{}] Switch to ascii mode", pConfig.getSessionId());
      pConfig.setDataMode(SessionConfig.READ_DATA_MODES.DATA_TEXT);
      return true;
    }
    else {
      mLogger.debug("[{}] Not enough binary data. wait until more data available ...", pConfig.getSessionId());
      pIn.position(tOldPos);
      return false;
    }
  }

  /**
   * Decides how much of an unmatched search to keep. Under MAX_TEXT_LENGTH bytes since pOldPos,
   * the position returns there so everything is rescanned later. Otherwise the scanned bytes are
   * dropped except the last pPatternLen, which may start a mark split across reads; e.g. position
   * 5000 with a 2-byte mark moves to 4998, and a position below the mark length goes to 0.
   */
  private final void resetBufferPos(IoBuffer pIn, int pOldPos, int pPatternLen) {
    /* buffer has limited size (one line only) */
    if (pIn.position() - pOldPos < SessionConfig.MAX_TEXT_LENGTH)
      pIn.position(pOldPos);
    else if (pIn.position() - pPatternLen < 0)
      pIn.position(0);
    else
      pIn.position(pIn.position() - pPatternLen);
  }

  /**
   * Each whitespace byte read advances pos, and the first other byte ends the loop; resetting to
   * pos puts that byte back, e.g. two spaces then 'A' from position 10 leave the position at 12.
   */
  private void skipWhitespace(IoBuffer buffer) {
    int pos = buffer.position();
    while (buffer.remaining() > 0 && Arrays.binarySearch(WHITESPACE_BYTES, buffer.get()) >= 0)
      pos++;
    buffer.position(pos);
  }

  /**
   * Returns the mark's index relative to the start position, or -1. An empty mark matches at 0
   * without moving, and fewer remaining bytes than the mark fail at once; marks of one to three
   * bytes use brute force, longer ones Boyer-Moore on a copy of the remaining bytes.
   */
  private int findByteBufferMark(IoBuffer pIn, Pattern pMark) {
    if (pMark.mLength == 0)
      return 0;

    int tBufferLen = pIn.remaining();
    if (tBufferLen < pMark.mLength)
      return -1;

    switch (pMark.mLength) {
    case 1:
      return PatternSearch.BruteForceSearch1(pMark, pIn);

    case 2:
      return PatternSearch.BruteForceSearch2(pMark, pIn);

    case 3:
      return PatternSearch.BruteForceSearch3(pMark, pIn);

    default:
      int tStart = pIn.position();
      byte[] tTextBuffer = new byte[pIn.remaining()];
      pIn.get(tTextBuffer);
      int tIndex = PatternSearch.BoyerMooreSearch(pMark, tTextBuffer);
      // On a hit the position lands just past the mark, e.g. start 4, index 3, length 2 gives 9;
      // on a miss it stays at the end of the copied bytes.
      if (tIndex >= 0)
        pIn.position(tStart + tIndex + pMark.mLength);
      return tIndex;
    }
  }

  public final void setHistoryDecoder(BinaryHistoryDecoder pHistoryDecoder) {
    mHistoryDecoder = pHistoryDecoder;
  }

  public final void setCameraDecoder(BinaryCameraDecoder pCameraDecoder) {
    mCameraDecoder = pCameraDecoder;
  }

  public void setFileTransferDecoder(FBinaryFileTransferDecoder pFileTransferDecoder) {
    mFileTransferDecoder = pFileTransferDecoder;
  }

  public final void setDefaultDecoder(FDefaultDecoder pDefaultDecoder) {
    mDefaultDecoder = pDefaultDecoder;
  }

  public final void setCodecRegistry(CodecRegistry pCodecRegistry) {
    mCodecRegistry = pCodecRegistry;
  }
}
