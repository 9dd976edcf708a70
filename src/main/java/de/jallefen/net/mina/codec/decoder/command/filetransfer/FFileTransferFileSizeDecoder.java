/*
 * Decodes a file-transfer size reply. The size follows the "0x" prefix as hex text, and the inner
 * data decoder parses it into the mFileSize field. Just before the end of the message is decoded,
 * beforeDecodeEnd copies that field onto the session's transmission.
 */
package de.jallefen.net.mina.codec.decoder.command.filetransfer;

import de.jallefen.FException;
import de.jallefen.module.deviceserver.transmission.filetransfer.FFileTransferFileSizeTransmission;
import de.jallefen.net.mina.codec.decoder.DecoderStateException;
import de.jallefen.net.mina.codec.decoder.command.FAbstractCommandDecoder;
import de.jallefen.net.mina.codec.decoder.data.IDataDecoder;
import de.jallefen.net.mina.common.SessionConfig;

import java.math.BigInteger;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class FFileTransferFileSizeDecoder extends FAbstractCommandDecoder<FFileTransferFileSizeTransmission> {

  private static final String FILESIZE = "FILESIZE";

  /**
   * Shared between the inner decoder and beforeDecodeEnd. It is never reset, so a message without
   * the "0x" field passes on the last decoded size, or 0 on a fresh instance.
   */
  private int mFileSize;

  public FFileTransferFileSizeDecoder() {
    super();

    this.registerCodec("0x", new FileSizeDecoder());
  }

  @Override
  protected boolean beforeDecodeEnd(IoSession pSession, byte[] pIn, ProtocolDecoderOutput pOut) throws FException {
    SessionConfig tConfig = (SessionConfig) pSession.getAttribute("CONFIG");
    FFileTransferFileSizeTransmission tTransmission = this.getTransmission(tConfig);
    if (tTransmission == null) {
      throw new DecoderStateException("No transmission object available on current decoder.");
    }
    tTransmission.setFileSize(mFileSize);
    return true;
  }

  private class FileSizeDecoder implements IDataDecoder {

    public FileSizeDecoder() {
      super();
    }

    @Override
    public String getKey() {
      return FILESIZE;
    }

    @Override
    public void decode(IoSession pSession, byte[] pIn) throws FException {
      // Parses hex in the platform charset and keeps the low 32 bits: "1A" gives 26, while
      // "FFFFFFFF" wraps to -1. Non-hex text throws NumberFormatException.
      mFileSize = (new BigInteger(new String(pIn), 16)).intValue();
    }
  }
}
