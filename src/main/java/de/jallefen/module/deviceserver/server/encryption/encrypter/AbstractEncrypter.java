/*
 * Holds the shared block-cipher logic for the AES encrypters. A subclass supplies one cipher set
 * up for encryption and one for decryption. Only Cipher.update is called, never doFinal, so each
 * cipher keeps its state from one call to the next. The IoBuffer methods copy the readable bytes
 * out, call the byte-array methods and wrap the result in a new buffer.
 */
package de.jallefen.module.deviceserver.server.encryption.encrypter;

import javax.crypto.Cipher;

import org.apache.mina.core.buffer.IoBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractEncrypter implements Encrypter {

    private final static Logger LOGGER = LoggerFactory.getLogger(AbstractEncrypter.class);

    private final Cipher encryptionCipher;
    private final Cipher decryptionCipher;

    protected AbstractEncrypter(Cipher pEncryptionCipher, Cipher pDecryptionCipher) {
        encryptionCipher = pEncryptionCipher;
        decryptionCipher = pDecryptionCipher;
    }


    @Override
    public byte[] decrypt(byte[] pEncryptedData) {
        // With NoPadding the cipher returns output only for whole blocks; bytes short of a full
        // block stay in the cipher until later input completes that block.
        return decryptionCipher.update(pEncryptedData);
    }

    @Override
    public IoBuffer decrypt(IoBuffer pEncryptedData) {
        byte[] tEncrypted = new byte[pEncryptedData.remaining()];
        // get reads all remaining bytes, then flip sets the position back to zero with the limit
        // unchanged, so the caller's buffer can be read again from the start.
        pEncryptedData.get(tEncrypted).flip();
        byte[] tDecrypted = decrypt(tEncrypted);
        return IoBuffer.wrap(tDecrypted);
    }

    @Override
    public byte[] encrypt(byte[] pClearTextData) {
        int tBlockSize = encryptionCipher.getBlockSize();

        // The input length is rounded up to whole blocks: 20 bytes with a 16-byte block give 1 + 1
        // = 2 blocks, so 32 bytes of output.
        byte[] tFinalEncrypted = new byte[(pClearTextData.length / tBlockSize + (pClearTextData.length % tBlockSize == 0 ? 0 : 1)) * tBlockSize];
        for(int run = 0; pClearTextData.length > run * tBlockSize; run++) {
            byte[] tCurrentClearText = new byte[tBlockSize];
            byte[] tCurrentEncrypted = new byte[tBlockSize];

            int tRemaining = pClearTextData.length - run * tBlockSize;
            // The last block may be copied only in part; the rest of the new array stays zero,
            // which pads it to a full block.
            System.arraycopy(pClearTextData, run * tBlockSize, tCurrentClearText, 0, tRemaining > tBlockSize ? tBlockSize : tRemaining);
            tCurrentEncrypted = encryptionCipher.update(tCurrentClearText);
            System.arraycopy(tCurrentEncrypted, 0, tFinalEncrypted, run * tBlockSize, tBlockSize);
        }

        return tFinalEncrypted;
    }

    @Override
    public IoBuffer encrypt(IoBuffer pClearTextData) {
        byte[] tClearText = new byte[pClearTextData.remaining()];
        pClearTextData.get(tClearText).flip();
        byte[] tEncrypted = encrypt(tClearText);
        return IoBuffer.wrap(tEncrypted);
    }
}
