/*
 * Holds the byte values of NMEA sentence punctuation and of the upper-case letters. For each
 * sentence type it also gives the position of every field once a sentence is split at its ','
 * separators, with the sentence name as field 0. The *_SIZE values give the full field count and
 * the *_MIN_SIZE values the smallest count, against which a split sentence can be checked before
 * it is indexed. Repeated groups, the GPGSA satellite slots and the GPGSV satellite blocks, begin
 * at a *_SATOFFSET position. Every member is static, and the private constructor blocks instances.
 */
package de.jallefen.net.mina.util;

/**
 * Constants for NMEA parsing.
 */
public final class CNmeaConstants {


	// constants: characters
	public static final byte CHAR_HEADER       = (byte) '$';
	/**
	 * In NMEA 0183 the '*' ends the data part of a sentence and is followed by two hex digits of
	 * the checksum, the XOR of the bytes between '$' and '*'.
	 */
	public static final byte CHAR_CHECKSUM     = (byte) '*';
	/**
	 * In NMEA an empty field still sits between two separators, as in ",,", so later fields keep
	 * their fixed positions when a value is missing.
	 */
	public static final byte CHAR_SEPARATOR    = (byte) ',';

	public static final byte CHAR_A            = (byte) 'A';
	public static final byte CHAR_B            = (byte) 'B';
	public static final byte CHAR_C            = (byte) 'C';
	public static final byte CHAR_D            = (byte) 'D';
	public static final byte CHAR_E            = (byte) 'E';
	public static final byte CHAR_F            = (byte) 'F';
	public static final byte CHAR_G            = (byte) 'G';
	public static final byte CHAR_H            = (byte) 'H';
	public static final byte CHAR_I            = (byte) 'I';
	public static final byte CHAR_J            = (byte) 'J';
	public static final byte CHAR_K            = (byte) 'K';
	public static final byte CHAR_L            = (byte) 'L';
	public static final byte CHAR_M            = (byte) 'M';
	public static final byte CHAR_N            = (byte) 'N';
	public static final byte CHAR_O            = (byte) 'O';
	public static final byte CHAR_P            = (byte) 'P';
	public static final byte CHAR_Q            = (byte) 'Q';
	public static final byte CHAR_R            = (byte) 'R';
	public static final byte CHAR_S            = (byte) 'S';
	public static final byte CHAR_T            = (byte) 'T';
	public static final byte CHAR_U            = (byte) 'U';
	public static final byte CHAR_V            = (byte) 'V';
	public static final byte CHAR_W            = (byte) 'W';
	public static final byte CHAR_X            = (byte) 'X';
	public static final byte CHAR_Y            = (byte) 'Y';
	public static final byte CHAR_Z            = (byte) 'Z';
	public static final byte CHAR_LT           = (byte) '<';
	public static final byte CHAR_GT           = (byte) '>';


	// constants: GPRMC
	public static final int GPRMC_SIZE                       = 12;
	/**
	 * GPRMC_SIZE 12 counts positions 0 through 11; in "$GPRMC,hhmmss.ss,A,..." the time is at 1
	 * and the fix field at 2.
	 */
	public static final int GPRMC_HEADER                     =  0;
	public static final int GPRMC_TIME                       =  1;
	public static final int GPRMC_FIX                        =  2;
	public static final int GPRMC_LATITUDE                   =  3;
	public static final int GPRMC_LATITUDE_DIRECTION         =  4;
	public static final int GPRMC_LONGITUDE                  =  5;
	public static final int GPRMC_LONGITUDE_DIRECTION        =  6;
	public static final int GPRMC_SPEED                      =  7;
	public static final int GPRMC_HEADING                    =  8;
	public static final int GPRMC_DATE                       =  9;
	public static final int GPRMC_VARIATION                  = 10;
	public static final int GPRMC_VARIATION_DIRECTION        = 11;


