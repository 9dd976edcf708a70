/*
 * Encrypts downstream and decrypts upstream byte streams with AES without padding, but only while
 * mAesEnabled is set, either directly or by filter() seeing a server login line. AES works on
 * 16-byte blocks, so consumeData joins each packet with the bytes left from the previous call in
 * the same direction. It passes on only whole blocks and keeps the rest for that direction.
 * adjustSync can insert filler bytes once to move the block boundary. Keys and the CBC/ECB choice
 * determine the two Cipher objects, which are rebuilt whenever either changes.
 */
package de.jallefen.plugins.aes;

import de.jallefen.com.FFilter;

import java.security.Key;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.mina.core.buffer.IoBuffer;

/**
 * Stream filter which decrypts upstream and encrypts downstream data with AES
 * when enabled.
 * 
 */
public class FAesFilter extends FFilter {
	/**
	 * consumeData only hands multiples of this length to the ciphers, as the NoPadding
	 * transformations require.
	 */
	private static final int BLOCK_SIZE = 16;
    /**
     * Number of zero filler bytes placed in front of the data on the next consumeData call. It is
     * used once and then reset, and both directions share it, so whichever direction runs first
     * consumes it.
     */
    private int mSyncShiftBytes;
    
	private boolean mAesEnabled;
	
    private byte[] mAesKeyEnc;
    private byte[] mAesKeyDec;

	private enum EStreamDirection {
		UP,
		DOWN,
	};
	
	/**
	 * IV passed to both CBC ciphers on every initialisation, so a rebuild restarts the chain from
	 * this same IV.
	 */
	private final static byte[] CBC_INITS = {
		0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00,
	};
	
	private Key mEncodedKey;
	private Key mDecodedKey;
	private Cipher mEncryptCipher;
	private Cipher mDecryptCipher;
	
	/**
	 * Bytes held back per direction from the previous call; always 0 to 15 long, and empty at
	 * start.
	 */
	private byte[] mUpStreamBuffer;
	private byte[] mDownStreamBuffer;
    private boolean mUseCBC = false;
    
	/**
	 * Standard constructor.
	 */
	public FAesFilter() {
		mAesEnabled = false;
        mSyncShiftBytes = 0;
		mUpStreamBuffer = new byte[0];
		mDownStreamBuffer = new byte[0];
		
		this.mAesKeyEnc = new byte[]{0x00, 0x00, 0x00, 0x00,
									 0x00, 0x00, 0x00, 0x00, 
									 0x00, 0x00, 0x00, 0x00,
									 0x00, 0x00, 0x00, 0x00
									};
		this.mAesKeyDec = new byte[]{0x00, 0x00, 0x00, 0x00,
				 					 0x00, 0x00, 0x00, 0x00, 
				 					 0x00, 0x00, 0x00, 0x00,
				 					 0x00, 0x00, 0x00, 0x00
				 					};
		// Builds ciphers at once so the filter can work before setAesKey is called.
		createEncodedKey();
		
	}

	/**
	 * Cipher.init binds a key, so new key specs always require initCiphers to run again.
	 */
	private void createEncodedKey() {
		mEncodedKey = new SecretKeySpec(mAesKeyEnc, "AES");
		mDecodedKey = new SecretKeySpec(mAesKeyDec, "AES");
          System.out.println("AES KEY: " + mEncodedKey.getEncoded().length + " : " + mDecodedKey.getEncoded().length);
		initCiphers();
	}
	
	private void initCiphers() {
		try {
            // CBC ciphers take the IV; ECB needs none.
            if(mUseCBC) {
                mEncryptCipher = Cipher.getInstance("AES/CBC/NoPadding", "SunJCE");
    			mEncryptCipher.init(Cipher.ENCRYPT_MODE, mEncodedKey, new IvParameterSpec(CBC_INITS));
                mDecryptCipher = Cipher.getInstance("AES/CBC/NoPadding", "SunJCE");
                mDecryptCipher.init(Cipher.DECRYPT_MODE, mDecodedKey, new IvParameterSpec(CBC_INITS));
            } else {
                mEncryptCipher = Cipher.getInstance("AES/ECB/NoPadding", "SunJCE");
    			mEncryptCipher.init(Cipher.ENCRYPT_MODE, mEncodedKey);
                mDecryptCipher = Cipher.getInstance("AES/ECB/NoPadding", "SunJCE");
                mDecryptCipher.init(Cipher.DECRYPT_MODE, mDecodedKey);
            }
			
		} catch (Exception e) {
			// Exceptions are printed and not rethrown, so construction and the setters do not fail
			// here.
			e.printStackTrace();
		}
	}

