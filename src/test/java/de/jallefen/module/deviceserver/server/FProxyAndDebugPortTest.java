package de.jallefen.module.deviceserver.server;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import com.sun.net.httpserver.HttpServer;

import de.jallefen.module.deviceserver.FDeviceServerInJvm;
import de.jallefen.module.deviceserver.session.FServerSessionManager;
import de.jallefen.persistence.FTestDatabase;

import org.apache.mina.core.service.IoAcceptor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanFactory;

/**
 * Proxies and the debug port of the device server started in the test JVM ({@link FDeviceServerInJvm}); a loopback
 * socket plays the tracker (login, then a position). The raw proxy target is {@link #sinkPort()}, a local TCP sink that
 * the fixture hands in as <code>deviceserver.proxy.raw.port</code>; it stays open for the JVM, since every login of the
 * server then opens a session to it. The JSON proxy posts to a local HTTP endpoint named in table deviceproxyinfos.
 * The debug port is the fixture's free port <code>deviceserver.debug.port</code> (read from the bound debugAcceptor).
 */
public class FProxyAndDebugPortTest {

	private static final long RAW_TRACKER = 357520072879733L;
	private static final long JSON_TRACKER = 357520072879741L;
	private static final long DEBUG_TRACKER = 357520072879758L;

	/**
	 * The RMC sentence the proxy and debug tests look for in what they read.
	 */
	private static final String RMC = "GPRMC,120010.000,A,5130.0010,N,01300.0010,E,12.5,90.0,010125,,";
	private static final String POSITION = "$<sfal.pos _batt='4.1' _temp='20'>\r\n$" + RMC + "\r\n$<end>\r\n";

	/** What the sink read, one buffer per connection */
	private static final List<StringBuffer> sSinkData = new CopyOnWriteArrayList<>();
	private static ServerSocket sSink;
	private static BeanFactory sContext;

	/**
	 * The raw proxy target: a TCP sink on loopback that takes each connection and keeps what it reads (opened once)
	 *
	 * @return Its port
	 * @throws IOException
	 *             if it does not open
	 */
	public static synchronized int sinkPort() throws IOException {
		if (sSink == null) {
			// Port 0 picks a free port; binding to loopback keeps the sink local.
			sSink = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			daemon(() -> {
				while (true) {
					Socket tSocket = sSink.accept();
					StringBuffer tData = new StringBuffer();
					// The buffer is listed before reading, so a test sees it while it still fills.
					sSinkData.add(tData);
					daemon(() -> {
						Reader tIn = new InputStreamReader(tSocket.getInputStream(), StandardCharsets.US_ASCII);
						// Reads char by char until the proxy closes the connection.
						for (int tChar; (tChar = tIn.read()) >= 0;) {
							tData.append((char) tChar);
						}
						return null;
					});
				}
			});
		}
		return sSink.getLocalPort();
	}

	@BeforeAll
	static void startServer() throws Exception {
		sContext = FDeviceServerInJvm.start();
		FDeviceServerInJvm.registerTrackers(RAW_TRACKER, JSON_TRACKER, DEBUG_TRACKER);
	}

	@Test
	void rawProxyGetsTheDeviceLines() throws Exception {
		try (Tracker tTracker = new Tracker(RAW_TRACKER)) {
			tTracker.write(POSITION);
			// Every login opens a sink connection, so the buffer is picked by both this IMEI and
			// the position.
			StringBuffer tData = await(() -> sSinkData.stream().filter(tBuffer -> tBuffer.indexOf("IMEI=" + RAW_TRACKER) >= 0
					&& tBuffer.indexOf(RMC) >= 0).findFirst().orElse(null));
			assertNotNull(tData, "the sink did not get the login and the position: " + sSinkData);
			// The login must come before the position in the same connection.
			assertTrue(tData.indexOf("$" + RMC + "\r\n") > tData.indexOf("IMEI=" + RAW_TRACKER), tData.toString());
		}
	}

