/*
 * Declares an empty marker interface for decoders, with no methods.
 */
package de.jallefen.net.mina.codec.decoder;

public interface IDecoder {
  
}
