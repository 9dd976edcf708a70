package de.jallefen.net.mina.codec.decoder.util;

import de.jallefen.net.mina.codec.decoder.IDecoder;
import de.jallefen.net.mina.util.CharUtil;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * Node of a tree that maps byte patterns to decoders.
 */
public class CodecEntry {

	/**
	 * mKeyCodes and mEntries are parallel arrays: mEntries[i] is the child reached by byte
	 * mKeyCodes[i].
	 */
	byte[] mKeyCodes;
	/**
	 * Every node refers to the root of its tree; the root refers to itself.
	 */
	CodecEntry mRoot; // root does not have data
	CodecEntry mLastMatch; // buffers the last found match
	int mLastPos; // buffers the last know position
	CodecEntry[] mEntries;
	IDecoder mData;

	CodecEntry() {
		mRoot = this;
	}

	CodecEntry(CodecEntry pRoot) {
		mRoot = pRoot;
	}

	/**
	 * Method returns the sub entry for the given byte, compared in lower case, or
	 * null, if no suitable sub entry has been found.
	 * 
	 * @param pKeyCode
	 *            character to get the suitable sub entry for.
	 * @return pointer to sub-entry or null.
	 */
	CodecEntry get(byte pKeyCode) {

		if (mKeyCodes == null) {
			return null;
		}

		// Only the incoming byte is lowered. Stored key bytes are compared as they are, so
		// patterns have to be added in lower case.
		byte tByte = CharUtil.getLowerByte(pKeyCode);

		int i = mKeyCodes.length;
		while (i-- > 0) {
			if (mKeyCodes[i] == tByte) {

				return mEntries[i];
			}
		}
		return null;
	}

	/**
	 * Returns the entry of the longest pattern matching the buffer from its current
	 * position and moves the buffer position behind that match.
	 */
	CodecEntry get(IoBuffer pBuffer) {

		if (pBuffer == null) {
			return null;
		}

		// read an character from the buffer at the current position
		// check if it matches to a sub entry of the current node
		// and store the resulting pointer
		CodecEntry tEntry = mRoot;
		// Scratch node that only holds the best match and its buffer position; it is never linked
		// into the tree.
		CodecEntry tMatch = new CodecEntry(mRoot);

		tMatch.mLastMatch = null; // nothing found yet
		tMatch.mLastPos = pBuffer.position();

		CodecEntry tNewEntry;
		// The walk stops when the buffer ends or no child matches, and keeps the deepest node that
		// has a decoder. With patterns "ab" and "abcd", input "abcx" matches "ab".
		while (pBuffer.hasRemaining() && tEntry != null) {

			tNewEntry = tEntry.get(pBuffer.get());
			if (tNewEntry != null && tNewEntry.mData != null) {

				tMatch.mLastPos = pBuffer.position();
				tMatch.mLastMatch = tNewEntry;
			}

			tEntry = tNewEntry;
		}

		// Bytes read beyond the longest match are given back. Without a match the buffer returns
		// to its start position.
		pBuffer.position(tMatch.mLastPos);

		return tMatch.mLastMatch;
	}

	/**
	 * @return a reference to the decoder of this entry.
	 */
	IDecoder getDecoder() {
		return mData;
	}

	/**
	 * Add a new entry into this tree. Lookups compare lower case bytes, so the
	 * pattern is expected in lower case.
	 * 
	 * The pattern is cut into single keys, that are arranged into the tree. In the end
	 * the arranged pattern will have one end node with a reference to the given data.
	 * 
	 * @param pKey
	 *            search pattern for the given decoder.
	 * @param pData
	 *            decoder reference to if the pattern was matching.
	 */
	void add(String pKey, IDecoder pData) {

		// An empty or null key adds nothing, and the recursion ends after the last byte.
		if (pKey == null || pKey.length() == 0) {
			return;
		}

		// Each tree level takes only the first byte of the default-charset encoding of the
		// remaining key.
		byte tByte = pKey.getBytes()[0];

		CodecEntry tEntry = get(tByte);

		if (tEntry == null) {

			tEntry = new CodecEntry(mRoot);

			if (mKeyCodes != null) {

				int tLen = mKeyCodes.length;

				// Both arrays grow by one together so their indices stay aligned.
				byte[] tKeyCodes = new byte[tLen + 1];
				System.arraycopy(mKeyCodes, 0, tKeyCodes, 0, tLen);
				tKeyCodes[tLen] = tByte;
				mKeyCodes = tKeyCodes;

				CodecEntry[] tEntries = new CodecEntry[tLen + 1];
				System.arraycopy(mEntries, 0, tEntries, 0, tLen);
				tEntries[tLen] = tEntry;
				mEntries = tEntries;

			} else {
				mKeyCodes = new byte[1];
				mKeyCodes[0] = tByte;

				mEntries = new CodecEntry[1];
				mEntries[0] = tEntry;
			}
		}

		String tRest = pKey.substring(1);
		if (tRest.length() > 0) {
			tEntry.add(tRest, pData);
		} else {
			// Adding the same pattern again overwrites the decoder of its end node.
			tEntry.mData = pData;
		}
	}
}
