package de.jallefen.module.deviceserver;

import de.jallefen.app.server.FApplicationServer;
import de.jallefen.persistence.FTestDatabase;
import de.jallefen.plugins.firmware2.FFirmwareViewTest;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.access.SingletonBeanFactoryLocator;

/**
 * Test fixture: the device server started once per JVM the way {@link FDeviceServer#main(String[])} starts it (the bean
 * factory locator on spring-main.xml, factory mainContext, then {@link FApplicationServer#start()}), without the
 * application lock file. Before the start it sets the settings (system properties): the MariaDB of {@link FTestDatabase},
 * a free device port and simplex HTTP port, a history check every 500 ms with auto sync, and the AGPS download every second from a local HTTP
 * stand-in (JDK HttpServer) that serves {@link #ALMANAC} at {@link #ALMANAC_PATH} into a temporary resource folder (which
 * holds a firmware package at the start), and the
 * device key store of FEncryptionTest; an unknown IMEI that logs in is registered (auto-registration on).
 */
public final class FDeviceServerInJvm {

	/** The server login exchange of a tracker (as the simulator sends it), with the IMEI to fill in (<code>%d</code>). */
	public static final String LOGIN = "$<MSG.Info.ServerLogin>\r\n$DeviceName=SIM1\r\n$Security=0\r\n$Software=1.0 X\r\n"
			+ "$Hardware=FOX3 1\r\n$LastValidPosition=$GPRMC,120000.000,A,5130.0000,N,01300.0000,E,0.0,0.0,010125,,\r\n"
			+ "$IMEI=%d\r\n$PhoneNumber=123\r\n$LocalIP=127.0.0.1\r\n$CmdVersion=2\r\n$SUCCESS\r\n$<end>\r\n";

	/** The almanac the HTTP stand-in serves */
	public static final byte[] ALMANAC = "B5 62 0B 31 almanac of the AGPS stand-in".getBytes();
	/** Its path on the HTTP stand-in */
	public static final String ALMANAC_PATH = "/agps/almanac.bin";
	/** Its Last-Modified time (whole seconds, as HTTP sends it) */
	public static final long ALMANAC_MODIFIED = 1735732800000L;

	private static BeanFactory sFactory;
	private static int sPort;
	private static int sSimplexPort;
	private static File sResourceFolder;

	private FDeviceServerInJvm() {
	}

	/**
	 * Start the server (once)
	 *
	 * @return The server's bean factory (mainContext)
	 * @throws Exception
	 *             if it does not start
	 */
	public static synchronized BeanFactory start() throws Exception {
		// Started only once per JVM: later callers get the same factory, and synchronized makes a
		// concurrent caller wait for the first start instead of starting a second server.
		if (sFactory != null) {
			return sFactory;
		}
		FTestDatabase.setUp();
		// Port 0 lets the system pick a free port; the download URL below reads it back from
		// getAddress().
		HttpServer tHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		tHttp.createContext(ALMANAC_PATH, tExchange -> {
			// RFC 1123 carries whole seconds only, so ALMANAC_MODIFIED is a multiple of 1000 and
			// survives the round trip exactly.
			tExchange.getResponseHeaders().add("Last-Modified",
					java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(java.time.Instant.ofEpochMilli(ALMANAC_MODIFIED).atZone(java.time.ZoneOffset.UTC)));
			tExchange.sendResponseHeaders(200, ALMANAC.length);
			try (OutputStream tOut = tExchange.getResponseBody()) {
				tOut.write(ALMANAC);
			}
		});
		tHttp.start();
		// The socket only finds a free port and is closed at once so the server can bind it.
		try (ServerSocket tSocket = new ServerSocket(0)) {
			sPort = tSocket.getLocalPort();
		}
		Path tResources = Files.createTempDirectory("resources");
		sResourceFolder = tResources.toFile();
		// a firmware package in the resource folder, which the server loads at its start
		Files.move(FFirmwareViewTest.firmwarePackage(Files.createTempDirectory("package")).toPath(), tResources.resolve("firmware.frp"));
		// the port stays set: it tells other tests of the JVM that the server runs (FDeviceServerTest sets its own)
		System.setProperty("deviceserver.tcp-acceptor.port", String.valueOf(sPort));
		// Every key put here is cleared again in the finally block, so a setting that has to be
		// gone after the start must go through this map.
		Map<String, String> tSettings = new LinkedHashMap<>();
		tSettings.put("deviceserver.job.on-connect", "changeIpJob");
		tSettings.put("deviceserver.handler.serverlogin.enable-auto-registration", "true");
		tSettings.put("deviceserver.history.auto-sync", "true");
		tSettings.put("deviceserver.history.check-interval", "500");
		tSettings.put("deviceserver.agps.downloader-enabled", "true");
		tSettings.put("deviceserver.agps.download-url", "http://127.0.0.1:" + tHttp.getAddress().getPort() + ALMANAC_PATH);
		tSettings.put("deviceserver.agps.download-interval", "1000");
		tSettings.put("deviceserver.proxy.raw.port", String.valueOf(de.jallefen.module.deviceserver.server.FProxyAndDebugPortTest.sinkPort()));
		tSettings.put("deviceserver.debug.port", "0");
		try (ServerSocket tSocket = new ServerSocket(0)) {
			sSimplexPort = tSocket.getLocalPort();
		}
		tSettings.put("deviceserver.simplex.port", String.valueOf(sSimplexPort));
		// the resource path is taken below the working directory
		tSettings.put("deviceserver.resources.path", Path.of(System.getProperty("user.dir")).toAbsolutePath().relativize(tResources).toString());
		tSettings.putAll(de.jallefen.module.deviceserver.server.encryption.FEncryptionTest.keyStoreSettings());
		// Set before the bean factory is created, as the server reads them at its start.
		tSettings.forEach(System::setProperty);
		try {
			BeanFactory tFactory = SingletonBeanFactoryLocator.getInstance("spring-main.xml").useBeanFactory("mainContext").getFactory();
			tFactory.getBean(FApplicationServer.class).start();
			// Kept only after a successful start, so a failing start leaves sFactory null and the
			// next call tries again.
			sFactory = tFactory;
			return tFactory;
		} finally {
			// read at the start only; other tests of the JVM (FDeviceServerTest hands deviceserver.* on) don't get them
			tSettings.keySet().forEach(System::clearProperty);
		}
	}

	/**
	 * The device port
	 *
	 * @return The port on 127.0.0.1
	 */
	public static int port() {
		return sPort;
	}

	/**
	 * The resource folder of the resource manager
	 *
	 * @return The folder
	 */
	public static File resourceFolder() {
		return sResourceFolder;
	}

	/**
	 * The simplex HTTP port
	 *
	 * @return The port on 127.0.0.1
	 */
	public static int simplexPort() {
		return sSimplexPort;
	}

	/**
	 * Register trackers that may log in (rows in <code>devices</code>, enabled, replacing earlier ones)
	 *
	 * @param pImeis Their IMEIs
	 * @throws Exception
	 *             on database errors
	 */
	public static void registerTrackers(long... pImeis) throws Exception {
		for (long tImei : pImeis) {
			// Deleted first so a repeated IMEI replaces its row instead of adding a second one.
			FTestDatabase.sql("DELETE FROM devices WHERE imei = " + tImei);
			FTestDatabase.sql("INSERT INTO devices (imei, name, enabled) VALUES (" + tImei + ", 'SIM1', TRUE)");
		}
	}
}
