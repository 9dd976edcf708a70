package de.jallefen.plugins.port.net;

import static de.jallefen.plugins.port.FPortProbe.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.port.FAbstractPort;
import de.jallefen.plugins.port.FPortProbe;
import de.jallefen.plugins.port.net.tcp.FTcpClientPort;
import de.jallefen.plugins.port.net.tcp.FTcpServerPort;
import de.jallefen.plugins.port.net.udp.FUdpClientPort;
import de.jallefen.plugins.port.net.udp.FUdpServerPort;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

/**
 * The TCP and UDP ports against a plain loopback peer: open, bytes both ways between the peer and a
 * view's link attached to the port's up link, the byte counters, close; and a refused connection.
 */
class FNetPortTest {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /** A view joined to the port. */
    private final FPortProbe mView = new FPortProbe();

    /**
     * Settings go on a fresh porttype node, and the probe is attached before openPort so no bytes
     * or counts are missed.
     */
    private <T extends FAbstractPort> T port(T pPort, int pPortNumber) {
        FNetPortSettings tSettings = new FNetPortSettings(new FNode("porttype"));
        tSettings.setAddress("127.0.0.1");
        tSettings.setPortNumber(pPortNumber);
        pPort.setSettings(tSettings);
        return mView.attach(pPort);
    }

    /**
     * readNBytes blocks until the count is read or the stream ends; the socket timeout bounds the
     * wait.
     */
    private static String read(InputStream pIn, int pCount) throws IOException {
        return new String(pIn.readNBytes(pCount));
    }

