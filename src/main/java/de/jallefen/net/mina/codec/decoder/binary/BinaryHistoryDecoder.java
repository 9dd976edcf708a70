package de.jallefen.net.mina.codec.decoder.binary;

import de.jallefen.module.deviceserver.transmission.data.gps.IGps;
import de.jallefen.module.deviceserver.transmission.data.io.FInOut;
import de.jallefen.module.deviceserver.transmission.extended.FHistoryTransmission;
import de.jallefen.module.deviceserver.transmission.extended.FHistoryTransmissionPart;
import de.jallefen.net.mina.codec.decoder.util.HistoryRecord;
import de.jallefen.net.mina.common.SessionConfig;
import de.jallefen.util.FGpsUtil;

import java.nio.charset.StandardCharsets;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * Decodes the device's binary history (answer of <code>$PFAL,GPS.History.Read,fmt=bin</code>).
 * <p>
 * On the wire the device sends a block as a 16 bit length (big endian) followed by that many bytes.
 * A block is a sequence of records, each led by a type byte (all numbers big endian):
 * <ul>
 * <li><code>0x01</code> absolute position, 19 bytes: u32 time (s since 1970-01-01 UTC), s32 latitude
 * and s32 longitude (1e-7 degree), s16 altitude (m), u16 speed (0.01 m/s), u16 heading (0.01 degree),
 * u8 satellites (bit 7 fix, bits 0-6 count);</li>
 * <li><code>0x02</code> differential position, 12 bytes: u8 seconds since the previous entry,
 * u8 signs (bit 0 latitude, bit 1 longitude, bit 2 altitude negative), u16 |latitude step| and
 * u16 |longitude step| (1e-7 degree), u8 |altitude step| (m), u16 speed, u16 heading, u8 satellites
 * as above;</li>
 * <li><code>0x10</code> IO extension of the previous position, 2 bytes: u8 digital inputs, u8 digital
 * outputs (bit 0 = first pin);</li>
 * <li><code>0x20</code> user text extension of the previous position: u8 length, then ASCII text.</li>
 * </ul>
 * Every position record becomes one {@link FHistoryTransmissionPart}; the running absolute values are
 * kept in a {@link HistoryRecord}, so differential records may follow in a later block.
 */
public class BinaryHistoryDecoder extends AbstractBinaryDecoder {

	/** Record type: absolute position. */
	public static final int TYPE_ABSOLUTE = 0x01;
	/** Record type: differential position. */
	public static final int TYPE_DIFFERENTIAL = 0x02;
	/** Record type: IO extension. */
	public static final int TYPE_INOUT = 0x10;
	/** Record type: user text extension. */
	public static final int TYPE_USER_TEXT = 0x20;

	private static final int IO_PINS = 8;

	/**
	 * Decodes the records of one block into transmission parts.
	 *
	 * @param pData the block content (without its length).
	 * @param pRecord the running values of the history (kept between blocks of one download).
	 * @param pTransmission receives one part per position record.
	 * @param pOffset where to start in <code>pData</code>.
	 * @return the offset after the last complete record.
	 */
	public int decode(byte[] pData, HistoryRecord pRecord, FHistoryTransmission pTransmission, int pOffset) {
		int tPos = pOffset;
		FHistoryTransmissionPart tPart = null;
		while (tPos < pData.length) {
			int tType = pData[tPos] & 0xFF;
			int tNeeded = tType == TYPE_ABSOLUTE ? 19 : tType == TYPE_DIFFERENTIAL ? 12 : tType == TYPE_INOUT ? 2
					: tType == TYPE_USER_TEXT && tPos + 1 < pData.length ? 1 + (pData[tPos + 1] & 0xFF) : -1;
			if (tNeeded < 0 || tPos + 1 + tNeeded > pData.length) {
				if (tNeeded < 0)
					mLogger.warn("Unknown history record type {} at offset {}", tType, tPos);
				break;
			}
			int tP = tPos + 1;
			switch (tType) {
			case TYPE_ABSOLUTE:
				pRecord.reset();
				pRecord.setTimeAbs(read(pData, tP, 4, false));
				pRecord.setPosAbsX(read(pData, tP + 4, 4, true));
				pRecord.setPosAbsY(read(pData, tP + 8, 4, true));
				pRecord.setPosAbsZ(read(pData, tP + 12, 2, true));
				readMotion(pData, tP + 14, pRecord);
				tPart = createPart(pRecord, pTransmission);
				break;
			case TYPE_DIFFERENTIAL:
				pRecord.setTimeDif(read(pData, tP, 1, false));
				long tSigns = read(pData, tP + 1, 1, false);
				pRecord.setSignX(tSigns & 1);
				pRecord.setSignY((tSigns >> 1) & 1);
				pRecord.setSignZ((tSigns >> 2) & 1);
				pRecord.setPosDifX(read(pData, tP + 2, 2, false));
				pRecord.setPosDifY(read(pData, tP + 4, 2, false));
				pRecord.setPosDifZ(read(pData, tP + 6, 1, false));
				pRecord.incTimeAbs(pRecord.getTimeDif());
				pRecord.incPosAbsX(pRecord.getSignX() == 1 ? -pRecord.getPosDifX() : pRecord.getPosDifX());
				pRecord.incPosAbsY(pRecord.getSignY() == 1 ? -pRecord.getPosDifY() : pRecord.getPosDifY());
				pRecord.incPosAbsZ(pRecord.getSignZ() == 1 ? -pRecord.getPosDifZ() : pRecord.getPosDifZ());
				readMotion(pData, tP + 7, pRecord);
				tPart = createPart(pRecord, pTransmission);
				break;
			case TYPE_INOUT:
				if (tPart != null) {
					FInOut tInOut = tPart.createInOut();
					tInOut.setDigitalIn(bits(pData[tP]));
					tInOut.setDigitalOut(bits(pData[tP + 1]));
				}
				break;
			default:
				String tText = new String(pData, tP + 1, tNeeded - 1, StandardCharsets.US_ASCII);
				pRecord.setUserMessage(tText);
				if (tPart != null)
					tPart.setUserMessage(tText);
				break;
			}
			tPos = tP + tNeeded;
		}
		return tPos;
	}

