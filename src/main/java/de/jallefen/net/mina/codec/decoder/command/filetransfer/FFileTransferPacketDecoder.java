/*
 * Decodes a file-transfer packet message whose "CRC:" field is read by a CrcDecoder. Before the
 * end of the message is decoded, the collected CRC hex text is converted to bytes and stored on
 * the transmission's packet. The transmission is marked valid only when a CRC was present.
 */
package de.jallefen.net.mina.codec.decoder.command.filetransfer;

import de.jallefen.FException;
import de.jallefen.module.deviceserver.filetransfer.uploader.FileTransferUploadPacket;
import de.jallefen.module.deviceserver.transmission.filetransfer.FFileTransferPacketTransmission;
import de.jallefen.net.mina.codec.decoder.DecoderStateException;
import de.jallefen.net.mina.codec.decoder.command.FAbstractCommandDecoder;
import de.jallefen.net.mina.codec.decoder.data.CrcDecoder;
import de.jallefen.net.mina.common.SessionConfig;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class FFileTransferPacketDecoder extends FAbstractCommandDecoder<FFileTransferPacketTransmission> {

  public FFileTransferPacketDecoder() {
    super();
    this.registerCodec("CRC:", new CrcDecoder());
  }

  @Override
  protected boolean beforeDecodeEnd(IoSession pSession, byte[] pIn, ProtocolDecoderOutput pOut) throws FException {
    SessionConfig tConfig = (SessionConfig) pSession.getAttribute("CONFIG");
    FFileTransferPacketTransmission tTransmission = this.getTransmission(tConfig);
    if (tTransmission == null) {
      throw new DecoderStateException("No transmission object available on current decoder.");
    }
    // The flag is cleared first, so every early return leaves the transmission marked invalid.
    tTransmission.setValid(false); // Sanity check
    if (!tTransmission.hasValue("CRC")) {
      mLogger.error("Missing CRC information in <File.GetPacket>!");
      // With no CRC, decoding still continues by returning true, but without the base hook call
      // made on the success path.
      return true;
    }
    // Removing the value keeps the raw CRC text out of the transmission's value store once it is
    // on the packet.
    String tCrc = tTransmission.getAndRemoveValue("CRC");
    FileTransferUploadPacket packet = tTransmission.getPacket();
    packet.setCrc(hexStringToByteArray(tCrc));
    tTransmission.setValid(true);
    // The result on the success path comes from the base class's afterDecodeBody hook.
    return super.afterDecodeBody(pSession, pIn, pOut);
  }

  /**
   * Converts a hex string into a byte array.
   * 
   * @param pString
   *          The string to convert.
   * @return The converted byte array.
   */
  private static byte[] hexStringToByteArray(String pString) {
    // Every two characters form one byte, high digit first: "1F2A" gives {0x1F, 0x2A}. An
    // odd-length string makes the last charAt(i + 1) throw StringIndexOutOfBoundsException. A
    // non-hex character gives digit -1 and no exception.
    int tLength = pString.length();
    byte[] tData = new byte[tLength / 2];
    for (int i = 0; i < tLength; i += 2) {
      //@formatter:off
      tData[i / 2] = (byte) ((Character.digit(pString.charAt(i), 16) << 4) +
                              Character.digit(pString.charAt(i + 1), 16));
      //@formatter:on
    }
    return tData;
  }
}
