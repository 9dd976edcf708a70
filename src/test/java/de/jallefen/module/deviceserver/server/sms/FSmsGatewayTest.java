/*
 * Checks that FSmsGateway sends a text through each provider's HTTP gateway and reads the
 * gateway's answer, using a JDK HTTP server on a free loopback port. Before any test, the server
 * starts and system properties point each provider's base URL at one of its two paths. Each
 * request's raw query is recorded in sQueries, and the server answers with the provider's sent or
 * refused body, chosen by the number in the query. Each test clears the list, checks the exact
 * query of one send, then checks that a refused number gives false. After all tests, the
 * properties are cleared and the server is stopped.
 */
package de.jallefen.module.deviceserver.server.sms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.jallefen.module.deviceserver.server.sms.provider.ESmsProvider;
import de.jallefen.module.deviceserver.server.sms.provider.FAnySmsProvider;
import de.jallefen.module.deviceserver.server.sms.provider.FSmsKaufenProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A text sent through {@link FSmsGateway} to a local stand-in of the providers' HTTP gateways (JDK HTTP server on
 * 127.0.0.1; the settings {@link FSmsKaufenProvider#BASEURL_SETTING} and {@link FAnySmsProvider#BASEURL_SETTING} point
 * the providers at it). The stand-in keeps the raw query and answers as the gateway does: smskaufen.com with a status code
 * (100: sent), any-sms.biz with <code>err:&lt;code&gt;</code> lines (0: sent); a number ending in 9 is refused.
 */
class FSmsGatewayTest {

	private static final String TEXT = "Hallo, das ist ein Test & mehr";
	private static final String NUMBER = "00491234567890";

	private static HttpServer sServer;
	/**
	 * The handler runs on the server's dispatcher thread while the test thread reads the list, so
	 * a concurrent list is used.
	 */
	private static final List<String> sQueries = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void startStandIn() throws Exception {
		// Port 0 lets the OS choose a free port, which is then read back to build the base URLs.
		sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		sServer.createContext("/sms/gateway/sms.php", pExchange -> answer(pExchange, "empfaenger=", "100\n", "111\n"));
		sServer.createContext("/gateway/send_sms.php", pExchange -> answer(pExchange, "nummer=", "err:0\n", "err:11\n"));
		sServer.start();
		String tBase = "http://127.0.0.1:" + sServer.getAddress().getPort();
		System.setProperty(FSmsKaufenProvider.BASEURL_SETTING, tBase + "/sms/gateway/sms.php?");
		System.setProperty(FAnySmsProvider.BASEURL_SETTING, tBase + "/gateway/send_sms.php?");
	}

	private static void answer(HttpExchange pExchange, String pNumberKey, String pSent, String pRefused)
			throws IOException {
		String tQuery = pExchange.getRequestURI().getRawQuery();
		sQueries.add(tQuery);
		// The refused body is sent only when the number parameter starts with 0049999, so NUMBER
		// gets the sent body and the second send in each test gets the refused one.
		byte[] tAnswer = (tQuery.contains(pNumberKey + "0049999") ? pRefused : pSent).getBytes(StandardCharsets.US_ASCII);
		// The declared length equals the body length, so the client reads exactly the status text.
		pExchange.sendResponseHeaders(200, tAnswer.length);
		try (OutputStream tOut = pExchange.getResponseBody()) {
			tOut.write(tAnswer);
		}
	}

	@AfterAll
	static void stopStandIn() {
		System.clearProperty(FSmsKaufenProvider.BASEURL_SETTING);
		System.clearProperty(FAnySmsProvider.BASEURL_SETTING);
		sServer.stop(0);
	}

	@Test
	void smsKaufenSendsAndReadsTheStatus() {
		// The list is static and shared by both tests, so it is cleared to make the next send's
		// query the only entry.
		sQueries.clear();
		assertTrue(new FSmsGateway(ESmsProvider.SMSKAUFEN, "smsuser", "pw").sendSms(NUMBER, TEXT));
		// The raw query holds the form-encoded text: the comma becomes %2C, spaces become + and
		// the ampersand becomes %26.
		assertEquals(List.of("&id=smsuser&pw=pw&type=2&empfaenger=" + NUMBER + "&text=Hallo%2C+das+ist+ein+Test+%26+mehr"), sQueries);
		assertFalse(new FSmsGateway(ESmsProvider.SMSKAUFEN, "smsuser", "pw").sendSms("0049999", TEXT), "status 111 is a failure");
	}

	@Test
	void anySmsSendsAndReadsTheErrorCode() {
		sQueries.clear();
		assertTrue(new FSmsGateway(ESmsProvider.ANYSMS, "smsuser", "pw").sendSms(NUMBER, TEXT));
		assertEquals(List.of("&id=smsuser&pass=pw&gateway=15&nummer=" + NUMBER + "&text=Hallo%2C+das+ist+ein+Test+%26+mehr&id_status=1"), sQueries);
		assertFalse(new FSmsGateway(ESmsProvider.ANYSMS, "smsuser", "pw").sendSms("0049999", TEXT), "err:11 is a failure");
	}
}
