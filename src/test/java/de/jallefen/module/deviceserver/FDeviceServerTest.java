package de.jallefen.module.deviceserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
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
 * server login exchange and sends a position and a trip; an unknown IMEI is turned away.
 * Settings (system properties, handed on to the server): <code>deviceserver.db.host</code> (127.0.0.1),
 * <code>deviceserver.db.database</code> (deviceserver), <code>deviceserver.db.user</code> and
 * <code>deviceserver.db.password</code> (deviceserver). The tables are created from deviceserver-schema.sql.
 */
class FDeviceServerTest {

	private static final long KNOWN = 357520072879105L;
	private static final long UNKNOWN = 357520072879113L;
	private static final long POSITION_TIME = 1735732810000L;

	private static final String LOGIN = "$<MSG.Info.ServerLogin>\r\n$DeviceName=SIM1\r\n$Security=0\r\n$Software=1.0 X\r\n"
			+ "$Hardware=FOX3 1\r\n$LastValidPosition=$GPRMC,120000.000,A,5130.0000,N,01300.0000,E,0.0,0.0,010125,,\r\n"
			+ "$IMEI=%d\r\n$PhoneNumber=123\r\n$LocalIP=127.0.0.1\r\n$CmdVersion=2\r\n$SUCCESS\r\n$<end>\r\n";
	private static final String POSITION = "$<sfal.pos _batt='4.1' _temp='20'>\r\n"
			+ "$GPRMC,120010.000,A,5130.0010,N,01300.0010,E,12.5,90.0,010125,,\r\n$<end>\r\n";

	private static final String TRIP = "$<sfal.trip.%s>\r\n$GPRMC,%s.000,A,5130.0010,N,01300.0010,E,12.5,90.0,010125,,\r\n$<end>\r\n";

	private static Process sServer;
	private static File sLog;
	private static int sPort;

	@BeforeAll
	static void startServer() throws Exception {
		FTestDatabase.setUp();
		for (String tTable : new String[] { "devices", "transmissions", "gps", "events", "keyvalues", "trips" }) {
			sql("DELETE FROM " + tTable + " WHERE imei IN (" + KNOWN + "," + UNKNOWN + ")");
		}
		sql("INSERT INTO devices (imei, name, enabled) VALUES (" + KNOWN + ", 'SIM1', TRUE)");

		try (ServerSocket tSocket = new ServerSocket(0)) {
			sPort = tSocket.getLocalPort();
		}
		File tDirectory = Files.createTempDirectory("deviceserver").toFile();
		sLog = new File(tDirectory, "server.log");
		List<String> tCommand = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", System.getProperty("java.class.path")));
		System.getProperties().stringPropertyNames().stream().filter(tKey -> tKey.startsWith("deviceserver."))
				.forEach(tKey -> tCommand.add("-D" + tKey + "=" + System.getProperty(tKey)));
		tCommand.add("-Ddeviceserver.tcp-acceptor.port=" + sPort);
		tCommand.add(FDeviceServer.class.getName());
		sServer = new ProcessBuilder(tCommand).directory(tDirectory).redirectErrorStream(true).redirectOutput(sLog).start();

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
			OutputStream tOut = tSocket.getOutputStream();
			tOut.write(String.format(LOGIN, KNOWN).getBytes(StandardCharsets.US_ASCII));
			await("device online", "SELECT COUNT(*) FROM devices WHERE online AND imei = " + KNOWN, 1L);
			// as a tracker does, the data follows the login (reading is suspended until the login is handled)
			tOut.write(POSITION.getBytes(StandardCharsets.US_ASCII));
			await("position stored", "SELECT COUNT(*) FROM gps WHERE imei = " + KNOWN + " AND gpstime = " + POSITION_TIME, 1L);
			assertTrue(((Number) sql("SELECT COUNT(*) FROM transmissions WHERE imei = " + KNOWN)).longValue() >= 2, log());
			tOut.write((String.format(TRIP, "start", "120020") + String.format(TRIP, "stop", "120520")).getBytes(StandardCharsets.US_ASCII));
			await("trip stored", "SELECT COUNT(*) FROM trips WHERE imei = " + KNOWN + " AND endtime > starttime", 1L);
		}
		await("device offline after the tracker closed", "SELECT COUNT(*) FROM devices WHERE online AND imei = " + KNOWN, 0L);
	}

	@Test
	void unknownTrackerIsClosed() throws Exception {
		try (Socket tSocket = new Socket("127.0.0.1", sPort)) {
			tSocket.setSoTimeout(15000);
			tSocket.getOutputStream().write(String.format(LOGIN, UNKNOWN).getBytes(StandardCharsets.US_ASCII));
			try {
				assertEquals(-1, tSocket.getInputStream().read(), "session of the unknown IMEI stays open");
			} catch (SocketException tException) {
				// reset by the server: closed as well
			}
		}
		assertEquals(0L, ((Number) sql("SELECT COUNT(*) FROM transmissions WHERE imei = " + UNKNOWN)).longValue());
	}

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
			return tLog.substring(Math.max(0, tLog.length() - 6000));
		} catch (Exception tException) {
			return "(no server log)";
		}
	}
}
