package de.jallefen.module.deviceserver.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import de.jallefen.module.deviceserver.FDeviceServer;
import de.jallefen.module.deviceserver.FDeviceServerInJvm;
import de.jallefen.module.deviceserver.service.command.Command;
import de.jallefen.module.deviceserver.service.command.CommandResponse;
import de.jallefen.module.deviceserver.service.command.CommandService;
import de.jallefen.module.deviceserver.session.FServerSessionManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanFactory;

/**
 * Commands to a tracker, the change-IP job on connect and JMX, with the device server started as its main starts it
 * ({@link FDeviceServer#main(String[])}: spring-main.xml through the bean factory locator), here in the test JVM
 * ({@link FDeviceServerInJvm}, once per JVM) so that the test takes the command service from the context and reads the
 * platform MBean server. A tracker on loopback logs in with the server login exchange and answers <code>$PFAL:ID&lt;n&gt;,&lt;cmd&gt;</code> with
 * <code>$&lt;cmd&gt;</code> ... <code>$SUCCESS</code> <code>$&lt;end:n&gt;</code>.
 * The fixture switches the change-IP job on (<code>deviceserver.job.on-connect=changeIpJob</code>), so
 * each login is first asked to move to 127.0.0.1:&lt;device port&gt; and then to disconnect; a tracker that stays leaves
 * the disconnect unanswered (the job closes its session after 30 s, longer than a test here takes). Other commands the
 * server sends (e.g. history reads) are left unanswered.
 */
class FCommandServiceTest {

	private static final long JOB_TRACKER = 357520072879709L;
	private static final long COMMAND_TRACKER = 357520072879717L;
	private static final long JMX_TRACKER = 357520072879725L;

	private static final String LOGIN = FDeviceServerInJvm.LOGIN;
	/**
	 * Group 1 is the command id, which the answer repeats in $<end:n>; group 2 is the command text
	 * with its arguments.
	 */
	private static final Pattern COMMAND = Pattern.compile("\\$PFAL:ID(\\d+),(.*)");

	private static BeanFactory sContext;
	private static int sPort;

	@BeforeAll
	static void startServer() throws Exception {
		sContext = FDeviceServerInJvm.start();
		sPort = FDeviceServerInJvm.port();
		// Each test uses its own IMEI, so one test's sessions do not affect another's.
		FDeviceServerInJvm.registerTrackers(JOB_TRACKER, COMMAND_TRACKER, JMX_TRACKER);
	}

	@Test
	void changeIpJobMovesTheTrackerOnConnect() throws Exception {
		try (Tracker tTracker = new Tracker(JOB_TRACKER)) {
			Matcher tChange = tTracker.command("cnf.set");
			// The target port is the server's own device port, so the tracker is asked to
			// reconnect to the same server.
			assertEquals("cnf.set,TCP.CLIENT.CONNECT=1,127.0.0.1," + sPort, tChange.group(2));
			tTracker.answer(tChange);
			// Answering the disconnect is what lets the server close the session; staying() leaves
			// it unanswered.
			tTracker.answer(tTracker.command("TCP.Client.Disconnect"));
			assertTrue(tTracker.closedByServer(), "session stays open after the disconnect request");
		}
	}

	@Test
	void commandIsAnsweredOrTimesOutOrFindsNoSession() throws Exception {
		CommandService tService = sContext.getBean("commandService", CommandService.class);
		try (Tracker tTracker = Tracker.staying(COMMAND_TRACKER)) {
			CommandResponse[] tAnswered = new CommandResponse[1];
			// sendCommand blocks until an answer arrives or the 10000 ms timeout passes, so it
			// runs on its own thread while this thread plays the tracker. The one-element array
			// carries the result out of the lambda.
			Thread tSender = new Thread(() -> tAnswered[0] = tService.sendCommand(pfal(COMMAND_TRACKER, "Sys.Device.Name", 10000)));
			tSender.start();
			tTracker.answer(tTracker.command("Sys.Device.Name"), "$Device name = SIM1");
			// If the sender is still running after 15 s, tAnswered[0] stays null and the next
			// assert reports "no response".
			tSender.join(15000);
			assertNotNull(tAnswered[0], "no response");
			assertTrue(tAnswered[0].isSuccess(), String.valueOf(tAnswered[0].getResponse()));
			assertTrue(tAnswered[0].getResponse().contains("Device name = SIM1"), tAnswered[0].getResponse());

			// the tracker reads the second command and stays silent
			Thread tReader = new Thread(() -> tTracker.command("Sys.GPS.Info"));
			tReader.start();
			// The tracker reads this command but never answers, so after 1000 ms the result must
			// be a timeout and not a lost session.
			CommandResponse tSilent = tService.sendCommand(pfal(COMMAND_TRACKER, "Sys.GPS.Info", 1000));
			tReader.join(5000);
			assertTrue(tSilent.isTimeout() && !tSilent.isSuccess() && !tSilent.isSessionLost(), String.valueOf(tSilent.getResponse()));
		}
		// The server may need a moment after the socket closes to drop the session. A command sent
		// earlier could still find it instead of reporting the session lost.
		awaitNoSession(COMMAND_TRACKER);
		CommandResponse tClosed = tService.sendCommand(pfal(COMMAND_TRACKER, "Sys.Device.Name", 1000));
		assertTrue(tClosed.isSessionLost() && !tClosed.isSuccess() && !tClosed.isTimeout(), String.valueOf(tClosed.getResponse()));
	}

