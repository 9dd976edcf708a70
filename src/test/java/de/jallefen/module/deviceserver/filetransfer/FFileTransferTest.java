package de.jallefen.module.deviceserver.filetransfer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jallefen.module.deviceserver.FDeviceServerInJvm;
import de.jallefen.util.FCRC16;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * File transfer with the device server started as main starts it ({@link FDeviceServerInJvm}); a tracker on loopback
 * plays the device as the decoders read it:
 * <ul>
 * <li>upload from the device: it offers a file (<code>&lt;File.Upload files='2'&gt;</code>), the server asks its size
 * (<code>File.GetSize</code>, answer <code>$0x&lt;size&gt;</code>) and its packets (<code>File.GetPacket,slot,offset</code>,
 * answer <code>$CRC:0x&lt;crc16&gt;</code>, then 16 bit length + bytes), closes it (<code>File.StopUpload</code>) and writes it
 * to its store folder;</li>
 * <li>sample download to the device: it asks for the sample (<code>&lt;File.Download.Sample file='simple'&gt;</code>), the
 * server sends the sample file with <code>File.DownloadTiny,"&lt;hex&gt;"</code>.</li>
 * </ul>
 */
class FFileTransferTest {

	/**
	 * One tracker per test, so the tests' sessions and store folders never meet.
	 */
	private static final long UPLOAD_TRACKER = 357520072879808L;
	private static final long SAMPLE_TRACKER = 357520072879816L;
	private static final long CRC_TRACKER = 357520072879824L;

	/**
	 * Group 1 is the command id echoed in $<end:id>, group 2 the command with its arguments.
	 */
	private static final Pattern COMMAND = Pattern.compile("\\$PFAL:ID(\\d+),(.*)");

	@BeforeAll
	static void startServer() throws Exception {
		FDeviceServerInJvm.start();
		FDeviceServerInJvm.registerTrackers(UPLOAD_TRACKER, SAMPLE_TRACKER, CRC_TRACKER);
	}

	@Test
	void fileOfTheDeviceIsFetchedInPacketsAndStored() throws Exception {
		// Earlier runs' files are removed so that exactly one stored file can be asserted below.
		File tFolder = new File(System.getProperty("java.io.tmpdir"), "jallefen/filetransfer/" + UPLOAD_TRACKER);
		File[] tOld = tFolder.listFiles();
		if (tOld != null) {
			Arrays.stream(tOld).forEach(File::delete);
		}
		// 300 bytes come as packets of 128, 128 and 44 bytes at offsets 0, 128 and 256; the i*7
		// pattern makes a misplaced packet show.
		byte[] tFile = new byte[300];
		for (int i = 0; i < tFile.length; i++) {
			tFile[i] = (byte) (i * 7);
		}
		try (Tracker tTracker = new Tracker(UPLOAD_TRACKER)) {
			// With files='2' the server asks for slot 1 below; with files='1' in the CRC test it
			// asks for slot 0.
			tTracker.write("$<File.Upload files='2'>\r\n$<end>\r\n".getBytes(StandardCharsets.US_ASCII));
			Matcher tSize = tTracker.command("File.GetSize,");
			assertEquals("File.GetSize,1", tSize.group(2));
			// The size as eight hex digits: 300 gives $0x0000012C.
			tTracker.answer(tSize, String.format("$0x%08X\r\n", tFile.length).getBytes(StandardCharsets.US_ASCII));
			for (int tOffset = 0; tOffset < tFile.length;) {
				Matcher tPacket = tTracker.command("File.GetPacket,");
				assertEquals("File.GetPacket,1," + tOffset, tPacket.group(2));
				byte[] tData = Arrays.copyOfRange(tFile, tOffset, Math.min(tOffset + 128, tFile.length));
				ByteArrayOutputStream tAnswer = new ByteArrayOutputStream();
				// The CRC covers only this packet's bytes, starting from 0.
				tAnswer.write(String.format("$CRC:0x%04X\r\n", FCRC16.doCRC16Cumul(0, tData, 0, tData.length)).getBytes(StandardCharsets.US_ASCII));
				// Big-endian 16 bit length; write keeps the low 8 bits, so 44 gives 0x00 0x2C.
				tAnswer.write(tData.length >> 8);
				tAnswer.write(tData.length);
				tAnswer.write(tData);
				tTracker.answer(tPacket, tAnswer.toByteArray());
				// The next requested offset must follow the bytes sent so far.
				tOffset += tData.length;
			}
			Matcher tClose = tTracker.command("File.StopUpload,");
			assertEquals("File.StopUpload,1", tClose.group(2));
			tTracker.answer(tClose, new byte[0]);
			File[] tStored = null;
			// The file is written after the upload ends, so its folder is polled for up to 10 s.
			for (long tEnd = System.currentTimeMillis() + 10000; System.currentTimeMillis() < tEnd; Thread.sleep(100)) {
				tStored = tFolder.listFiles((pDir, pName) -> pName.startsWith(UPLOAD_TRACKER + "-") && pName.endsWith("-SLOT1"));
				if (tStored != null && tStored.length > 0) {
					break;
				}
			}
			assertTrue(tStored != null && tStored.length == 1, "no stored file in " + tFolder);
			assertArrayEquals(tFile, Files.readAllBytes(tStored[0].toPath()));
		}
	}

