package de.jallefen.util;

/**
 * CRC-16 as the device computes it over a firmware/resource sector: CRC-16/CCITT polynomial 0x1021, bits taken
 * MSB first, no reflection, no final XOR. Started with 0 it is CRC-16/XMODEM (check value of "123456789": 0x31C3).
 */
public final class FCRC16
{
  /** CRC-16/CCITT generator polynomial x^16 + x^12 + x^5 + 1 */
  private static final int POLYNOMIAL = 0x1021;

  private FCRC16()
  {
  }

  /**
   * Continues a CRC over a further part of the data, so that a sector sent in several packets can be summed up
   * packet by packet. Start with 0.
   * @param pCrc the CRC of the data before this part (0 for the first part).
   * @param pData the data.
   * @param pOffset first byte of the part in pData.
   * @param pLength number of bytes of the part.
   * @return the CRC (16 bit, 0..0xFFFF) of all data so far.
   */
  public static int doCRC16Cumul(final int pCrc, final byte[] pData, final int pOffset, final int pLength)
  {
    int tCrc = pCrc & 0xFFFF;
    for (int i = pOffset; i < pOffset + pLength; i++) {
      tCrc ^= (pData[i] & 0xFF) << 8;
      for (int tBit = 0; tBit < 8; tBit++) {
        tCrc = (tCrc & 0x8000) != 0 ? (tCrc << 1) ^ POLYNOMIAL : tCrc << 1;
      }
      tCrc &= 0xFFFF;
    }
    return tCrc;
  }
}