	@Test
	void jmxReadsTheSessionCountAndClosesSessions() throws Exception {
		MBeanServer tServer = ManagementFactory.getPlatformMBeanServer();
		ObjectName tManager = new ObjectName("de.jallefen.deviceserver:type=server,name=ServerSessionManager");
		try (Tracker tTracker = Tracker.staying(JMX_TRACKER)) {
			// At least 1, because sessions from other tests may still be open on the shared
			// server.
			assertTrue(((Number) tServer.getAttribute(tManager, "SessionCount")).longValue() >= 1);
			tServer.invoke(tManager, "closeSessions", new Object[0], new String[0]);
			assertTrue(tTracker.closedByServer(), "session stays open after closeSessions");
		}
		awaitNoSession(JMX_TRACKER);
		// Expects 0, because closeSessions is meant to end every session, not only this tracker's.
		assertEquals(0L, ((Number) tServer.getAttribute(tManager, "SessionCount")).longValue());
	}

	private static Command pfal(long pImei, String pCommand, int pTimeout) {
		return Command.builder().ofType(Command.CommandType.PFAL).toImei(pImei).withCommand(pCommand).withTimeout(pTimeout).build();
	}

	private static void awaitNoSession(long pImei) throws InterruptedException {
		// Polls every 100 ms for up to 10 s.
		for (long tEnd = System.currentTimeMillis() + 10000; FServerSessionManager.getInstance().getServerSession(pImei) != null
				&& System.currentTimeMillis() < tEnd;) {
			Thread.sleep(100);
		}
		assertEquals(null, FServerSessionManager.getInstance().getServerSession(pImei), "session of " + pImei + " still registered");
	}

	/** A tracker on loopback: logs in, reads the server's commands and answers them. */
	private static final class Tracker implements AutoCloseable {

		private final Socket mSocket;
		private final BufferedReader mIn;

		Tracker(long pImei) throws Exception {
			mSocket = new Socket("127.0.0.1", sPort);
			// Bounds every readLine to 15 s. closedByServer relies on the resulting
			// SocketTimeoutException to report a session that is still open.
			mSocket.setSoTimeout(15000);
			mIn = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), StandardCharsets.US_ASCII));
			write(String.format(LOGIN, pImei));
		}

		/** Logs in and stays: agrees to the IP change, leaves the disconnect request unanswered. */
		static Tracker staying(long pImei) throws Exception {
			Tracker tTracker = new Tracker(pImei);
			tTracker.answer(tTracker.command("cnf.set"));
			tTracker.command("TCP.Client.Disconnect");
			return tTracker;
		}

		/** The next command starting with the text (other commands are left unanswered) */
		Matcher command(String pText) {
			try {
				for (String tLine; (tLine = mIn.readLine()) != null;) {
					Matcher tMatcher = COMMAND.matcher(tLine);
					// Lines that are not PFAL commands, and commands with other text, are skipped
					// and never answered.
					if (tMatcher.matches() && tMatcher.group(2).startsWith(pText)) {
						return tMatcher;
					}
				}
			} catch (Exception tException) {
				// A read timeout or a reset fails the test and names the command that was awaited.
				throw new AssertionError("no command " + pText, tException);
			}
			throw new AssertionError("closed before command " + pText);
		}

		void answer(Matcher pCommand, String... pLines) throws Exception {
			String tCommand = pCommand.group(2).split(",")[0];
			write("$<" + tCommand + ">\r\n" + String.join("", Arrays.stream(pLines).map(tLine -> tLine + "\r\n").toList())
					+ "$SUCCESS\r\n$<end:" + pCommand.group(1) + ">\r\n");
		}

		boolean closedByServer() throws Exception {
			try {
				// Both end of stream and a SocketException mean the server closed the connection.
				// Only the 15 s read timeout means it is still open.
				while (mIn.readLine() != null) {
					// the rest of the server's output
				}
				return true;
			} catch (SocketException tException) {
				return true;
			} catch (java.net.SocketTimeoutException tException) {
				return false;
			}
		}

		private void write(String pText) throws Exception {
			mSocket.getOutputStream().write(pText.getBytes(StandardCharsets.US_ASCII));
			mSocket.getOutputStream().flush();
		}

		@Override
		public void close() throws Exception {
			mSocket.close();
		}
	}
}