	@Test
	void packetWithAWrongCrcEndsTheUploadAndTheSession() throws Exception {
		File tFolder = new File(System.getProperty("java.io.tmpdir"), "jallefen/filetransfer/" + CRC_TRACKER);
		try (Tracker tTracker = new Tracker(CRC_TRACKER)) {
			tTracker.write("$<File.Upload files='1'>\r\n$<end>\r\n".getBytes(StandardCharsets.US_ASCII));
			tTracker.answer(tTracker.command("File.GetSize,0"), "$0x00000004\r\n".getBytes(StandardCharsets.US_ASCII));
			// The length bytes \0\4 announce the 4 declared bytes; only the CRC line is meant not
			// to match.
			tTracker.answer(tTracker.command("File.GetPacket,0,0"), "$CRC:0x0000\r\n\0\4ABCD".getBytes(StandardCharsets.US_ASCII));
			// the upload is not complete: the server closes the session (the device offers the file again on its next login)
			assertTrue(tTracker.closedByServer(), "session stays open after a packet with a wrong CRC");
		}
		// list() gives null when the folder was never made, which counts as nothing stored.
		String[] tStored = tFolder.list();
		assertTrue(tStored == null || tStored.length == 0, "stored: " + Arrays.toString(tStored));
	}

	@Test
	void sampleIsDownloadedToTheDevice() throws Exception {
		byte[] tSample;
		try (InputStream tIn = getClass().getClassLoader().getResourceAsStream("sampledata/simpledownload")) {
			tSample = tIn.readAllBytes();
		}
		try (Tracker tTracker = new Tracker(SAMPLE_TRACKER)) {
			tTracker.write("$<File.Download.Sample file='simple'>\r\n$<end>\r\n".getBytes(StandardCharsets.US_ASCII));
			Matcher tDownload = tTracker.command("File.DownloadTiny,");
			// Strips the command name and the quotes around the hex text before decoding it.
			String tHex = tDownload.group(2).substring("File.DownloadTiny,".length());
			assertArrayEquals(tSample, HexFormat.of().parseHex(tHex.substring(1, tHex.length() - 1)));
			tTracker.answer(tDownload, new byte[0]);
		}
	}

	/** A tracker on loopback: logs in (agreeing to the change-IP job of the fixture, leaving its disconnect unanswered). */
	private static final class Tracker implements AutoCloseable {

		private final Socket mSocket;
		private final BufferedReader mIn;

		Tracker(long pImei) throws Exception {
			mSocket = new Socket("127.0.0.1", FDeviceServerInJvm.port());
			// Reads time out after 15 s, so a missing command fails the test instead of hanging
			// it.
			mSocket.setSoTimeout(15000);
			mIn = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), StandardCharsets.US_ASCII));
			write(String.format(FDeviceServerInJvm.LOGIN, pImei).getBytes(StandardCharsets.US_ASCII));
			// cnf.set is answered; the disconnect request is read but left unanswered, so the
			// session stays open.
			answer(command("cnf.set"), new byte[0]);
			command("TCP.Client.Disconnect");
		}

		/** The next command starting with the text (other commands are left unanswered) */
		Matcher command(String pText) throws Exception {
			for (String tLine; (tLine = mIn.readLine()) != null;) {
				Matcher tMatcher = COMMAND.matcher(tLine);
				if (tMatcher.matches() && tMatcher.group(2).startsWith(pText)) {
					return tMatcher;
				}
			}
			throw new AssertionError("closed before command " + pText);
		}

		/** Answers a command: <code>$&lt;cmd&gt;</code>, the body, <code>$SUCCESS</code>, <code>$&lt;end:id&gt;</code> */
		void answer(Matcher pCommand, byte[] pBody) throws Exception {
			ByteArrayOutputStream tAnswer = new ByteArrayOutputStream();
			// Only the name before the first comma is echoed: File.GetPacket,1,0 gives
			// $<File.GetPacket>.
			tAnswer.write(("$<" + pCommand.group(2).split(",")[0] + ">\r\n").getBytes(StandardCharsets.US_ASCII));
			tAnswer.write(pBody);
			tAnswer.write(("$SUCCESS\r\n$<end:" + pCommand.group(1) + ">\r\n").getBytes(StandardCharsets.US_ASCII));
			write(tAnswer.toByteArray());
		}

		/** Reads until the server closes the connection; false if it stays open 15 s. */
		boolean closedByServer() throws Exception {
			// End of stream or a reset both mean the server closed; only a read timeout means the
			// session stayed open.
			try {
				for (String tLine; (tLine = mIn.readLine()) != null;) {
					assertTrue(!tLine.contains("File.StopUpload"), "incomplete file closed as complete: " + tLine);
				}
				return true;
			} catch (java.net.SocketException tException) {
				return true;
			} catch (java.net.SocketTimeoutException tException) {
				return false;
			}
		}

		void write(byte[] pBytes) throws Exception {
			mSocket.getOutputStream().write(pBytes);
			mSocket.getOutputStream().flush();
		}

		@Override
		public void close() throws Exception {
			mSocket.close();
		}
	}
}
