/*
 * Parses one GSV sentence (satellites in view) into the transmission's GPS quality object. Fields
 * arrive as a list of byte arrays, with the sentence name at index 0 only when the header is
 * parsed. The message count, message number and satellite total decide how many four-field
 * satellite blocks this sentence carries. Each block fills its slot in the shared satellite array,
 * so several sentences together build the full list.
 */
package de.jallefen.net.mina.codec.decoder.data;

import de.jallefen.module.deviceserver.transmission.FCommandTransmission;
import de.jallefen.module.deviceserver.transmission.data.gps.IGpsQuality;
import de.jallefen.module.deviceserver.transmission.data.gps.IGpsQualitySatInfo;
import de.jallefen.net.mina.util.FInvalidFormatException;
import de.jallefen.net.mina.util.FNumberConverter;

import java.util.List;

/**
 * Decodes data of all GPS Satelite in Views additional data messages.
 * 
 * 
 */
public class GpgsvMessageDecoder extends NmeaMessageDecoder {

	public GpgsvMessageDecoder(boolean pContainsHeader) {
		super(pContainsHeader);
	}

	@Override
	public final String getKey() {
		return "gpgsv";
	}

	@Override
	protected void doDecode(FCommandTransmission pTransmission,
			List<byte[]> pData) throws FInvalidFormatException {
		// Without the header, every field index below is one lower; for example, the message count
		// sits at 0 instead of 1.
		int tOffset = isParseHeader() ? 0 : 1;
		int tCount = pData.size();
		// tValid collects failures of single satellite fields. The check below demands at least 4
		// fields with the header and 3 without.
		boolean tValid = true;

		// Verify format and length.
		if ((isParseHeader() && tCount >= 4) || (tCount >= 4 - tOffset)) {

			// Check header.
			if (isParseHeader()) {
				byte[] tHeader = pData.get(0);
				if (tHeader.length != 5 || tHeader[0] != 'G' || tHeader[1] != 'P'
						|| tHeader[2] != 'G' || tHeader[3] != 'S'
						|| tHeader[4] != 'V')
					throw new FInvalidFormatException(
							"The incoming data seems to contain wrong header! [header="
									+ new String(pData.get(0)) + "]");
			}

			// Create GPS quality object.
			IGpsQuality tGpsQuality = pTransmission.getGpsQuality();
			// An existing quality object is reused, so successive GSV sentences fill the same
			// satellite array.
			if (tGpsQuality == null)
				tGpsQuality = pTransmission.createGpsQuality();

			// Get values.
			byte tMessageCount = 0;
			byte tMessageNumber = 0;
			byte tSatCount = 0;

			try {
				tMessageCount = FNumberConverter.getByte(pData
						.get(1 - tOffset));
				tMessageNumber = FNumberConverter.getByte(pData
						.get(2 - tOffset));
				tSatCount = FNumberConverter
						.getByte(pData.get(3 - tOffset));
			} catch (Exception tException) {
				// An unreadable count or number marks the transmission invalid and stops without
				// throwing.
				pTransmission.setValid(false);
				return;
			}

			// Set values.
			tGpsQuality.setSatsInView(tSatCount);

			// Determine current message SVs count and expected total count.
			int tCurrentSats = (tMessageNumber == tMessageCount) ? ((tSatCount > 0 && tSatCount % 4 == 0) ? 4
					: tSatCount % 4)
					: 4;
			// Every sentence except the last carries 4 satellites; the last carries the remainder
			// of the total divided by 4, or 4 when it divides evenly. With 10 satellites in 3
			// messages, message 3 carries 2, so 4 + 2*4 = 12 fields are expected with the header
			// and 11 without. A total of 0 gives 0 satellites.
			if (tCount != 4 - tOffset + tCurrentSats * 4)
				throw new FInvalidFormatException(
						"The incoming data seems to has a wrong element count: ["
								+ tCount + "]");

			// Satellite info.
			IGpsQualitySatInfo[] tSatInfos = tGpsQuality.getSatInfos();
			// Message numbers start at 1, and this sentence's block must fit the satellite array;
			// for example, message 3 with 2 satellites writes slots 8 and 9.
			if (tMessageNumber < 1
					|| (tMessageNumber - 1) * 4 + tCurrentSats > tSatInfos.length)
				throw new FInvalidFormatException(
						"The incoming data seems to has a wrong message number: ["
								+ tMessageNumber + "]");
			for (byte i = 0; i < tCurrentSats; i++) {
				IGpsQualitySatInfo tSatInfo = tGpsQuality
						.createGpsQualitySatInfo();
				tSatInfos[(tMessageNumber - 1) * 4 + i] = tSatInfo;

				// SV PRN number
				try {
					// Block i starts at field 4 + 4*i with the header and one earlier without, so
					// the second satellite's id is field 8, or 7 without the header. Each field
					// fails on its own, clearing tValid but keeping the other values.
					int tCurrentOffset = 4 * i - tOffset;
					tSatInfo.setSatId(FNumberConverter
							.getShort(pData.get(4 + tCurrentOffset)));
				} catch (Exception tException) {
					tValid = false;
				}

				// Elevation
				try {
					int tCurrentOffset = 4 * i - tOffset;
					tSatInfo.setElevation(FNumberConverter
							.getByte(pData.get(5 + tCurrentOffset)));
				} catch (Exception tException) {
					tValid = false;
				}

				// Azimuth
				try {
					int tCurrentOffset = 4 * i - tOffset;
					tSatInfo.setAzimuth(FNumberConverter
							.getShort(pData.get(6 + tCurrentOffset)));
				} catch (Exception tException) {
					tValid = false;
				}

				// SNR
				try {
					int tCurrentOffset = 4 * i - tOffset;
					tSatInfo.setSnr(FNumberConverter
							.getByte(pData.get(7 + tCurrentOffset)));
				} catch (Exception tException) {
					tValid = false;
				}
			}

			// Content flag 32 is added only when every satellite field parsed. Either way, the
			// transmission's valid state is overwritten with this sentence's result.
			if (tValid)
				pTransmission.addContent((short) 32);
			pTransmission.setValid(tValid);
		} else {
			throw new FInvalidFormatException(
					"The incoming data seems to has a wrong element count: ["
							+ tCount + "]");
		}
	}
}
