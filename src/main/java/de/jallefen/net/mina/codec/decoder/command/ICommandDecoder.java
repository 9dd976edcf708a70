package de.jallefen.net.mina.codec.decoder.command;

import de.jallefen.FException;
import de.jallefen.net.mina.codec.decoder.IDecoder;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * Decoder for string based commands, decoded in header, body and end parts.
 */
public interface ICommandDecoder extends IDecoder {

  /**
   * The header and body parts are read from the IoBuffer, while decodeEnd is handed the bytes as
   * an array.
   */
  public boolean decodeHeader(IoSession pSession, IoBuffer pIn, ProtocolDecoderOutput pOut) throws FException;

  public boolean decodeBody(IoSession pSession, IoBuffer pIn, ProtocolDecoderOutput pOut) throws FException;

  public boolean decodeEnd(IoSession pSession, byte[] pIn, ProtocolDecoderOutput pOut) throws FException;

  public boolean flushMessage(IoSession pSession, ProtocolDecoderOutput pOut) throws FException;

  public boolean sendMessage(IoSession pSession, ProtocolDecoderOutput pOut) throws FException;

  /**
   * Determines if the transmission needs to be handled by a device session.
   * 
   * @return True, if a transmission from this decoder needs to be processed by a device session.
   *         False otherwise.
   */
  public boolean requiresDeviceSession();

}
