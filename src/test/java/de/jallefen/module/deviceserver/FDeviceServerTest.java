/*
 * Runs FDeviceServer as a child JVM on a free local port and checks, over plain sockets, what it
 * writes to the test database and sends back. startServer clears and seeds the rows of every IMEI
 * used here, launches the process with its output in a log file, and waits until the port accepts
 * connections; stopServer ends it. Each test logs in one or more trackers through login, writes
 * protocol text or bytes, and uses await to poll a COUNT query until the server's asynchronous
 * handling has stored the expected rows. A failed assertion carries the tail of the server log.
 */
package de.jallefen.module.deviceserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import de.jallefen.persistence.FTestDatabase;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The device server as its start runs it: {@link FDeviceServer#main(String[])} in its own JVM (spring-main.xml through
 * the bean factory locator), on a free port, against the MariaDB test database. A tracker on loopback logs in with the
 * server login exchange and sends a position and a trip; an unknown IMEI is turned away. A second tracker sends a binary
 * position and events; the simulator's first tracker (seeded by the schema file) answers the extended version request.
 * Further messages: ANT, CAN and geofence data are stored, a PFAL command and the follow position are relayed between two
 * trackers, and a heartbeat is answered without a login.
 * Settings (system properties, handed on to the server): <code>deviceserver.db.host</code> (127.0.0.1),
 * <code>deviceserver.db.database</code> (deviceserver), <code>deviceserver.db.user</code> and
 * <code>deviceserver.db.password</code> (deviceserver). The tables are created from deviceserver-schema.sql.
 */
class FDeviceServerTest {

	/**
	 * Each test uses its own IMEIs, so rows written by one test never change the counts another
	 * test waits for.
	 */
	private static final long KNOWN = 357520072879105L;
	private static final long UNKNOWN = 357520072879113L;
	private static final long SECOND = 357520072879121L;
	private static final long THIRD = 357520072879139L;
	private static final long FOURTH = 357520072879147L;
	private static final long FIFTH = 357520072879154L;
	/** FSimBaseDevice.createIMEI(0), registered by the seed of deviceserver-schema.sql */
	private static final long SIMULATED = 999000000000003L;
	/**
	 * The gpstime in milliseconds that POSITION's GPRMC time 120010.000 is stored as; the binary
	 * and malformed-line checks derive their expected times from it.
	 */
	private static final long POSITION_TIME = 1735732810000L;

	private static final String LOGIN = FDeviceServerInJvm.LOGIN;
	private static final String POSITION = "$<sfal.pos _batt='4.1' _temp='20'>\r\n"
			+ "$GPRMC,120010.000,A,5130.0010,N,01300.0010,E,12.5,90.0,010125,,\r\n$<end>\r\n";

	/** events as FSimBaseDevice sends them (answer to tsi.open, its alarm thread) */
	private static final String EVENTS = "$<sfal.event text='tsi.open'>\r\n$GPRMC,120030.000,A,5130.0010,N,01300.0010,E,12.5,90.0,010125,,\r\n"
			+ "$<end>\r\n$<sfal.event.alarm _batt='4.1' _temp='20' >\r\n"
			+ "$GPRMC,120031.000,A,5130.0010,N,01300.0010,E,12.5,90.0,010125,,\r\n$<end>\r\n";
	/** the answer of FSimBaseDevice to $PFAL:ID&lt;n&gt;,Msg.Version.Complete.Ext */
	private static final String VERSION = "$<Msg.Version.Complete.Ext>\r\n$Hardware: FOX3\r\n$HardwareRev: 1\r\n"
			+ "$HardwareOptions: [BAT] [MOTION] [UBLOX]\r\n$Software: 1.0\r\n$SoftwareID: ePACK\r\n$Production ID: 3064110205200119\r\n"
			+ "$ProductionCode: 0x19\r\n$Bios: 2.1.3\r\n$GSM SW: GE865 10.00.003 0\r\n$GPS: UBLOX SW:7.03 (45969), HW:00040007\r\n"
			+ "$IMSI: 262010000000000\r\n$ICCID: 8949000000000000000\r\n$VIN: \r\n$SUCCESS\r\n$<end:%s>\r\n";

	/**
	 * Filled with the trip kind and the GPRMC time, e.g. "start" and "120020" give a
	 * $<sfal.trip.start> message.
	 */
	private static final String TRIP = "$<sfal.trip.%s>\r\n$GPRMC,%s.000,A,5130.0010,N,01300.0010,E,12.5,90.0,010125,,\r\n$<end>\r\n";