	// constants: GPGGA
	public static final int GPGGA_SIZE                       = 15;
	/**
	 * GPGGA_SIZE 15 counts positions 0 through 14; each measured value is followed by its unit, as
	 * with altitude at 9 and 10 and separation at 11 and 12.
	 */
	public static final int GPGGA_HEADER                     =  0;
	public static final int GPGGA_TIME                       =  1;
	public static final int GPGGA_LATITUDE                   =  2;
	public static final int GPGGA_LATITUDE_DIRECTION         =  3;
	public static final int GPGGA_LONGITUDE                  =  4;
	public static final int GPGGA_LONGITUDE_DIRECTION        =  5;
	public static final int GPGGA_FIX                        =  6;
	public static final int GPGGA_SATSINUSE                  =  7;
	public static final int GPGGA_HDOP                       =  8;
	public static final int GPGGA_ALTITUDE                   =  9;
	public static final int GPGGA_ALTITUDE_UNIT              = 10;
	public static final int GPGGA_SEPARATION                 = 11;
	public static final int GPGGA_SEPARATION_UNIT            = 12;
	public static final int GPGGA_AGE                        = 13;
	public static final int GPGGA_REFERENCE_STATION          = 14;


	// constants: GPGSA
	public static final int GPGSA_SIZE                       = 18;
	public static final int GPGSA_HEADER                     =  0;
	public static final int GPGSA_FIXMODE                    =  1;
	public static final int GPGSA_FIXTYPE                    =  2;
	/**
	 * The satellite slots run from 3 up to 14, just before GPGSA_PDOP at 15, which gives twelve
	 * slots; the three DOP fields bring the total to GPGSA_SIZE 18.
	 */
	public static final int GPGSA_SATOFFSET                  =  3;
	public static final int GPGSA_PDOP                       = 15;
	public static final int GPGSA_HDOP                       = 16;
	public static final int GPGSA_VDOP                       = 17;


	// constants: GPGSV
	public static final int GPGSV_MIN_SIZE                   =  4;
	/**
	 * GPGSV_SIZE 20 is the four leading fields plus GPGSV_MAXSATS blocks of four fields each: 4 +
	 * 4 × 4 = 20.
	 */
	public static final int GPGSV_SIZE                       = 20;
	public static final int GPGSV_MAXSATS                    =  4;
	/**
	 * GPGSV_SATOFFSET equals GPGSV_MIN_SIZE, so a sentence of exactly four fields carries no
	 * satellite block.
	 */
	public static final int GPGSV_SATOFFSET                  =  4;
	public static final int GPGSV_HEADER                     =  0;
	public static final int GPGSV_MSG_COUNT                  =  1;
	public static final int GPGSV_MSG_NUMBER                 =  2;
	public static final int GPGSV_SATSINVIEW                 =  3;
	/**
	 * These four positions are the first satellite block; with NMEA's fixed block of four,
	 * satellite k (counting from 0) has its PRN at 4 + 4k, so the fourth one's PRN is at 16 and
	 * its SNR at 19.
	 */
	public static final int GPGSV_SAT_PRN                    =  4;
	public static final int GPGSV_SAT_ELEVATION              =  5;
	public static final int GPGSV_SAT_AZIMUTH                =  6;
	public static final int GPGSV_SAT_SNR                    =  7;

	
	public static final int GPIOP_MIN_SIZE                   =  4;
	public static final int GPIOP_HEADER                     =  0;
	public static final int GPIOP_DIGITAL_IN                 =  1;
	public static final int GPIOP_DIGITAL_OUT                =  2;
	/**
	 * GPIOP_MIN_SIZE 4 is one more than this offset, so a sentence of minimum size has exactly one
	 * field at position 3.
	 */
	public static final int GPIOP_ANALOG_OFFSET              =  3;
	
	/**
	 * Thirteen entries totalling 160; their positions 0 to 12 are the ones the BIN4000_* constants
	 * below name, except position 4, which has no constant.
	 */
	public static final int[] BIN4000_FIELDS                 = { 5, 4, 7, 1, 4, 5, 6, 16, 32, 32, 16, 16, 16 };

	public static final int BIN4000_DAY                      =  0;
	public static final int BIN4000_MONTH                    =  1;
	public static final int BIN4000_YEAR                     =  2;
	public static final int BIN4000_FIX                      =  3;
	public static final int BIN4000_HOUR                     =  5;
	public static final int BIN4000_MINUTE                   =  6;
	public static final int BIN4000_MILLIS                   =  7;
	public static final int BIN4000_LATITUDE                 =  8;
	public static final int BIN4000_LONGITUDE                =  9;
	public static final int BIN4000_SPEED                    = 10;
	public static final int BIN4000_HEADING                  = 11;
	public static final int BIN4000_ALTITUDE                 = 12;


	// - Construction --------------------------
	private CNmeaConstants() {
		// nothing to do
	}
	
}