	/**
	 * Case-insensitive match: a login line first clears mAesEnabled, then sets it again only if
	 * the line contains "$Security=1". Any other line leaves the flag unchanged.
	 */
	public void filter(String pData) {
		if ( isLoginMatch(pData) ) { // server login line
			mAesEnabled = false;
			if ( isAesMatch(pData) ) { // login with security enabled
				mAesEnabled = true;
			}
		} else if ( isEndMatch(pData) ) { // end of data trace
		}
	}
	
	private boolean isLoginMatch(String pLine) {
		return pLine.toLowerCase().startsWith(
				"$<MSG.Info.ServerLogin>".toLowerCase());
	}

	private boolean isAesMatch(String pLine) {
		return pLine.toLowerCase().contains("$Security=1".toLowerCase());
	}
	
	private boolean isEndMatch(String pLine) {
		return pLine.toLowerCase().startsWith("$<end>".toLowerCase());
	}
	
	private byte[] encodeData(byte[] pData) {
		
		
		try {
			// In CBC mode update keeps the chaining state between packets, so consecutive packets
			// form one continuous stream. update returns null when it produces no output, and that
			// becomes an empty array.
			if (mUseCBC) {
				byte[] tOut = mEncryptCipher.update(pData);
				return tOut != null ? tOut : new byte[0];
			}
			// ECB blocks are independent, so each packet is finished on its own.
			return  mEncryptCipher.doFinal(pData);
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} return null; 
		
	}
	
	/**
	 * Mirrors encodeData, using the decrypt cipher and the decode key.
	 */
	private byte[] decodeData(byte[] pData) {
		try {
			if (mUseCBC) {
				byte[] tOut = mDecryptCipher.update(pData);
				return tOut != null ? tOut : new byte[0];
			}
			return mDecryptCipher.doFinal(pData);
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} return null;
	}
	
	private byte[] consumeData(IoBuffer pInput, EStreamDirection pDirection) {
		byte[] tRefBuffer = null;
		switch (pDirection) {
			case UP:
				tRefBuffer = mUpStreamBuffer;
				break;
			case DOWN:
				tRefBuffer = mDownStreamBuffer;
				break;
			default:
				return null;
		}
		
        int tShiftLen = mSyncShiftBytes;
		int tStreamLen = pInput.remaining();
		int tBufferLen = tRefBuffer.length;
		// Example: a 20-byte packet with 8 buffered bytes and a shift of 1 gives 29; 16 bytes are
		// transmitted and 13 are kept for the next call.
		int tSumLen = tStreamLen + tBufferLen + tShiftLen;
		// length of the whole blocks encoded / decoded now
		int tTransmissionLen = (tSumLen / BLOCK_SIZE) * BLOCK_SIZE;
		// the remainder is kept in the buffer for the next call
		int tNewBufferLen = tSumLen - tTransmissionLen;
        // Resetting here makes a shift apply to one call only.
        mSyncShiftBytes = 0;
		
		byte[] tSumBuffer = new byte[tSumLen];
		byte[] tStream = new byte[tTransmissionLen];
		byte[] tNewBuffer = new byte[tNewBufferLen];
		
		// Buffered bytes go after the shift gap and the new packet follows them. The gap stays
		// zero, as set when the array was created.
		System.arraycopy(tRefBuffer, 0, tSumBuffer, tShiftLen, tBufferLen);
		// Reads all remaining bytes of pInput, advancing its position.
		pInput.get(tSumBuffer, tBufferLen + tShiftLen, tStreamLen);

		System.arraycopy(tSumBuffer, 0, tStream, 0, tTransmissionLen);
		System.arraycopy(tSumBuffer, tTransmissionLen, tNewBuffer, 0, tNewBufferLen);
		
		switch (pDirection) {
			case UP:
				mUpStreamBuffer = tNewBuffer;
				break;
			case DOWN:
				mDownStreamBuffer = tNewBuffer;
				break;
			default:
		}
		
		return tStream;
	}