	@Test
	void jsonProxyPostsTheTransmissions() throws Exception {
		BlockingQueue<String> tPosts = new LinkedBlockingQueue<>();
		// Port 0 picks a free port, which goes into the proxy URL below.
		HttpServer tHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		tHttp.createContext("/proxy", tExchange -> {
			tPosts.add(tExchange.getRequestMethod() + " " + new String(tExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// -1 means an empty response body.
			tExchange.sendResponseHeaders(200, -1);
			tExchange.close();
		});
		tHttp.start();
		try {
			// Delete first so a rerun finds just this one proxy row.
			FTestDatabase.sql("DELETE FROM deviceproxyinfos WHERE imei = " + JSON_TRACKER);
			FTestDatabase.sql("INSERT INTO deviceproxyinfos (imei, proxyenabled, proxytype, proxyurl) VALUES (" + JSON_TRACKER
					+ ", TRUE, 'JSON', 'http://127.0.0.1:" + tHttp.getAddress().getPort() + "/proxy')");
			try (Tracker tTracker = new Tracker(JSON_TRACKER)) {
				tTracker.write(POSITION);
				String tPosition = null;
				// Posts of other transmissions are skipped; 15 s without a post ends the loop with
				// no position.
				for (String tPost; tPosition == null && (tPost = tPosts.poll(15, TimeUnit.SECONDS)) != null;) {
					// The body is form encoded: data= followed by the JSON.
					String tForm = URLDecoder.decode(tPost, StandardCharsets.UTF_8);
					assertTrue(tForm.startsWith("POST data={"), tForm);
					// the position: its GPS time (12:00:10 on 1 Jan 2025) and key-values
					tPosition = tForm.contains("\"gpstimestamp\": 1735732810000") ? tForm : null;
				}
				assertNotNull(tPosition, "no post of the position");
				assertTrue(tPosition.contains("\"imei\": " + JSON_TRACKER) && tPosition.contains("\"_batt\""), tPosition);
			}
		} finally {
			tHttp.stop(0);
		}
	}

	@Test
	void debugClientSeesTheDeviceLines() throws Exception {
		// The port is read from the bound acceptor, so the test follows whichever free port the
		// fixture chose.
		int tPort = ((InetSocketAddress) ((IoAcceptor) sContext.getBean("debugAcceptor")).getLocalAddress()).getPort();
		try (Tracker tTracker = new Tracker(DEBUG_TRACKER); Socket tDebug = new Socket("127.0.0.1", tPort)) {
			tDebug.setSoTimeout(15000);
			BufferedReader tIn = new BufferedReader(new InputStreamReader(tDebug.getInputStream(), StandardCharsets.US_ASCII));
			// The attach is sent only once the server holds the device session.
			assertNotNull(await(() -> FServerSessionManager.getInstance().getServerSession(DEBUG_TRACKER)), "no device session");
			tDebug.getOutputStream().write(("debug.attach " + DEBUG_TRACKER + "\r\n").getBytes(StandardCharsets.US_ASCII));
			readUntil(tIn, " *  " + DEBUG_TRACKER + " attached");
			tTracker.write(POSITION);
			readUntil(tIn, "$" + RMC);
		}
	}

	private static void readUntil(BufferedReader pIn, String pLine) throws IOException {
		for (String tLine; (tLine = pIn.readLine()) != null;) {
			// endsWith, since a line may carry text before the expected part.
			if (tLine.endsWith(pLine)) {
				return;
			}
		}
		throw new AssertionError("closed before " + pLine);
	}

	private static <T> T await(Supplier<T> pValue) throws InterruptedException {
		T tValue = pValue.get();
		// Polls every 100 ms for up to 15 s; null after that.
		for (long tEnd = System.currentTimeMillis() + 15000; tValue == null && System.currentTimeMillis() < tEnd; tValue = pValue.get()) {
			Thread.sleep(100);
		}
		return tValue;
	}

	/**
	 * Exceptions end the thread quietly; for the sink they mean the connection ended.
	 */
	private static void daemon(java.util.concurrent.Callable<?> pWork) {
		Thread tThread = new Thread(() -> {
			try {
				pWork.call();
			} catch (Exception tException) {
				// the connection ends
			}
		});
		tThread.setDaemon(true);
		tThread.start();
	}

	/** A tracker on loopback: logs in and agrees to the IP change of the fixture's connect job, then stays. */
	private static final class Tracker implements AutoCloseable {

		private final Socket mSocket;

		Tracker(long pImei) throws Exception {
			mSocket = new Socket("127.0.0.1", FDeviceServerInJvm.port());
			mSocket.setSoTimeout(15000);
			BufferedReader tIn = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), StandardCharsets.US_ASCII));
			write(String.format(FDeviceServerInJvm.LOGIN, pImei));
			for (String tLine; (tLine = tIn.readLine()) != null;) {
				// $PFAL:ID<n>,cnf.set,...: answered; the disconnect request that follows is left unanswered
				if (tLine.startsWith("$PFAL:ID") && tLine.contains(",cnf.set")) {
					// The id lies between the prefix and the first comma: $PFAL:ID7,cnf.set,...
					// gives 7.
					String tId = tLine.substring("$PFAL:ID".length(), tLine.indexOf(','));
					write("$<cnf.set>\r\n$SUCCESS\r\n$<end:" + tId + ">\r\n");
					// Returns right after the answer; the disconnect request that follows stays
					// unread and unanswered.
					return;
				}
			}
			throw new AssertionError("closed before the connect job");
		}

		void write(String pText) throws IOException {
			mSocket.getOutputStream().write(pText.getBytes(StandardCharsets.US_ASCII));
			mSocket.getOutputStream().flush();
		}

		@Override
		public void close() throws Exception {
			mSocket.close();
		}
	}
}
