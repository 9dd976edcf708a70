package de.jallefen.module.deviceserver.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jallefen.module.deviceserver.FDeviceServerInJvm;
import de.jallefen.module.deviceserver.history.config.FHistoryConfig;
import de.jallefen.persistence.FTestDatabase;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.mina.core.buffer.IoBuffer;
import org.junit.jupiter.api.Test;

/**
 * History download: the server (started as main starts it, history check every 500 ms with auto sync) sends the
 * history commands to a tracker on loopback that has never been synced; the tracker answers the first
 * <code>gps.history.read</code> with a binary history block (an absolute and a differential position), the second with a
 * text position and the next ones with "Readout completed". The positions are stored as history transmissions and the
 * device's last sync moves. With one job more allowed than are running (<code>max-jobs</code>), a second tracker is
 * synced after the first one's job has ended.
 */
class FHistoryJobTest {

	private static final long IMEI = 357520072879204L;
	private static final long SECOND_IMEI = 357520072879212L;
	/**
	 * Epoch seconds; the gps table holds gpstime in milliseconds, hence the * 1000 below.
	 */
	private static final long FIRST = Instant.parse("2025-01-01T10:00:00Z").getEpochSecond();

	private static final Pattern COMMAND = Pattern.compile("\\$PFAL:ID(\\d+),(.*)");

	@Test
	void historyIsReadAndStored() throws Exception {
		FHistoryConfig tConfig = FDeviceServerInJvm.start().getBean(FHistoryConfig.class);
		long tMaxJobs = tConfig.getMaxHistoryJobs();
		// The config bean belongs to the server shared by all tests, so the old limit is restored
		// in finally.
		tConfig.setMaxHistoryJobs(tConfig.getJobCount() + 1); // one more than the jobs of earlier tests' trackers still running
		try {
			for (long tImei : new long[] { IMEI, SECOND_IMEI }) {
				synced(tImei);
			}
		} finally {
			tConfig.setMaxHistoryJobs(tMaxJobs);
		}
	}

	private static void synced(long pImei) throws Exception {
		// Earlier rows of this IMEI are removed so the counts below start from zero.
		for (String tTable : new String[] { "transmissions", "gps" }) {
			FTestDatabase.sql("DELETE FROM " + tTable + " WHERE imei = " + pImei);
		}
		FDeviceServerInJvm.registerTrackers(pImei);

		// Filled by the tracker thread and read by the test thread.
		List<String> tCommands = new CopyOnWriteArrayList<>();
		try (Socket tSocket = new Socket("127.0.0.1", FDeviceServerInJvm.port())) {
			OutputStream tOut = tSocket.getOutputStream();
			tOut.write(String.format(FDeviceServerInJvm.LOGIN, pImei).getBytes(StandardCharsets.US_ASCII));
			// Daemon thread: it blocks in readLine and ends when the socket closes at the end of
			// the try block.
			Thread tDevice = new Thread(() -> answer(tSocket, tCommands), "tracker");
			tDevice.setDaemon(true);
			tDevice.start();

			// Three history rows: two from the binary block, one from the text position.
			await("history rows", "SELECT COUNT(*) FROM transmissions WHERE history AND imei = " + pImei, 3L);
			// FIRST and FIRST + 30 come from the binary block, FIRST + 60 from the GPRMC time
			// 10:01:00.
			await("positions", "SELECT COUNT(*) FROM gps WHERE imei = " + pImei + " AND gpstime IN (" + FIRST * 1000 + "," + (FIRST + 30) * 1000
					+ "," + (FIRST + 60) * 1000 + ")", 3L);
			await("last sync", "SELECT COUNT(*) FROM devices WHERE lastsync > 0 AND imei = " + pImei, 1L);
			// 515000000 in the block is 51.5 degrees, stored as degrees and minutes: 51 degrees
			// and 30 minutes give 5130.0.
			assertEquals(5130.0, ((Number) FTestDatabase.sql("SELECT latitude FROM gps WHERE imei = " + pImei + " AND gpstime = " + FIRST * 1000)).doubleValue(), 1e-6);
			assertTrue(tCommands.contains("gps.history.setread,all"), tCommands.toString());
			assertTrue(tCommands.contains("gps.history.read"), tCommands.toString());
		}
	}

