package de.jallefen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The checksums the trackers check: NMEA XOR of the bytes, CRC-16 of an upload sector, MD5 of a resource (the upload
 * and file-transfer tests' devices compute them with the same code, so only a known value catches a wrong one).
 */
class FChecksumTest
{
  private static final String RMC = "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A";

  @Test
  void nmeaChecksumOfKnownSentence()
  {
    // as the server's NMEA decoder and the command handler's *hh compute it (the console's text form: FConsoleTest)
    final byte[] tBytes = FBytes.stringToBytes(RMC);
    // The bounds leave out the leading $ and the trailing *6A, so only the bytes between them are
    // XORed.
    assertEquals("6A", FStringUtils.xorChars(tBytes, 1, tBytes.length - 3));
  }

  @Test
  void crc16OfSectorIsXmodemAndCumulative()
  {
    final byte[] tData = "123456789".getBytes(StandardCharsets.US_ASCII);
    // 0x31C3 is the well-known CRC-16/XMODEM check value of "123456789".
    assertEquals(0x31C3, FCRC16.doCRC16Cumul(0, tData, 0, tData.length));
    // a sector is summed packet by packet, starting with 0
    final int tFirst = FCRC16.doCRC16Cumul(0, tData, 0, 4);
    // Seeding the last 5 bytes with the CRC of the first 4 must give the same result as one pass
    // over all 9.
    assertEquals(0x31C3, FCRC16.doCRC16Cumul(tFirst, tData, 4, 5));
    // the device's answer is searched for four upper case hex digits
    assertEquals("31C3", FBytes.numToHex(0x31C3, 16));
    assertEquals("00AB", FBytes.numToHex(0xAB, 16));
  }

  @Test
  void md5OfResourceIsLowerCaseHex() throws Exception
  {
    final byte[] tData = "The quick brown fox jumps over the lazy dog".getBytes(StandardCharsets.US_ASCII);
    assertEquals("9e107d9d372bb6826bd81d3542a419d6", FMD5Checksum.getBufferMD5Checksum(new ByteArrayInputStream(tData)));
  }
}
