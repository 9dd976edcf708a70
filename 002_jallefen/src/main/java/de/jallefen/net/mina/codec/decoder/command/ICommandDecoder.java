package de.jallefen.net.mina.codec.decoder.command;

import de.jallefen.FException;
import de.jallefen.net.mina.codec.decoder.IDecoder;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * Generic interface for command decoders
 */
public interface ICommandDecoder extends IDecoder {

    /**
     * Decode header process
     *
     * @param pSession Current session
     * @param pIn  Incoming message data
     * @param pOut Decoded message output
     *
     * @return {@code boolean} flag indicating a succesfully finished message decoding
     * @throws FException Thrown on all kind of internal operation problems
     */
    abstract boolean decodeHeader(IoSession pSession, IoBuffer pIn, ProtocolDecoderOutput pOut) throws FException;

    /**
     * Decode body process
     *
     * @param pSession Current session
     * @param pIn  Incoming message data
     * @param pOut Decoded message output
     *
     * @return {@code boolean} flag indicating a succesfully finished message decoding
     * @throws FException Thrown on all kind of internal operation problems
     */
    abstract boolean decodeBody(IoSession pSession, IoBuffer pIn, ProtocolDecoderOutput pOut) throws FException;

    /**
     * Decode footer process
     *
     * @param pSession Current session
     * @param pIn  Incoming message data
     * @param pOut Decoded message output
     *
     * @return {@code boolean} flag indicating a succesfully finished message decoding
     * @throws FException Thrown on all kind of internal operation problems
     *
     */
    abstract boolean decodeEnd(IoSession pSession, byte[] pIn, ProtocolDecoderOutput pOut) throws FException;

    /**
     * Flush message in decoder cache
     *
     * @param pSession Current session
     * @param pOut Decoded message output
     *
     * @return {@code boolean} flag indicating a succesfully finished message decoding
     * @throws FException Thrown on all kind of internal operation problems
     */
    abstract boolean flushMessage(IoSession pSession, ProtocolDecoderOutput pOut) throws FException;

    /**
     * Send message to next decoder
     *
     * @param pSession Current session
     * @param pOut Decoded message output
     *
     * @return {@code boolean} flag indicating a succesfully finished message decoding
     * @throws FException Thrown on all kind of internal operation problems
     */
    public abstract boolean sendMessage(IoSession pSession, ProtocolDecoderOutput pOut) throws FException;


}
