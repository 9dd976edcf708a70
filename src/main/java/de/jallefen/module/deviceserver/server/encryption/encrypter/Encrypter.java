/*
 * Turns clear bytes into cipher bytes and back, either as plain arrays or as MINA IoBuffers.
 */
package de.jallefen.module.deviceserver.server.encryption.encrypter;

import org.apache.mina.core.buffer.IoBuffer;

public interface Encrypter {

    public byte[] decrypt(byte[] pEncryptedData);

    public IoBuffer decrypt(IoBuffer pEncryptedData);

    public byte[] encrypt(byte[] pClearTextData);

    public IoBuffer encrypt(IoBuffer pClearTextData);

}