	/**
	 * Rebuilds the ciphers with the current keys, which also restarts a CBC chain; the held-back
	 * stream buffers are kept.
	 */
	public void setCBCEBC(boolean pUseCBC) {
	    this.mUseCBC = pUseCBC;
        initCiphers();
    }
    
    /**
     * The arrays are stored as given. Their lengths must suit AES (16, 24 or 32 bytes) for
     * initCiphers to succeed.
     */
    public void setAesKey(byte[] pKeyEnc, byte[] pKeyDec) {
		this.mAesKeyEnc = pKeyEnc;
		this.mAesKeyDec = pKeyDec;
		
		createEncodedKey();
	}
	
	public void setAesFilteringEnabled(boolean pEnabled) {
		this.mAesEnabled = pEnabled;
	}
	
	public boolean isAesFilteringEnabled() {
		return this.mAesEnabled;
	}
	
	/**
	 * Takes effect on the next consumeData call in either direction.
	 */
	public void adjustSync(int tShiftBytes) {
		this.mSyncShiftBytes = tShiftBytes;
	}
	
	/**
	 * When enabled, only whole blocks are decrypted, so the result can be shorter than the input
	 * or even empty. A first 20-byte packet yields 16 bytes.
	 */
	@Override
	public synchronized IoBuffer filterUpstream(IoBuffer pInput) {
		if (!mAesEnabled) {
			return pInput;
		} else {
			return IoBuffer.wrap(this.decodeData( this.consumeData(pInput, EStreamDirection.UP) ));
		}
	}
	
	/**
	 * Same scheme as filterUpstream, but with encryption and the downstream buffer.
	 */
	@Override
	public IoBuffer filterDownstream(IoBuffer pInput) {
		if (!mAesEnabled) {
			return pInput;
		} else {
			return IoBuffer.wrap(this.encodeData( this.consumeData(pInput, EStreamDirection.DOWN) ));
		}
	}
	
	/**
	 * Test driver: feeds the hex test data upstream in 40-character (20-byte) slices, with a
	 * one-byte shift before every third slice, and prints each output length and content. First
	 * slice: 1 + 20 = 21 bytes, so 16 are output and 5 kept.
	 */
	public static void main(String[] pArgs) {
		FAesFilter tFilter = new FAesFilter();
		tFilter.setAesKey(new byte[]{
				0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00,
			},
			new byte[]{
				0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00,
			});
		tFilter.setAesFilteringEnabled(true);
		char[] tEncryptedData = new char[] {
				'3','7','7','5', //  0
				'5','2','3','E', //  1
				'D','9','7','7', //  2
				'1','8','9','C', //  3
				'C','D','F','2', //  4
				'7','E','A','2', //  5
				'4','E','E','1', //  6
				'0','0','8','9', //  7
				'0','4','F','A', //  8
				'1','2','E','F', //  9
				'3','8','3','7', // 10
				'D','E','2','3', // 11
				'7','9','A','0', // 12
				'9','0','E','B', // 13
				'6','3','5','3', // 14
				'0','A','5','9', // 15
				'A','E','3','1', // 16
				'D','8','F','F', // 17
				'7','F','E','0', // 18
				'E','6','A','0', // 19
				'F','F','9','C', // 20
				'C','E','C','9', // 21
				'C','8','6','5', // 22
				'3','E','B','E'  // 23
		};
		try {
			int loops = 100;
			// 100 copies of the 96-character block give 9600 characters, enough for 60 slices of
			// 40 (2400).
			char[] tSumData = new char[loops * tEncryptedData.length];
			for (int i=0; i < loops; i++) {
				System.arraycopy(tEncryptedData, 0, tSumData, i * tEncryptedData.length, tEncryptedData.length);
			}
			for (int i=0; i < 60; i++) {
				if (i % 3 == 0) {
					tFilter.adjustSync(1);
				}
				int tSlice = 40;
				char[] tPartData = new char[tSlice];
				System.arraycopy(tSumData, i * tSlice, tPartData, 0, tSlice);
				byte[] tInDataPacket = Hex.decodeHex(tPartData);
				IoBuffer tBuffer = tFilter.filterUpstream(IoBuffer.wrap(tInDataPacket));
				byte[] tOutDataPacket = new byte[tBuffer.remaining()];
				tBuffer.get(tOutDataPacket, 0, tBuffer.remaining());
				System.out.println(tOutDataPacket.length + " bytes:" + new String(Hex.decodeHex(Hex.encodeHex(tOutDataPacket))));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