	/**
	 * Set once by startServer and read by every test and helper; static because JUnit's BeforeAll
	 * and AfterAll methods are static.
	 */
	private static Process sServer;
	private static File sLog;
	private static int sPort;

	@BeforeAll
	static void startServer() throws Exception {
		FTestDatabase.setUp();
		for (String tTable : new String[] { "devices", "transmissions", "gps", "events", "keyvalues", "trips", "devicehardware", "devices_av",
				"devicemodules", "antdata", "candata" }) {
			// SIMULATED is left out only for devices, so its seeded device row survives while its
			// data rows in all other tables are cleared.
			sql("DELETE FROM " + tTable + " WHERE imei IN (" + KNOWN + "," + UNKNOWN + "," + SECOND + "," + THIRD + "," + FOURTH + "," + FIFTH + (tTable.equals("devices") ? ")" : "," + SIMULATED + ")"));
		}
		// UNKNOWN is not inserted, so its login must be refused.
		sql("INSERT INTO devices (imei, name, enabled) VALUES (" + KNOWN + ", 'SIM1', TRUE), (" + SECOND + ", 'SIM2', TRUE), (" + THIRD + ", 'SIM3', TRUE), ("
				+ FOURTH + ", 'SIM4', TRUE), (" + FIFTH + ", 'SIM5', TRUE)");
		// Resets the flag so the extended version test can see the server set it again.
		sql("UPDATE devices SET extversion = FALSE WHERE imei = " + SIMULATED);

		// Binding port 0 gets a free port; the socket is closed before the child binds that port.
		try (ServerSocket tSocket = new ServerSocket(0)) {
			sPort = tSocket.getLocalPort();
		}
		File tDirectory = Files.createTempDirectory("deviceserver").toFile();
		sLog = new File(tDirectory, "server.log");
		List<String> tCommand = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", System.getProperty("java.class.path")));
		// Forwards the database and other deviceserver.* settings of this JVM to the child; this
		// may include the tcp-acceptor port left set by an in-JVM server, so this test's port is
		// passed explicitly after them.
		System.getProperties().stringPropertyNames().stream().filter(tKey -> tKey.startsWith("deviceserver."))
				.forEach(tKey -> tCommand.add("-D" + tKey + "=" + System.getProperty(tKey)));
		tCommand.add("-Ddeviceserver.tcp-acceptor.port=" + sPort);
		tCommand.add(FDeviceServer.class.getName());
		// The working directory is the temporary folder, and stdout and stderr both go to
		// server.log, which log() and the log assertions read.
		sServer = new ProcessBuilder(tCommand).directory(tDirectory).redirectErrorStream(true).redirectOutput(sLog).start();

		// Polls every 250 ms for up to 90 seconds; a refused connection raises ConnectException, a
		// SocketException, and the loop fails at once if the process has died.
		long tEnd = System.currentTimeMillis() + 90000;
		while (true) {
			try (Socket tSocket = new Socket("127.0.0.1", sPort)) {
				return;
			} catch (SocketException tException) {
				if (!sServer.isAlive() || System.currentTimeMillis() > tEnd) {
					fail("device server did not open port " + sPort + ":\n" + log());
				}
				Thread.sleep(250);
			}
		}
	}

	/**
	 * destroy asks the process to terminate; only if it is still alive after 20 seconds is it
	 * killed forcibly.
	 */
	@AfterAll
	static void stopServer() throws Exception {
		if (sServer != null) {
			sServer.destroy();
			if (!sServer.waitFor(20, java.util.concurrent.TimeUnit.SECONDS)) {
				sServer.destroyForcibly();
			}
		}
	}

	@Test
	void knownTrackerLogsInAndItsPositionIsStored() throws Exception {
		try (Socket tSocket = new Socket("127.0.0.1", sPort)) {
			OutputStream tOut = login(tSocket, KNOWN);
			// as a tracker does, the data follows the login (reading is suspended until the login is handled)
			tOut.write(POSITION.getBytes(StandardCharsets.US_ASCII));
			await("position stored", "SELECT COUNT(*) FROM gps WHERE imei = " + KNOWN + " AND gpstime = " + POSITION_TIME, 1L);
			// At least two transmissions: the login and the position.
			assertTrue(((Number) sql("SELECT COUNT(*) FROM transmissions WHERE imei = " + KNOWN)).longValue() >= 2, log());
			tOut.write((String.format(TRIP, "start", "120020") + String.format(TRIP, "stop", "120520")).getBytes(StandardCharsets.US_ASCII));
			await("trip stored", "SELECT COUNT(*) FROM trips WHERE imei = " + KNOWN + " AND endtime > starttime", 1L);
		}
		// Checked after the socket is closed, so the server must notice the disconnect and clear
		// the online flag.
		await("device offline after the tracker closed", "SELECT COUNT(*) FROM devices WHERE online AND imei = " + KNOWN, 0L);
	}