	/**
	 * Decodes one block of the device server's history stream: a 16 bit length and that many bytes.
	 * The parts go into the session's current {@link FHistoryTransmission}.
	 */
	@Override
	public boolean decode(IoSession pSession, IoBuffer pIn, ProtocolDecoderOutput pOut) throws Exception {
		byte[] tData = readBlock(pIn);
		if (tData == null)
			return false;
		SessionConfig tConfig = (SessionConfig) pSession.getAttribute("CONFIG");
		if (tConfig.getHistoryRecord() == null)
			tConfig.setHistoryRecord(new HistoryRecord());
		if (tConfig.getTransmission() instanceof FHistoryTransmission)
			decode(tData, tConfig.getHistoryRecord(), (FHistoryTransmission) tConfig.getTransmission(), 0);
		else
			mLogger.warn("[{}] Binary history without a history transmission: {} bytes dropped", tConfig.getSessionId(), tData.length);
		return true;
	}

	private static void readMotion(byte[] pData, int pPos, HistoryRecord pRecord) {
		pRecord.setSpeed(read(pData, pPos, 2, false) * 0.01);
		pRecord.setHeading(read(pData, pPos + 2, 2, false) * 0.01);
		long tSats = read(pData, pPos + 4, 1, false);
		pRecord.setSatFix((tSats & 0x80) != 0);
		pRecord.setSatCount(tSats & 0x7F);
	}

	private static FHistoryTransmissionPart createPart(HistoryRecord pRecord, FHistoryTransmission pTransmission) {
		FHistoryTransmissionPart tPart = pTransmission.createTransmissionPart();
		tPart.setImei(pTransmission.getImei());
		tPart.setTransmissionTimestamp(pTransmission.getTransmissionTimestamp());
		tPart.setHistory(true);
		IGps tGps = tPart.createGps();
		tGps.setGpsTimestamp(pRecord.getTimeAbs() * 1000);
		tGps.setFix(pRecord.getSatFix());
		tGps.setLatitude(Double.parseDouble(FGpsUtil.formatLatitude(pRecord.getPosAbsX() * 0.0000001)));
		tGps.setLongitude(Double.parseDouble(FGpsUtil.formatLongitude(pRecord.getPosAbsY() * 0.0000001)));
		tGps.setAltitude(pRecord.getPosAbsZ());
		tGps.setSpeed(pRecord.getSpeed());
		tGps.setHeading(pRecord.getHeading());
		return tPart;
	}

	private static String bits(byte pByte) {
		StringBuilder tBits = new StringBuilder(IO_PINS);
		for (int i = 0; i < IO_PINS; i++)
			tBits.append((pByte >> i) & 1);
		return tBits.toString();
	}

	private static long read(byte[] pData, int pPos, int pLength, boolean pSigned) {
		long tValue = pSigned ? pData[pPos] : pData[pPos] & 0xFF;
		for (int i = 1; i < pLength; i++)
			tValue = (tValue << 8) | (pData[pPos + i] & 0xFF);
		return tValue;
	}
}