    /**
     * True if the socket can be created, in which case it is closed at once; any exception means
     * the port is still held.
     */
    private static boolean canBind(Callable<Closeable> pSocket) {
        try {
            pSocket.call().close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    void tcpClientPortTalksToItsServer() throws Exception {
        try (ServerSocket tPeer = new ServerSocket(0, 1, LOOPBACK)) {
            FTcpClientPort tPort = port(new FTcpClientPort(), tPeer.getLocalPort());
            assertTrue(tPort.openPort());
            tPeer.setSoTimeout(5000);
            try (Socket tSocket = tPeer.accept()) {
                tSocket.setSoTimeout(5000);
                tSocket.getOutputStream().write("$GPRMC,1\r\n".getBytes());
                // "$GPRMC,1\r\n" is 10 bytes, so both the text and the received counter must
                // match.
                mView.await(() -> mView.got().equals("$GPRMC,1\r\n") && mView.received() == 10);
                mView.send("$PFAL,Cnf.Show\r\n");
                // "$PFAL,Cnf.Show\r\n" is 16 bytes, read in full by the peer.
                assertEquals("$PFAL,Cnf.Show\r\n", read(tSocket.getInputStream(), 16));
                mView.await(() -> mView.sent() == 16);
                tPort.closePort();
                assertFalse(tPort.portIsConnected());
                // After closePort the peer's read either throws or returns -1; the lambda turns -1
                // into an IOException, so both cases pass.
                assertThrows(IOException.class, () -> { if (tSocket.getInputStream().read() < 0) throw new IOException("closed"); });
            }
        }
    }

    @Test
    void tcpServerPortTalksToItsClient() throws Exception {
        int tPortNumber = freePort();
        FTcpServerPort tPort = port(new FTcpServerPort(), tPortNumber);
        assertTrue(tPort.openPort());
        // Two clients connect, so the server port must serve more than one.
        try (Socket tSocket = new Socket(LOOPBACK, tPortNumber); Socket tOther = new Socket(LOOPBACK, tPortNumber)) {
            tSocket.setSoTimeout(5000);
            tOther.setSoTimeout(5000);
            tSocket.getOutputStream().write("$<MSG.Info.ServerLogin>\r\n".getBytes());
            mView.await(() -> mView.got().equals("$<MSG.Info.ServerLogin>\r\n") && mView.received() == 25);
            tOther.getOutputStream().write("$<MSG.Info.ServerLogin>\r\n".getBytes());
            // The counter is cumulative: 25 from the first client plus 25 from the second gives
            // 50.
            mView.await(() -> mView.received() == 50);
            for (int i = 1; i <= 3; i++) {
                mView.send("hallo" + i + "\r\n"); // each line reaches every client
            }
            // Each of the three lines is 8 bytes, so every client must read 24.
            assertEquals("hallo1\r\nhallo2\r\nhallo3\r\n", read(tSocket.getInputStream(), 24));
            assertEquals("hallo1\r\nhallo2\r\nhallo3\r\n", read(tOther.getInputStream(), 24));
            // 48 is 24 bytes times two clients, so the sent counter counts each client's copy.
            mView.await(() -> mView.sent() == 48);
            tPort.closePort();
            assertFalse(tPort.portIsConnected());
        }
        // Binding the number again is retried until it succeeds, which shows the server socket was
        // released.
        mView.await(() -> canBind(() -> new ServerSocket(tPortNumber, 1, LOOPBACK))); // the port is free again
    }

    @Test
    void udpClientPortTalksToItsServer() throws Exception {
        try (DatagramSocket tPeer = new DatagramSocket(0, LOOPBACK)) {
            tPeer.setSoTimeout(5000);
            FUdpClientPort tPort = port(new FUdpClientPort(), tPeer.getLocalPort());
            assertTrue(tPort.openPort());
            mView.send("ping\r\n");
            DatagramPacket tPacket = new DatagramPacket(new byte[100], 100);
            tPeer.receive(tPacket);
            assertEquals("ping\r\n", new String(tPacket.getData(), 0, tPacket.getLength()));
            // The reply goes to the address the ping came from, that is, to the port's own socket.
            tPeer.send(new DatagramPacket("pong\r\n".getBytes(), 6, tPacket.getSocketAddress()));
            // "ping\r\n" and "pong\r\n" are 6 bytes each, one counter per direction.
            mView.await(() -> mView.got().equals("pong\r\n") && mView.received() == 6 && mView.sent() == 6);
            tPort.closePort();
            assertFalse(tPort.portIsConnected());
        }
    }

    @Test
    void udpServerPortTalksToItsClient() throws Exception {
        int tPortNumber = freePort();
        FUdpServerPort tPort = port(new FUdpServerPort(), tPortNumber);
        assertTrue(tPort.openPort());
        try (DatagramSocket tPeer = new DatagramSocket(0, LOOPBACK)) {
            tPeer.setSoTimeout(5000);
            // 7 bytes go to the server port's number.
            tPeer.send(new DatagramPacket("hello\r\n".getBytes(), 7, LOOPBACK, tPortNumber));
            mView.await(() -> mView.got().equals("hello\r\n") && mView.received() == 7);
            // The answer must reach the peer that sent "hello", which is the only client so far.
            mView.send("answer\r\n");
            DatagramPacket tPacket = new DatagramPacket(new byte[100], 100);
            tPeer.receive(tPacket);
            assertEquals("answer\r\n", new String(tPacket.getData(), 0, tPacket.getLength()));
            mView.await(() -> mView.sent() == 8);
        }
        tPort.closePort();
        assertFalse(tPort.portIsConnected());
        mView.await(() -> canBind(() -> new DatagramSocket(tPortNumber, LOOPBACK))); // the port is free again (MINA closes it a moment later)
    }

    @Test
    void refusedConnectionIsReportedNotRetried() throws Exception {
        // freePort's socket is closed again, so nothing listens on that number and the connection
        // is refused.
        FTcpClientPort tPort = port(new FTcpClientPort(), freePort());
        long tStart = System.currentTimeMillis();
        FNetPortException tError = assertThrows(FNetPortException.class, tPort::openPort);
        assertTrue(tError.getMessage().contains("refused"), tError.getMessage());
        // A result well under 4 s shows the refusal came at once rather than after a retry.
        assertTrue(System.currentTimeMillis() - tStart < 4000);
        assertFalse(tPort.portIsConnected());
    }
}
