/*
 * Decodes a file-upload command whose header carries a hex "files" value. After the header is
 * decoded, that value is removed from the transmission's value store, trimmed and parsed into a
 * BitMask. The mask is then stored as the transmission's file mask and logged as the upload
 * priority order.
 */
package de.jallefen.net.mina.codec.decoder.command.filetransfer;

import de.jallefen.FException;
import de.jallefen.module.deviceserver.transmission.filetransfer.FFileTransferFilesTransmission;
import de.jallefen.module.deviceserver.utils.BitMask;
import de.jallefen.net.mina.codec.decoder.DecoderStateException;
import de.jallefen.net.mina.codec.decoder.command.FAbstractCommandDecoder;
import de.jallefen.net.mina.common.SessionConfig;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class FFileTransferFilesDecoder extends FAbstractCommandDecoder<FFileTransferFilesTransmission> {

  private static final String FILES = "files";

  public FFileTransferFilesDecoder() {
    super();
  }

  /** @return Always true */
  @Override
  protected final boolean afterDecodeHeader(IoSession pSession, byte[] pIn, ProtocolDecoderOutput pOut)
      throws FException {
    SessionConfig tConfig = (SessionConfig) pSession.getAttribute("CONFIG");
    FFileTransferFilesTransmission tTransmission = this.getTransmission(tConfig);
    if (tTransmission == null) {
      throw new DecoderStateException("No transmission object available on current decoder.");
    }
    // A missing value is only logged with the session id. The file mask is left unset and decoding
    // continues, because the method still returns true.
    if (!tTransmission.hasValue(FILES)) {
      mLogger.error("[{}] Missing files information in <File.Upload>!", tConfig.getSessionId());
    } else {
      // Trimming drops surrounding whitespace before the hex parse.
      String tFiles = tTransmission.getAndRemoveValue(FILES).trim();
      BitMask bitMask = BitMask.fromHexString(tFiles);
      mLogger.debug("[{}] File upload priority order: {}", tConfig.getSessionId(), bitMask);
      tTransmission.setFileMask(bitMask);
    }
    return true;
  }
}
