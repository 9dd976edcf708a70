/*
 * Checks that a tracker whose IMEI is unknown is registered on login and that its first position
 * is stored. The in-JVM server is started, and rows for the IMEI are removed from all three
 * tables. A socket sends the login, then the test polls until exactly one enabled, online device
 * row exists. Only then is the position block sent and a gps row with the expected time awaited.
 */
package de.jallefen.module.deviceserver.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.jallefen.module.deviceserver.FDeviceServerInJvm;
import de.jallefen.persistence.FTestDatabase;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Auto-registration: with <code>deviceserver.handler.serverlogin.enable-auto-registration</code> on (as
 * {@link FDeviceServerInJvm} starts the server), a tracker whose IMEI is not in <code>devices</code> logs in; the login
 * handler has the deviceCreator create it through the deviceService, and the tracker's position is stored.
 */
class FAutoRegistrationTest {

	private static final long IMEI = 357520072879303L;
	private static final long POSITION_TIME = 1735732810000L;
	private static final String POSITION = "$<sfal.pos>\r\n$GPRMC,120010.000,A,5130.0010,N,01300.0010,E,12.5,90.0,010125,,\r\n$<end>\r\n";

	@Test
	void unknownTrackerIsRegisteredAndItsPositionStored() throws Exception {
		FDeviceServerInJvm.start();
		// Leftover rows from an earlier run would skip the registration or make the counts differ
		// from 1.
		for (String tTable : new String[] { "devices", "transmissions", "gps" }) {
			FTestDatabase.sql("DELETE FROM " + tTable + " WHERE imei = " + IMEI);
		}
		try (Socket tSocket = new Socket("127.0.0.1", FDeviceServerInJvm.port())) {
			OutputStream tOut = tSocket.getOutputStream();
			tOut.write(String.format(FDeviceServerInJvm.LOGIN, IMEI).getBytes(StandardCharsets.US_ASCII));
			await("device registered and online", "SELECT COUNT(*) FROM devices WHERE enabled AND online AND imei = " + IMEI);
			tOut.write(POSITION.getBytes(StandardCharsets.US_ASCII));
			await("position stored", "SELECT COUNT(*) FROM gps WHERE imei = " + IMEI + " AND gpstime = " + POSITION_TIME);
		}
	}

	private static void await(String pWhat, String pSQL) throws Exception {
		long tEnd = System.currentTimeMillis() + 15000;
		Object tValue;
		// Polls every 200 ms for up to 15 s, and keeps waiting while the count is null or not
		// exactly 1.
		while (((tValue = FTestDatabase.sql(pSQL)) == null || ((Number) tValue).longValue() != 1L) && System.currentTimeMillis() < tEnd) {
			Thread.sleep(200);
		}
		// A null result maps to -1, so a timeout fails with the message instead of a cast error.
		assertEquals(1L, tValue == null ? -1L : ((Number) tValue).longValue(), pWhat);
	}
}
