/*
 * Reads the file attribute of a File.Download.Sample command header and turns it into a sample
 * mode on the session's current transmission. The attribute is trimmed, upper-cased and looked up.
 * A missing or unknown value is logged, and the command is still accepted without changing the
 * mode.
 */
package de.jallefen.net.mina.codec.decoder.command.filetransfer.download;

import de.jallefen.FException;
import de.jallefen.module.deviceserver.transmission.filetransfer.download.FFileTransferSampleDownloadTransmission;
import de.jallefen.net.mina.codec.decoder.DecoderStateException;
import de.jallefen.net.mina.codec.decoder.command.FAbstractCommandDecoder;
import de.jallefen.net.mina.common.SessionConfig;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * Decodes <File.Download.Sample> data blocks.
 * 
 * CFF developer info:
 * <File.Download.Sample file="sample block mode" />
 * 
 * @see FFileTransferSampleDownloadTransmission
 * 
 */
public class FFileTransferSampleDownloadDecoder extends
		FAbstractCommandDecoder<FFileTransferSampleDownloadTransmission> {

	// Constants.
	private static final String FILE = "file";

	@Override
	protected boolean afterDecodeHeader(IoSession pSession, byte[] pIn,
			ProtocolDecoderOutput pOut) throws FException {
		SessionConfig tConfig = (SessionConfig) pSession.getAttribute("CONFIG");
		// A null transmission is thrown as a decoder state error, unlike the attribute problems
		// below, which are only logged.
		FFileTransferSampleDownloadTransmission tTransmission = getTransmission(tConfig);

		// Check if transmission is available.
		if (tTransmission == null)
			throw new DecoderStateException(
					"No transmission object available on current decoder.");

		if (!tTransmission.hasValue(FILE)) {
			mLogger.error("Missing file information in <File.Download.Sample>!");
			return true;
		}

		// Taking and removing the value leaves the transmission without the raw attribute; for
		// example, " block " becomes "BLOCK" before the lookup.
		String tMode = tTransmission.getAndRemoveValue(FILE).trim()
				.toUpperCase();

		FFileTransferSampleDownloadTransmission.ESampleMode tSampleMode = FFileTransferSampleDownloadTransmission.ESampleMode
				.getSampleMode(tMode);
		// An unrecognised mode returns true like a good one, so the rest of the data block is
		// still processed with the previous sample mode.
		if (tSampleMode == null) {
			// Unknown request.
			mLogger.error("Undefined downloader sample requested: {}", tMode);
			// Ignore submitted data block request.
			return true;
		}

		// Update config on transmission.
		tTransmission.setSampleMode(tSampleMode);

		return true;
	}

}
