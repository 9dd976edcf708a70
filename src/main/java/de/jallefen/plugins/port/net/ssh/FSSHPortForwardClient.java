/*
 * Sets up SSH remote port forwarding and exposes it as a port linked to an uplink. openPort checks
 * the settings, including the remote port, names the port and calls portConnect. start connects
 * and logs in by password, lets in all forwarded connections, asks the server to listen on the
 * remote port and start a reader thread. No shell channel is opened, so the SSH streams stay null:
 * consume only logs, and run ends at once. stop closes the port and then the client.
 */
package de.jallefen.plugins.port.net.ssh;

import de.jallefen.logging.FLoggerFactory;
import de.jallefen.plugins.port.EPortTypes;
import de.jallefen.plugins.port.IPortListener;
import de.jallefen.plugins.port.net.FNetPort;
import de.jallefen.plugins.port.net.FNetPortException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ChannelShell;
import org.apache.sshd.client.config.hosts.KnownHostEntry;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.keyverifier.DefaultKnownHostsServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.channel.SttySupport;
import org.apache.sshd.common.session.SessionHeartbeatController;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;

public class FSSHPortForwardClient extends FNetPort implements Runnable {
    long mSentDataCount = 0;

    long mReceivedDataCount = 0;

    private String mUsername;

    private String mPassword;

    private String mURL;

    private int mPort;
    
    /**
     * Used on both ends of the forwarding: the server listens on this port and connections go to
     * the same port number on 127.0.0.1.
     */
    private int mRemotePort;

    private OutputStream mSSHOutputStream;

    private InputStream mSSHInputStream;

    private SshClient mClient;

    private ClientSession mSession;

    private ChannelShell mChannel;

    public Thread mThread;

    public boolean mStopThread;

    /**
     * Works as in the shell client, but also refuses remote port 0; on a connect failure it calls
     * stop and portDisconnect and rethrows the exception.
     */
    public boolean openPort() throws Exception {
        FLoggerFactory.getLogger(getClass()).debug("Port openPort()");

        final FSSHPortForwardSettings tSettings = (FSSHPortForwardSettings) getSettings();

        if ((tSettings.getAddress() == null) || tSettings.getAddress().isEmpty())
            throw new FNetPortException("Server address can't be empty");
        if (tSettings.getPortNumber() == 0)
            throw new FNetPortException("Server port can't be zero");
        if (tSettings.getRemotePortNumber() == 0)
            throw new FNetPortException("Remote Port port can't be zero");
        if ((tSettings.getUser() == null) || tSettings.getUser().isEmpty())
            throw new FNetPortException("User can't be empty");

        this.mUsername = tSettings.getUser();
        this.mPassword = tSettings.getPass();
        this.mURL = tSettings.getAddress();
        this.mPort = tSettings.getPortNumber();
        this.mRemotePort = tSettings.getRemotePortNumber();

        String tName = this.mUsername + "@" + this.mURL + ":" + this.mRemotePort;

        if (!tName.toLowerCase().startsWith(this.getProtocolType())) {
            tName = this.getProtocolType() + tName;
        }

        this.portCreate(tName);

        try {
            this.portConnect();
        } catch (Exception pEx) {
            FLoggerFactory.getLogger(this.getClass()).error( //
                    "Exception occured: {e1}", pEx);
            this.stop();
            this.portDisconnect();
            throw pEx;
        }

        return this.portIsConnected();
    }

