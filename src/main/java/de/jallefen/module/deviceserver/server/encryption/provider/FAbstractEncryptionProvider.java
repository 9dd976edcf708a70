/*
 * Gives concrete cipher providers shared buffer handling, block padding and error wrapping.
 * Subclasses supply the ciphers and the single-call doEncrypt and doDecrypt. The public encrypt
 * and decrypt methods convert IoBuffers to arrays, split plaintext into zero-padded blocks, log
 * traces and rethrow failures as FEncryptionException. Both session keys are held here and
 * returned by the getters.
 */
package de.jallefen.module.deviceserver.server.encryption.provider;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.server.encryption.FEncryptionException;
import de.jallefen.module.deviceserver.server.encryption.key.ISessionKey;
import de.jallefen.util.FBytes;

import javax.crypto.Cipher;

import org.apache.mina.core.buffer.IoBuffer;

public abstract class FAbstractEncryptionProvider implements IEncryptionProvider {
	protected FLogger mLogger = FLoggerFactory.getLogger(getClass());
	private final ISessionKey mDecryptionKey;
	private final ISessionKey mEncryptionKey;
	
	protected abstract Cipher getEncryptionCipher() throws FEncryptionException;
	protected abstract Cipher getDecryptionCipher() throws FEncryptionException;
	
	public FAbstractEncryptionProvider(ISessionKey pDecryptionKey, ISessionKey pEncryptionKey) {
		this.mEncryptionKey = pEncryptionKey;
		this.mDecryptionKey = pDecryptionKey;		
	}
	
	protected abstract byte[] doDecrypt(byte[] pEncryptedData) throws FEncryptionException;
	protected abstract byte[] doEncrypt(byte[] pClearTextData) throws FEncryptionException;
	
	@Override
	public final byte[] decrypt(byte[] pEncryptedData) throws FEncryptionException {
		try {
			// Ciphertext goes to doDecrypt in one piece; no block splitting or padding removal
			// happens in this method.
			byte[] tBytes = doDecrypt(pEncryptedData);
			
			if (mLogger.isTraceEnabled()) {
				mLogger.trace("Incoming:  {}", FBytes.bytesToHex(pEncryptedData, ", "));
				mLogger.trace("Decrypted: {}", FBytes.bytesToHex(tBytes, ", "));
				mLogger.trace("Readable:  {}", new String(tBytes));
			}
			return tBytes;
		} catch (Exception tException) {
			throw new FEncryptionException("Failed to decrypt data.", tException);
		} 
	}
	
	@Override
	public IoBuffer decrypt(IoBuffer pEncryptedData) throws FEncryptionException {	
		byte[] tInBytes = new byte[pEncryptedData.remaining()];
		// Calling flip() on the drained source resets its position to 0 and sets its limit where
		// reading stopped.
		pEncryptedData.get(tInBytes).flip();
		byte[] tDecrypted = decrypt(tInBytes);
		return IoBuffer.wrap(tDecrypted);
	}	

	@Override
	public final byte[] encrypt(byte[] pClearTextData) throws FEncryptionException {
		// This call sits outside the try block, so its FEncryptionException reaches the caller
		// unwrapped.
		final int BLOCK_SIZE = getEncryptionCipher().getBlockSize();
		int tRun = 0;
		// The length is rounded up to whole blocks. For example, 20 bytes with a 16-byte block
		// give 20/16 = 1, plus 1 for the remainder of 4, so 32 output bytes. Empty input gives an
		// empty array, and the loop never runs.
		byte[] tOut = new byte[
		              (pClearTextData.length / BLOCK_SIZE +
		              (pClearTextData.length % BLOCK_SIZE == 0 ? 0 : 1))     // padding
		              * BLOCK_SIZE];
		
		try {
			while (pClearTextData.length > (tRun) * BLOCK_SIZE) {
				final byte[] tIn = new byte[BLOCK_SIZE];
				byte[] tEnc = new byte[BLOCK_SIZE];

				int tRemaining = pClearTextData.length - tRun*BLOCK_SIZE;
				// A short last block copies only the remaining bytes and leaves the rest of tIn as
				// zeros; in the second run above, that is 4 data bytes followed by 12 zeros.
				System.arraycopy(pClearTextData, tRun*BLOCK_SIZE, tIn, 0, 
						tRemaining > BLOCK_SIZE ? BLOCK_SIZE : tRemaining);
				
				// Each block goes to doEncrypt on its own, and exactly BLOCK_SIZE bytes of the
				// result are copied out.
				tEnc = doEncrypt(tIn);
				System.arraycopy(tEnc, 0, tOut, tRun*BLOCK_SIZE, BLOCK_SIZE);
				tRun++;
			}
			if (mLogger.isTraceEnabled()) {
				mLogger.trace("Readable:  {}", new String(pClearTextData));
				mLogger.trace("Incoming:  {}", FBytes.bytesToHex(pClearTextData, ", "));
				mLogger.trace("Encrypted: {}", FBytes.bytesToHex(tOut, ", "));			
			}
			
			return tOut;
		} catch (Exception tException) {
			throw new FEncryptionException("Failed to encrypt data.", tException);
		}
	}		
	
	@Override
	public final IoBuffer encrypt(IoBuffer pClearTextData) throws FEncryptionException {
		byte[] tInBytes = new byte[pClearTextData.remaining()];
		pClearTextData.get(tInBytes).flip();
		byte[] tEncrypted = encrypt(tInBytes);
		return IoBuffer.wrap(tEncrypted);
	}

	@Override
	public ISessionKey getEncryptionKey() {
		return mEncryptionKey;
	}

	@Override
	public ISessionKey getDecryptionKey() {
		return mDecryptionKey;
	}
}
