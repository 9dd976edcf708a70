/*
 * Runs the SSH port clients against an Apache SSHD server that each test starts on 127.0.0.1. The
 * server accepts only user tracker with password secret, runs /bin/sh as the shell and rebinds
 * remote listens to 127.0.0.2. The port helper fills the settings with the address, port number,
 * user and password, then attaches the client to an FPortProbe, which sends bytes and counts what
 * goes each way. The tests cover a shell round trip, a forward carrying bytes both ways, a
 * rejected password and a refused changed host key.
 */
package de.jallefen.plugins.port.net.ssh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.port.FAbstractPort;
import de.jallefen.plugins.port.FPortProbe;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.sshd.common.forward.DefaultForwarder;
import org.apache.sshd.common.forward.DefaultForwarderFactory;
import org.apache.sshd.common.forward.Forwarder;
import org.apache.sshd.common.session.ConnectionService;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The SSH ports against Apache SSHD's own server on loopback (password <code>secret</code>, <code>/bin/sh</code>
 * as shell, remote forwards allowed): the shell as a byte port, a port forward, a wrong password and a server whose
 * host key changed.
 */
class FSSHPortTest {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /**
     * Replaced mid-test in serverWithAnotherKeyIsRefused; stopServer stops whichever server is
     * current at that point.
     */
    private SshServer mServer;

    /** A view joined to the port. */
    private final FPortProbe mView = new FPortProbe(10000);

    @BeforeEach
    void startServer() throws IOException {
        mServer = SshServer.setUpDefaultServer();
        mServer.setHost("127.0.0.1");
        // Port 0 lets the OS pick a free port; the tests read it back with getPort.
        mServer.setPort(0);
        mServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Any other user or password fails authentication, which wrongPasswordIsReported relies
        // on.
        mServer.setPasswordAuthenticator((pUser, pPass, pSession) -> "tracker".equals(pUser) && "secret".equals(pPass));
        mServer.setShellFactory(new ProcessShellFactory("/bin/sh", "/bin/sh"));
        mServer.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        // The port forward asks the server to listen on 0.0.0.0:<remote port>, which is the port the test's
        // local service has on this same machine: the server listens on 127.0.0.2 instead.
        mServer.setForwarderFactory(new DefaultForwarderFactory() {
            @Override
            public Forwarder create(ConnectionService pService) {
                return new DefaultForwarder(pService) {
                    @Override
                    public synchronized SshdSocketAddress localPortForwardingRequested(SshdSocketAddress pLocal) throws IOException {
                        return super.localPortForwardingRequested(new SshdSocketAddress("127.0.0.2", pLocal.getPort()));
                    }
                };
            }
        });
        mServer.start();
    }

    @AfterEach
    void stopServer() throws IOException {
        mServer.stop(true);
    }

    /**
     * Generic so each caller gets its own port subtype back; only the port number and password
     * vary between calls.
     */
    private <T extends FAbstractPort> T port(T pPort, FSSHPortSettings pSettings, int pPortNumber, String pPass) {
        pSettings.setAddress("127.0.0.1");
        pSettings.setPortNumber(pPortNumber);
        pSettings.setUser("tracker");
        pSettings.setPass(pPass);
        pPort.setSettings(pSettings);
        return mView.attach(pPort);
    }

    private FSSHPortClient shell(int pPortNumber, String pPass) {
        return port(new FSSHPortClient(), new FSSHPortSettings(new FNode("porttype")), pPortNumber, pPass);
    }

    @Test
    void shellPortRunsWhatTheViewSends() throws Exception {
        FSSHPortClient tPort = shell(mServer.getPort(), "secret");
        assertTrue(tPort.openPort());
        assertEquals("ssh://tracker@127.0.0.1", tPort.getPortName());
        // The command is 18 characters including the newline, which the sent count checks; the
        // shell evaluates $((40+2)), so "ok-42" proves it ran rather than echoing the input.
        mView.send("echo ok-$((40+2))\n");
        mView.await(() -> mView.got().contains("ok-42") && mView.sent() == 18 && mView.received() >= 5);
        // The thread is captured before closing so the test can still watch it end once closePort
        // has run.
        Thread tReader = tPort.mThread;
        tPort.closePort();
        assertFalse(tPort.portIsConnected());
        mView.await(() -> !tReader.isAlive()); // the reader ends with the shell
    }

    @Test
    void portForwardCarriesBytesToTheLocalService() throws Exception {
        // Backlog 1 on loopback: only the forwarded connection is expected.
        try (ServerSocket tService = new ServerSocket(0, 1, LOOPBACK)) {
            FSSHPortForwardSettings tSettings = new FSSHPortForwardSettings(new FNode("porttype"));
            tSettings.setRemotePortNumber(tService.getLocalPort());
            FSSHPortForwardClient tPort = port(new FSSHPortForwardClient(), tSettings, mServer.getPort(), "secret");
            assertTrue(tPort.openPort());
            tService.setSoTimeout(10000);
            try (Socket tTracker = new Socket("127.0.0.2", tService.getLocalPort()); Socket tLocal = tService.accept()) {
                tTracker.setSoTimeout(10000);
                tLocal.setSoTimeout(10000);
                tTracker.getOutputStream().write("$<MSG.Info.ServerLogin>\r\n".getBytes());
                // 25 is the byte length of the login line, "\r\n" included.
                assertEquals("$<MSG.Info.ServerLogin>\r\n", new String(tLocal.getInputStream().readNBytes(25)));
                tLocal.getOutputStream().write("$PFAL,Cnf.Show\r\n".getBytes());
                // 16 bytes for "$PFAL,Cnf.Show\r\n", checking the reverse direction.
                assertEquals("$PFAL,Cnf.Show\r\n", new String(tTracker.getInputStream().readNBytes(16)));
            }
            // Closed only after both sockets are closed by the try block.
            tPort.closePort();
            assertFalse(tPort.portIsConnected());
        }
    }

    @Test
    void wrongPasswordIsReported() throws Exception {
        FSSHPortClient tPort = shell(mServer.getPort(), "wrong");
        Exception tError = assertThrows(Exception.class, tPort::openPort);
        assertTrue(tError.getMessage().contains("authentication"), tError.getMessage());
        assertFalse(tPort.portIsConnected());
    }

    @Test
    void serverWithAnotherKeyIsRefused() throws Exception {
        int tPortNumber = mServer.getPort();
        FSSHPortClient tPort = shell(tPortNumber, "secret");
        assertTrue(tPort.openPort());
        tPort.closePort();
        mServer.stop(true);
        // A fresh SimpleGeneratorHostKeyProvider without a file creates a new key, and the
        // authenticator accepts anyone, so only the host key check can refuse the second
        // connection.
        mServer = SshServer.setUpDefaultServer(); // the same address and port, another host key
        mServer.setHost("127.0.0.1");
        mServer.setPort(tPortNumber);
        mServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        mServer.setPasswordAuthenticator((pUser, pPass, pSession) -> true);
        mServer.start();
        FSSHPortClient tImpostor = shell(tPortNumber, "secret");
        Exception tError = assertThrows(Exception.class, tImpostor::openPort);
        assertTrue(tError.getMessage().contains("Server key did not validate"), tError.getMessage());
        assertFalse(tImpostor.portIsConnected());
    }
}
