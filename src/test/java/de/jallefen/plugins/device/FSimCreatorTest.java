package de.jallefen.plugins.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jallefen.plugins.device.devices.FSimBaseDevice;
import de.jallefen.plugins.device.devices.FSimCreator;
import de.jallefen.util.FFileUtils;
import de.jallefen.util.FGpsUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The simulated trackers as the command line starts them (FSimCreator.main builds and starts one FSimCreator), against a
 * loopback server socket in the place of the device server. Runs in the Workbench root folder (the working directory):
 * data/simulator holds the default device, the default configuration and the trip.
 */
class FSimCreatorTest {

    /** One accepted device connection, read line by line as the device server reads it. */
    static class FDeviceLine {
        final Socket mSocket;
        final BufferedReader mIn;

        FDeviceLine(ServerSocket pServer) throws IOException {
            // Blocks until the next device connects, up to the server's 20 s SoTimeout; which
            // device comes first is not fixed.
            mSocket = pServer.accept();
            // A silent device then fails with a read timeout before the 60 s test timeout.
            mSocket.setSoTimeout(20000);
            // ISO-8859-1 maps every byte to one char, so any byte the device sends decodes.
            mIn = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), StandardCharsets.ISO_8859_1));
        }

        /** The lines from the first one that starts with pFirst up to the one that starts with pLast. */
        List<String> read(String pFirst, String pLast) throws IOException {
            List<String> tLines = new ArrayList<>();
            for (String tLine; (tLine = mIn.readLine()) != null;) {
                // Lines before the first pFirst are skipped; once collecting, every line is kept
                // up to and including the first pLast.
                if (!tLines.isEmpty() || tLine.startsWith(pFirst)) {
                    tLines.add(tLine);
                    if (tLine.startsWith(pLast)) {
                        return tLines;
                    }
                }
            }
            // End of stream before pLast fails with what was collected so far.
            throw new IOException("closed after " + tLines);
        }

        /** Sends a PFAL command with its checksum, as FCommandHandlerModule.writeCrcCommand does. */
        void send(String pCommand) throws IOException {
            // The checksum covers the command without its leading '$': for
            // "$PFAL,Cnf.Get,gprs.apn" it is taken over "PFAL,Cnf.Get,gprs.apn".
            String tLine = pCommand + "*" + FGpsUtil.calc_check_sum(pCommand.substring(1)) + "\r\n";
            mSocket.getOutputStream().write(tLine.getBytes(StandardCharsets.ISO_8859_1));
        }

        /** Reads until the device closes the connection (a read timeout fails). */
        void awaitClose() throws IOException {
            // Returns only on end of stream; lines still arriving are dropped, and 20 s without a
            // line throws a read timeout.
            while (mIn.readLine() != null) {
                // what was under way
            }
        }
    }

    /** The threads of a device are named after its IMEI. */
    static boolean threadsOf(String pImei) {
        // Only live threads count, matched by the name ending in the IMEI.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(pT -> pT.isAlive() && pT.getName().endsWith(pImei));
    }

    static void awaitNoThreads(Set<String> pImeis) throws InterruptedException {
        // Polls at most 100 times 100 ms apart, about 10 s, then asserts per IMEI so the message
        // names the one left.
        for (int i = 0; i < 100 && pImeis.stream().anyMatch(FSimCreatorTest::threadsOf); i++) {
            Thread.sleep(100);
        }
        pImeis.forEach(pImei -> assertFalse(threadsOf(pImei), "threads left of " + pImei));
    }

    @Test
    @Timeout(60)
    void devicesLogInSendTheirTripAnswerPfalAndStop() throws Exception {
        Set<String> tImeis = Set.of(FSimBaseDevice.createIMEI(100), FSimBaseDevice.createIMEI(101));
        // A configuration file in tmp for these IMEIs from an earlier run is removed first, so the
        // values asserted below come from the default.
        tImeis.forEach(pImei -> new File("tmp/" + pImei + ".conf").delete());
        Set<String> tTrip = new HashSet<>();
        // Keeps characters 19 to 41 of each trip line; a sent position is later compared by its
        // text from after ",A," through ",E".
        FFileUtils.readFile(new File("data/simulator/trip/jena_langewiesen_jena.trip.rmc")).forEach(pL -> tTrip.add(pL.substring(19, 42)));
        try (ServerSocket tServer = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            tServer.setSoTimeout(20000);
            // Two devices from IMEI index 100, the same two as tImeis.
            FSimCreator tSim = new FSimCreator("127.0.0.1", tServer.getLocalPort(), "PLAIN", 2, 100, 50);
            tSim.start();
            List<FDeviceLine> tDevices = List.of(new FDeviceLine(tServer), new FDeviceLine(tServer));
            Set<String> tLoggedIn = new HashSet<>();
            for (FDeviceLine tDevice : tDevices) {
                List<String> tLogin = tDevice.read("$<MSG.Info.ServerLogin>", "$<end>");
                // The second to last line, just before "$<end>", is the status.
                assertEquals("$SUCCESS", tLogin.get(tLogin.size() - 2));
                tLogin.stream().filter(pL -> pL.startsWith("$IMEI=")).forEach(pL -> tLoggedIn.add(pL.substring(6)));
                assertTrue(tLogin.stream().anyMatch(pL -> pL.startsWith("$LastValidPosition=$GPRMC,")));
                List<String> tStart = tDevice.read("$<sfal.trip.start>", "$<end>");
                assertTrue(tStart.get(1).startsWith("$GPRMC,") && tStart.get(1).contains(",A,5055.6500,N,01135.280,E,"));
            }
            assertEquals(tImeis, tLoggedIn);

            FDeviceLine tDevice = tDevices.get(0);
            tDevice.send("$PFAL:ID7,Cnf.Show");
            // With an ID the end line carries it ("$<end:7>"); without one it is plain "$<end>",
            // as the Cnf.Get below expects.
            List<String> tConfig = tDevice.read("$<Cnf.Show>", "$<end:7>");
            assertTrue(tConfig.contains("$GPRS.APN=internet"), tConfig.toString());
            assertTrue(tConfig.stream().anyMatch(pL -> pL.startsWith("$GSM.IMEI=99900000000")));
            assertEquals("$SUCCESS", tConfig.get(tConfig.size() - 2));
            tDevice.send("$PFAL,Cnf.Get,gprs.apn");
            assertEquals(List.of("$<Cnf.Get>", "$gprs.apn=internet", "$SUCCESS", "$<end>"), tDevice.read("$<Cnf.Get>", "$<end>"));
            tDevice.send("$PFAL:ID8,NoSuchCommand");
            assertEquals(List.of("$<NoSuchCommand>", "$not implemented on virtual device but correct syntax!", "$SUCCESS", "$<end:8>"),
                    tDevice.read("$<NoSuchCommand>", "$<end:8>"));

            // the trip goes on: every 10 s the next position of the trip file
            String tPosition = tDevice.read("$<sfal.pos>", "$<end>").get(1);
            assertTrue(tPosition.startsWith("$GPRMC,") && tTrip.contains(tPosition.substring(tPosition.indexOf(",A,") + 3,
                    tPosition.indexOf(",E,") + 2)), tPosition);

            // Stopping must close both connections, or awaitClose runs into the read timeout.
            tSim.stop();
            for (FDeviceLine tLine : tDevices) {
                tLine.awaitClose();
            }
            awaitNoThreads(tImeis);
        }
    }
}