	@Test
	void unknownTrackerIsClosed() throws Exception {
		try (Socket tSocket = new Socket("127.0.0.1", sPort)) {
			tSocket.setSoTimeout(15000);
			tSocket.getOutputStream().write(String.format(LOGIN, UNKNOWN).getBytes(StandardCharsets.US_ASCII));
			try {
				// -1 means the server closed the connection; a reset raises SocketException, which
				// also counts as closed, while a read timeout after 15 seconds propagates and
				// fails the test.
				assertEquals(-1, tSocket.getInputStream().read(), "session of the unknown IMEI stays open");
			} catch (SocketException tException) {
				// reset by the server: closed as well
			}
		}
		// The refused login must leave no transmission behind.
		assertEquals(0L, ((Number) sql("SELECT COUNT(*) FROM transmissions WHERE imei = " + UNKNOWN)).longValue());
	}

	@Test
	void binaryPositionAndEventsAreStoredAMalformedLineIsNot() throws Exception {
		try (Socket tSocket = new Socket("127.0.0.1", sPort)) {
			OutputStream tOut = login(tSocket, SECOND);
			// $! + BIN4000 record (day 5, month 4, year 7, fix 1, (4), hour 5, minute 6, millis 16, lat 32, lon 32 (1e-7 degree),
			// speed 16, heading 16 (0.01), altitude 16 bits): 2025-01-01 12:00:20.500, fix
			long[] tValues = { 1, 1, 25, 1, 0, 12, 0, 20500, 515000000, 130000000, 1250, 9000, 100 };
			// The widths add up to 160 bits, exactly the 20 bytes of tRecord.
			int[] tBits = { 5, 4, 7, 1, 4, 5, 6, 16, 32, 32, 16, 16, 16 };
			byte[] tRecord = new byte[20];
			// Packs each value most significant bit first, with bit 0 of the record as the top bit
			// of byte 0; e.g. day 1 in 5 bits is 00001, so bit 4 is set and tRecord[0] gets 0x80
			// >> 4 = 0x08.
			for (int f = 0, tBit = 0; f < tBits.length; f++)
				for (int i = tBits[f] - 1; i >= 0; i--, tBit++)
					if (((tValues[f] >> i) & 1) != 0)
						tRecord[tBit / 8] |= 0x80 >> (tBit % 8);
			ByteArrayOutputStream tMessage = new ByteArrayOutputStream();
			tMessage.writeBytes("$<sfal.pos>\r\n$!".getBytes(StandardCharsets.US_ASCII));
			tMessage.writeBytes(tRecord);
			tMessage.writeBytes("\r\n$<end>\r\n".getBytes(StandardCharsets.US_ASCII));
			tOut.write(tMessage.toByteArray());
			// 20500 ms into minute 0 of hour 12 is 10500 ms after the 120010.000 of POSITION_TIME.
			await("binary position stored", "SELECT COUNT(*) FROM gps WHERE fix AND imei = " + SECOND + " AND gpstime = " + (POSITION_TIME + 10500), 1L);

			tOut.write(EVENTS.getBytes(StandardCharsets.US_ASCII));
			await("events stored", "SELECT COUNT(*) FROM events WHERE imei = " + SECOND
					+ " AND (type = 'EVENT' AND message = 'tsi.open' OR type = 'ALARM')", 2L);

			// a position whose GPRMC line is cut short, then a good one
			tOut.write(("$<sfal.pos>\r\n$GPRMC,120040.000,A,5130.00\r\n$<end>\r\n" + POSITION.replace("120010", "120050"))
					.getBytes(StandardCharsets.US_ASCII));
			// The good position's time 120050 is 40 seconds after 120010, hence POSITION_TIME +
			// 40000.
			await("position after the malformed one stored", "SELECT COUNT(*) FROM gps WHERE imei = " + SECOND + " AND gpstime = "
					+ (POSITION_TIME + 40000), 1L);
			// the cut-short line is logged and skipped: its message is kept without a position (gps of login, binary, events, good one)
			assertEquals(5L, ((Number) sql("SELECT COUNT(*) FROM gps WHERE imei = " + SECOND)).longValue(), log());
		}
	}

