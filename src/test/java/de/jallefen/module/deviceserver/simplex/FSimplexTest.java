package de.jallefen.module.deviceserver.simplex;

import static de.jallefen.persistence.FTestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jallefen.module.deviceserver.FDeviceServerInJvm;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * Simplex HTTP: the Globalstar gateway POSTs an <code>stuMessages</code> document to the simplex port of the server
 * (started as main starts it, {@link FDeviceServerInJvm}); the message of the known ESN is stored as a transmission of
 * its device and the server answers with an <code>stuResponseMsg</code> of state pass.
 */
class FSimplexTest {

	private static final long IMEI = 357520072879139L;
	private static final String ESN = "0-99990";
	private static final long UNIX_TIME = 1735732900L;
	/**
	 * UNIX_TIME is in seconds; the stored transmission time is expected in milliseconds.
	 */
	private static final String DOCUMENT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<stuMessages timeStamp=\"01/01/2025 12:01:40 GMT\" messageID=\"56bdca48088610048fe8e2d6a1b6a6e1\">\n"
			+ "<stuMessage><esn>" + ESN + "</esn><unixTime>" + UNIX_TIME + "</unixTime><gps>N</gps>"
			+ "<payload length=\"9\" source=\"pc\" encoding=\"hex\">0xC0560D72DA4AB2445A</payload></stuMessage>\n"
			+ "</stuMessages>\n";

	@Test
	void stuMessageIsStoredAndAnswered() throws Exception {
		FDeviceServerInJvm.start();
		// Clears rows from earlier runs so the count below is exactly 1 and the ESN belongs to
		// this device only.
		sql("DELETE FROM transmissions WHERE imei = " + IMEI);
		sql("DELETE FROM devices WHERE imei = " + IMEI);
		sql("INSERT INTO devices (imei, esn, name, enabled) VALUES (" + IMEI + ", '" + ESN + "', 'STU1', TRUE)");

		// HTTP/1.1 is set explicitly. The JDK client defaults to HTTP/2 and would otherwise try to
		// upgrade this cleartext connection.
		HttpResponse<String> tResponse = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(
				HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + FDeviceServerInJvm.simplexPort() + "/simplex"))
						.timeout(java.time.Duration.ofSeconds(30)).header("Content-Type", "text/xml").POST(HttpRequest.BodyPublishers.ofString(DOCUMENT)).build(),
				HttpResponse.BodyHandlers.ofString());

		assertEquals(200, tResponse.statusCode());
		assertTrue(tResponse.body().contains("stuResponseMsg") && tResponse.body().contains("<state>pass</state>"), tResponse.body());
		// transmissiontime in milliseconds: 1735732900 s becomes 1735732900000.
		assertEquals(1L, ((Number) sql("SELECT COUNT(*) FROM transmissions WHERE valid AND imei = " + IMEI + " AND transmissiontime = "
				+ UNIX_TIME * 1000)).longValue());
	}
}