	/** The tracker: answers each command (but a disconnect request), the history reads as the class comment says. */
	private static void answer(Socket pSocket, List<String> pCommands) {
		try {
			// ISO-8859-1 maps each byte to one char, so every input line decodes.
			BufferedReader tIn = new BufferedReader(new InputStreamReader(pSocket.getInputStream(), StandardCharsets.ISO_8859_1));
			OutputStream tOut = pSocket.getOutputStream();
			int tReads = 0;
			for (String tLine; (tLine = tIn.readLine()) != null;) {
				Matcher tMatcher = COMMAND.matcher(tLine.trim());
				if (!tMatcher.matches()) {
					continue;
				}
				String tId = tMatcher.group(1);
				String tCommand = tMatcher.group(2);
				pCommands.add(tCommand);
				if (tCommand.equalsIgnoreCase("TCP.Client.Disconnect")) {
					// the change-IP job (when switched on) asks to leave: a tracker that stays does not answer
					continue;
				}
				// Auto expand lets the answer grow past the 128 bytes allocated.
				IoBuffer tAnswer = IoBuffer.allocate(128).setAutoExpand(true);
				if (tCommand.equals("gps.history.setread,all")) {
					tAnswer.put(bytes("$<gps.history.setread>\r\n$64 Bytes available\r\n"));
				} else if (tCommand.equals("gps.history.read") && ++tReads == 1) {
					// one block: absolute position 51.5/13.0, then 30 s later 0.0001 degree north and east, 2 m up
					tAnswer.put(bytes("$<gps.history.read>\r\n")).putShort((short) 33);
					// The 33 above is the block length: 20 bytes for this absolute record
					// (1+4+4+4+2+2+2+1) and 13 for the differential one (1+1+1+2+2+1+2+2+1).
					tAnswer.put((byte) 0x01).putInt((int) FIRST).putInt(515000000).putInt(130000000).putShort((short) 100)
							.putShort((short) 500).putShort((short) 9000).put((byte) 0x87);
					tAnswer.put((byte) 0x02).put((byte) 30).put((byte) 0).putShort((short) 1000).putShort((short) 1000).put((byte) 2)
							.putShort((short) 600).putShort((short) 9000).put((byte) 0x87);
					tAnswer.put(bytes("\r\n"));
				} else if (tCommand.equals("gps.history.read") && tReads == 2) {
					tAnswer.put(bytes("$<gps.history.read>\r\n$GPRMC,100100.000,A,5130.0020,N,01300.0020,E,10.0,90.0,010125,,\r\n"));
				} else if (tCommand.equals("gps.history.read")) {
					tAnswer.put(bytes("$<gps.history.read>\r\n$Readout completed\r\n"));
				} else {
					tAnswer.put(bytes("$<" + tCommand + ">\r\n"));
				}
				// flip makes the written bytes the readable range copied out below.
				tAnswer.put(bytes("$SUCCESS\r\n$<end:" + tId + ">\r\n")).flip();
				byte[] tBytes = new byte[tAnswer.remaining()];
				tAnswer.get(tBytes);
				tOut.write(tBytes);
				tOut.flush();
			}
		} catch (Exception tException) {
			// the socket was closed
		}
	}

	private static byte[] bytes(String pText) {
		return pText.getBytes(StandardCharsets.ISO_8859_1);
	}

	private static void await(String pWhat, String pSQL, long pValue) throws Exception {
		// Each condition gets up to 20 s.
		long tEnd = System.currentTimeMillis() + 20000;
		Object tValue;
		while (((tValue = FTestDatabase.sql(pSQL)) == null || ((Number) tValue).longValue() != pValue) && System.currentTimeMillis() < tEnd) {
			Thread.sleep(200);
		}
		// A null result shows as -1 in the failure message.
		assertEquals(pValue, tValue == null ? -1L : ((Number) tValue).longValue(), pWhat);
	}
}