	@Test
	void simulatedTrackerAnswersTheExtendedVersionRequest() throws Exception {
		try (Socket tSocket = new Socket("127.0.0.1", sPort)) {
			tSocket.setSoTimeout(15000);
			tSocket.getOutputStream().write(String.format(LOGIN, SIMULATED).getBytes(StandardCharsets.US_ASCII));
			String tRequest = new BufferedReader(new InputStreamReader(tSocket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
			assertTrue(tRequest != null && tRequest.matches("\\$PFAL:ID\\d+,Msg\\.Version\\.Complete\\.Ext"), tRequest + "\n" + log());
			// "$PFAL:ID" is 8 characters, so the substring is the request ID, e.g.
			// "$PFAL:ID42,..." gives "42", which the answer's $<end:%s> must echo.
			tSocket.getOutputStream().write(String.format(VERSION, tRequest.substring(8, tRequest.indexOf(','))).getBytes(StandardCharsets.US_ASCII));
			await("device flagged", "SELECT COUNT(*) FROM devices WHERE extversion AND imei = " + SIMULATED, 1L);
			assertEquals(1L, ((Number) sql("SELECT COUNT(*) FROM devicemodules WHERE moduletype = 'GPS' AND moduleoption = 'UBLOX' AND imei = "
					+ SIMULATED)).longValue(), log());
			// The ICCID line of VERSION must end up as a device attribute.
			assertEquals("8949000000000000000", sql("SELECT value_string FROM devices_av WHERE attr_name = 'iccid' AND imei = " + SIMULATED));
		}
	}

	@Test
	void antCanAndGeofenceDataAreStored() throws Exception {
		try (Socket tSocket = new Socket("127.0.0.1", sPort)) {
			// The second ANT message has a non-numeric beat, the geofence states 1 and 0 must
			// become geofence.in and geofence.out alarms.
			login(tSocket, THIRD).write(("$<sfal.ant beat='72' step='1200' cad='80' rot='5'>\r\n$<end>\r\n$<sfal.ant beat='x' step='7'>\r\n$<end>\r\n"
					+ "$<sfal.can data='0102030405'>\r\n$<end>\r\n$<sfal.geofence fence='home' state='1'>\r\n$<end>\r\n"
					+ "$<sfal.geofence fence='home' state='0'>\r\n$<end>\r\n").getBytes(StandardCharsets.US_ASCII));
			// the non-numeric beat is logged and left out, the rest of its message is stored
			await("ANT data stored", "SELECT COUNT(*) FROM antdata WHERE imei = " + THIRD
					+ " AND (heartbeat = 72 AND stepcount = 1200 AND cadence = 80 AND rotations = 5 OR heartbeat = 0 AND stepcount = 7)", 2L);
			await("CAN data stored", "SELECT COUNT(*) FROM candata WHERE candata = '0102030405' AND imei = " + THIRD, 1L);
			await("geofence events stored", "SELECT COUNT(*) FROM events WHERE type = 'ALARM' AND imei = " + THIRD
					+ " AND (subtype = 'geofence.in' AND message = 'Geofence home entered' OR subtype = 'geofence.out' AND message = 'Geofence home left')", 2L);
		}
		// Read after the socket is closed; the conversion error must appear in the server log.
		assertTrue(Files.readString(sLog.toPath()).contains("Couldn't convert ant heartbeat"), log());
	}

	@Test
	void pfalCommandAndFollowPositionAreRelayedBetweenTwoTrackers() throws Exception {
		try (Socket tSender = new Socket("127.0.0.1", sPort); Socket tTarget = new Socket("127.0.0.1", sPort)) {
			OutputStream tOut = login(tSender, FOURTH);
			// The target's changed coordinates are 5131.5000 N and 01302.2500 E, i.e. 51 + 31.5/60
			// = 51.525 and 13 + 2.25/60 = 13.0375 degrees, the values the follow command must
			// carry.
			login(tTarget, FIFTH).write(POSITION.replace("5130.0010", "5131.5000").replace("01300.0010", "01302.2500").getBytes(StandardCharsets.US_ASCII));
			await("target's position stored", "SELECT COUNT(*) FROM gps WHERE imei = " + FIFTH + " AND gpstime = " + POSITION_TIME, 1L);

			tOut.write(("$<device.pfal imei='" + FIFTH + "'>\r\n$PFAL,Cnf.Show\r\n$<end>\r\n").getBytes(StandardCharsets.US_ASCII));
			// The command sent by the sender must arrive at the target as a $PFAL line with an ID
			// added by the server.
			String tCommand = lineWith(tTarget, "Cnf.Show");
			assertTrue(tCommand != null && tCommand.matches("\\$PFAL:ID\\d+,Cnf\\.Show"), tCommand + "\n" + log());

			// The first follow request has a non-numeric IMEI and must only be logged; the second
			// names the target, whose stored position is sent back to the sender.
			tOut.write(("$<sfal.follow imei='abc'>\r\n$<end>\r\n$<sfal.follow imei='" + FIFTH + "'>\r\n$<end>\r\n").getBytes(StandardCharsets.US_ASCII));
			String tFollow = lineWith(tSender, "FOLLOW");
			assertTrue(tFollow != null && tFollow.matches("\\$PFAL:ID\\d+,DISPLAY\\.POIS\\.FOLLOW=51\\.525,13\\.0375,0,20"), tFollow + "\n" + log());
		}
		assertTrue(Files.readString(sLog.toPath()).contains("Couldn't convert imei for follow mode"), log());
	}

	@Test
	void heartbeatIsAnsweredWithoutLoginAndClosed() throws Exception {
		try (Socket tSocket = new Socket("127.0.0.1", sPort)) {
			tSocket.setSoTimeout(15000);
			tSocket.getOutputStream().write("$<sfal.heartbeat>\r\n".getBytes(StandardCharsets.US_ASCII));
			// readAllBytes returns only when the server closes the connection, so this also checks
			// that the session ends after exactly one "Alive" line.
			assertEquals("Alive\r\n", new String(tSocket.getInputStream().readAllBytes(), StandardCharsets.US_ASCII), log());
		}
	}

	/** The first line the tracker gets that holds the text. */
	private static String lineWith(Socket pSocket, String pText) throws Exception {
		// A line that never comes ends in a SocketTimeoutException after 15 seconds instead of
		// blocking the test run.
		pSocket.setSoTimeout(15000);
		// A new reader per call; bytes it buffers beyond the returned line are not seen by later
		// reads on the socket.
		BufferedReader tIn = new BufferedReader(new InputStreamReader(pSocket.getInputStream(), StandardCharsets.US_ASCII));
		for (String tLine; (tLine = tIn.readLine()) != null;) {
			if (tLine.contains(pText)) {
				return tLine;
			}
		}
		// null means the server closed the connection before any line held the text.
		return null;
	}

	/** Logs the tracker in as in the server login exchange and waits until its device is online. */
	private static OutputStream login(Socket pSocket, long pImei) throws Exception {
		OutputStream tOut = pSocket.getOutputStream();
		tOut.write(String.format(LOGIN, pImei).getBytes(StandardCharsets.US_ASCII));
		// Waiting for the online flag makes sure the login is handled before the caller writes
		// further data.
		await("device online", "SELECT COUNT(*) FROM devices WHERE online AND imei = " + pImei, 1L);
		return tOut;
	}

	/**
	 * Polls the query every 200 ms for up to 15 seconds until it returns pValue, then asserts on
	 * the last value read, with a null result counted as -1.
	 */
	private static void await(String pWhat, String pSQL, long pValue) throws Exception {
		long tEnd = System.currentTimeMillis() + 15000;
		Object tValue;
		while (((tValue = sql(pSQL)) == null || ((Number) tValue).longValue() != pValue) && System.currentTimeMillis() < tEnd) {
			Thread.sleep(200);
		}
		assertEquals(pValue, tValue == null ? -1L : ((Number) tValue).longValue(), pWhat + "\n" + log());
	}

	private static Object sql(String pSQL) throws Exception {
		return FTestDatabase.sql(pSQL);
	}

	private static String log() {
		try {
			String tLog = Files.readString(sLog.toPath());
			// Only the last 6000 characters, so assertion messages stay short on a long log.
			return tLog.substring(Math.max(0, tLog.length() - 6000));
		} catch (Exception tException) {
			// Also reached when sLog is still null because startServer failed before setting it.
			return "(no server log)";
		}
	}
}