    /**
     * Runs in order: client setup, connect, password login, heartbeat, forwarding request, reader
     * thread; a failure in any step throws and the steps after it don't run.
     */
    public synchronized void start() throws Exception {
        FLoggerFactory.getLogger(getClass()).debug("Port start()");

        final FSSHPortForwardSettings tSettings = (FSSHPortForwardSettings) getSettings();

        this.mUsername = tSettings.getUser();
        this.mPassword = tSettings.getPass();
        this.mURL = tSettings.getAddress();
        this.mPort = tSettings.getPortNumber();
        this.mRemotePort = tSettings.getRemotePortNumber();

        String tName = this.mUsername + "@" + this.mURL;

        if (!tName.toLowerCase().startsWith(this.getProtocolType())) {
            tName = this.getProtocolType() + tName;
        }

        SttySupport.parsePtyModes("stty");

        mClient = SshClient.setUpDefaultClient();
        mClient.setHostConfigEntryResolver((host, port, localAddress, username, proxyJump, context) -> null);
        Files.createDirectories(KnownHostEntry.getDefaultKnownHostsFile().getParent()); // ~/.ssh/known_hosts: the verifier makes no folder
        mClient.setServerKeyVerifier(new DefaultKnownHostsServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE, false)); // as OpenSSH's accept-new
        mClient.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE); // lets the forwarded connections in (the default rejects them)

        mClient.start();

        // This value is passed to verify in the connect call and, in seconds, to auth; the
        // heartbeat interval works out to 9000 seconds.
        long defaultTimeoutSeconds = 10000L;

        mSession = mClient.connect(this.mUsername, this.mURL, this.mPort).verify(defaultTimeoutSeconds)
                .getSession();

        mSession.addPasswordIdentity(this.mPassword);
        mSession.auth().verify(defaultTimeoutSeconds, TimeUnit.SECONDS);

        mSession.setSessionHeartbeat(SessionHeartbeatController.HeartbeatType.IGNORE,
                Duration.ofSeconds(defaultTimeoutSeconds-1000));

        
        try {
        	// Setup Port Forwarding
			mSession.createRemotePortForwardingTracker(new SshdSocketAddress("0.0.0.0", mRemotePort), new SshdSocketAddress("127.0.0.1", mRemotePort));
		} catch (Exception e) {
			throw e;
		}
        
        // The thread is started even though no stream is set; run's null check makes it return at
        // once.
        synchronized (this) {
            this.mStopThread = false;
            this.mThread = new Thread(this, "SSH_READ_THREAD");
            this.mThread.start();
        }
    }

    /**
     * Closes the port and then stops the client, which ends the session and its forwarding; the
     * null checks let stop run even when start failed early, and errors are printed, not thrown.
     */
    public synchronized void stop() throws Exception {
        FLoggerFactory.getLogger(getClass()).debug("Port stop()");

        try {
            this.closePort();

            if (mChannel != null) {
                mChannel.close();
            }

            if (mClient != null) {
                mClient.stop();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public SocketAddress getAddress() {
        return null;
    }

    public void setAddress(final SocketAddress pAddress) {
    }

    public String getProtocolType() {
        return "ssh://";
    }

    /**
     * Tells callers this is the forwarding type rather than the shell client.
     */
    public EPortTypes getPortType() {
        return EPortTypes.SSH_PORT_FORWARD;
    }

    /**
     * Same copy, flush and count as the shell client, but mSSHOutputStream is never set in this
     * class, so as it stands each call ends in the debug line.
     */
    public void consume(final IoBuffer pBytes) {
        FLoggerFactory.getLogger(getClass()).debug("consume()" + pBytes.getHexDump());

        try {
            if (this.mSSHOutputStream != null) {
                final int tPos = pBytes.position();
                final int tLim = pBytes.limit();
                // With position 3 and limit 10, tCnt is 7 and that many bytes would be written.
                final int tCnt = tLim - tPos;

                if (pBytes.hasArray()) {
                    this.mSSHOutputStream.write(pBytes.array(), pBytes.arrayOffset() + tPos, tCnt);
                } else {
                    final byte[] tBytes = new byte[tLim - tPos];
                    pBytes.get(tBytes);
                    this.mSSHOutputStream.write(tBytes);
                }

                this.mSSHOutputStream.flush();

                this.mSentDataCount += tCnt;

                for (final IPortListener tListener : this.mListeners) {
                    tListener.dataSent(this.mSentDataCount);
                }
            } else {
                FLoggerFactory.getLogger(getClass()).debug("consume() output stream == null");
            }
        } catch (final Exception e2) {
            FLoggerFactory.getLogger(this.getClass()).error( //
                    "Exception occured: {e2}", e2);
            e2.printStackTrace();
        }
    }

    /**
     * Same read and forward loop as the shell client, but polling: it reads only when bytes are
     * reported as available.
     */
    public void run() {
        int tByteCount = 0;
        byte[] tBuffer = new byte[1024];
		int tAvail = 0;

        while (!this.mStopThread && this.mSSHInputStream != null) { // the forward has no stream of its own
            try {
                // available does not block; when it returns 0 nothing is read and the loop goes
                // round again.
                tAvail = mSSHInputStream.available();

                if(tAvail > 0) {
                	// Sized to the bytes reported, so one read takes all that was ready.
                	tBuffer = new byte[tAvail];

	                tByteCount = this.mSSHInputStream.read(tBuffer);
	
	                if (tByteCount < 0) {
	                    throw new EOFException();
	                }
	
	                this.mReceivedDataCount += tByteCount;
	
	                for (final IPortListener tListener : this.mListeners) {
	                    tListener.dataReceived(this.mReceivedDataCount);
	                }
	
	                // Only the bytes actually read are sent on, in a new array of exactly that
	                // size.
	                final byte[] tBytes = new byte[tByteCount];
	                System.arraycopy(tBuffer, 0, tBytes, 0, tByteCount);
	
	                if (!this.mStopThread) {
	                    this.getUpLink().send(tBytes);
	                }
	
	                // Waits a second after each chunk before the next poll, so data arrives at
	                // most one chunk per second.
	                Thread.sleep(1000);
                }
            } catch (IOException e1) {
                try {
                    if (!this.mStopThread) {
                        FLoggerFactory.getLogger(this.getClass()).error( //
                                "Exception occured: {e1}", e1);
                        this.mThread = null;
                    }
                } catch (Exception e2) {
                    FLoggerFactory.getLogger(this.getClass()).error( //
                            "Exception occured: {e2}", e2);
                    e2.printStackTrace();
                }

                // On I/O error or end of stream the thread reference is cleared under the lock and
                // waiters are woken before the thread returns.
                synchronized (this) {
                    this.mThread = null;
                    this.notifyAll();
                }

                return;
            } catch (InterruptedException e3) {
                // Printed and ignored, so the loop keeps polling until mStopThread is set.
                e3.printStackTrace();
            }
        }
    }
}
