package de.jallefen.module.deviceserver.utils;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.math.BigInteger;

/**
 * Mutable bit set backed by BigInteger. setBit, testBit, testAndClearBit and fromIntArray count
 * bits from 1. clearBit, getLowestBit, getHighestBit, getAndClearLowestBit and toBitList use
 * 0-based positions. Example: setBit(1) then toBitList() gives [0].
 */
public class BitMask {

    private BigInteger mask = BigInteger.ZERO;

    /**
     * Creates an empty BitMask.
     * 
     * @return new BitMask
     */
    public static BitMask emptyBitMask() {
	return new BitMask();
    }

    /**
     * Creates a BitMask from a given binary String.
     * 
     * @param pBinary
     *            the bit-binary String
     * @return new BitMask
     */
    public static BitMask fromBinaryString(String pBinary) {
	// Null or empty input throws IllegalArgumentException. Non-binary digits return null instead.
	Preconditions.checkArgument(!Strings.isNullOrEmpty(pBinary),
		"Binary value must be not null or empty!");
	BitMask tBitMask = new BitMask();
	try {
	    tBitMask.mask = new BigInteger(pBinary.trim(), 2);
	    return tBitMask;
	} catch (NumberFormatException tException) {
	    return null;
	}
    }

    /**
     * Creates a BitMask from a given hex String. The 0x prefix is removed by
     * default.
     * 
     * @param pHex
     *            the hex String
     * @return new BitMask
     */
    public static BitMask fromHexString(String pHex) {
	Preconditions.checkArgument(!Strings.isNullOrEmpty(pHex), "Hex value must be not null or empty!");
	BitMask tBitMask = new BitMask();
	try {
	    // Only the first "0x" is removed. Input that is not hex returns null.
	    tBitMask.mask = new BigInteger(pHex.trim().replaceFirst("0x", ""),
		    16);
	    return tBitMask;
	} catch (NumberFormatException tException) {
	    return null;
	}
    }

    /**
     * Entries are 1-based like setBit, e.g. {1, 3} gives binary "101".
     */
    public static BitMask fromIntArray(int[] array) {
	BitMask bitMask;
	Preconditions.checkArgument(array != null, "Int array must be not null!");
	bitMask = new BitMask();
	for (int bit : array) {
	    bitMask.setBit(bit);
	}
	return bitMask;
    }

    public BitMask clear() {
	mask = BigInteger.ZERO;
	return this;
    }

    public BitMask clearBit(int bit) {
	checkBit(bit);
	this.mask = this.mask.clearBit(bit);
	return this;
    }

    public int getLowestBit() {
	return mask.getLowestSetBit();
    }

    public int getHighestBit() {
	// -1 when no bit is set.
	return mask.bitLength() - 1;
    }

    /**
     * Returns the 0-based position it cleared, or -1 without change when empty.
     */
    public int getAndClearLowestBit() {
	int bit = getLowestBit();
	if (bit >= 0) {
	    clearBit(bit);
	}
	return bit;
    }

    /**
     * Sets a bit. Starts from 1.
     * 
     * @param pBit
     *            the bit to set
     * @return this BitMask
     */
    public BitMask setBit(int pBit) {
	checkBit(pBit);

	mask = mask.setBit(pBit - 1);

	return this;
    }

    /**
     * Checks if a bit is set. Starts from 1.
     * 
     * @param pBit
     *            the bit to test
     * @return true if the bit is set
     */
    public boolean testBit(int pBit) {
	checkBit(pBit);

	return mask.testBit(pBit - 1);
    }

    public boolean testAndClearBit(int pBit) {
	checkBit(pBit);
	boolean tState;

	tState = mask.testBit(pBit - 1);
	mask = mask.clearBit(pBit - 1);

	return tState;
    }

    /**
     * Logical AND of another BitMask.
     * 
     * @param pBitMask
     *            the other BitMask
     * @return this BitMask
     */
    public BitMask and(BitMask pBitMask) {
	// Changes this mask only. The argument stays as it was.
	mask = mask.and(pBitMask.mask);

	return this;
    }

    /**
     * Logical OR of another BitMask.
     * 
     * @param pBitMask
     *            the other BitMask
     * @return this BitMask
     */
    public BitMask or(BitMask pBitMask) {
	mask = mask.or(pBitMask.mask);

	return this;
    }

    /**
     * Returns true if empty. Checks the bit count.
     * 
     * @return true if no bit is set
     */
    public boolean isEmpty() {
	return mask.bitCount() == 0;
    }

    @Override
    public int hashCode() {
	return mask.hashCode();
    }

    @Override
    public boolean equals(Object that) {
	if (this == that) {
	    return true;
	}
	if (that == null) {
	    return false;
	}
	if (!(that instanceof BitMask)) {
	    return false;
	}
	BitMask thatBitMask = (BitMask) that;
	return this.mask.equals(thatBitMask.mask);
    }

    @Override
    public String toString() {
	// Binary without leading zeros, "0" when empty.
	return mask.toString(2);
    }

    /**
     * Returns a list of all set bits.
     * 
     * @return the set bits, highest first
     */
    public int[] toBitList() {
	// 0-based positions, highest first, e.g. binary "1010" gives [3, 1].
	int currentBit = 0;
	int[] bitList = new int[mask.bitCount()];
	for (int i = getHighestBit(); i >= 0; i--) {
	    if (mask.testBit(i)) {
		bitList[currentBit] = i;
		currentBit++;
	    }
	}
	return bitList;
    }

    /**
     * Checks that the bit is not negative.
     * 
     * @param pBit
     *            the bit to check
     */
    private void checkBit(int pBit) {
	if (pBit < 0) {
	    throw new IllegalArgumentException("Bit must be 1 or greater!");
	}
    }

    public static void main(String[] args) {
	BitMask bm = fromBinaryString("1");
	for (int i : bm.toBitList()) {
	    System.out.println(i);
	}

	bm.clearBit(0);
	System.out.println(bm.getHighestBit());
    }
}
