package de.jallefen.plugins.port;

import static org.junit.jupiter.api.Assertions.fail;

import de.jallefen.com.FLink;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * A view joined to a port in the port tests: its link collects what the port sends up and sends down to the port;
 * as the port's listener it keeps the port's byte counters; and it waits for a condition.
 */
public class FPortProbe implements IPortListener {

    /**
     * The link callback and got() both lock mGot, so a read never sees a half-written buffer.
     */
    private final ByteArrayOutputStream mGot = new ByteArrayOutputStream();
    /**
     * Every byte the port sends up is appended until the buffer is drained.
     */
    private final FLink mLink = new FLink(pBuffer -> {
        synchronized (mGot) {
            while (pBuffer.hasRemaining()) mGot.write(pBuffer.get());
        }
    });
    private final long mTimeout;
    /**
     * The port sets these from its own thread; volatile lets the waiting test thread see each new
     * count.
     */
    private volatile long mSent, mReceived;

    /** A probe that waits 5 s at most. */
    public FPortProbe() {
        this(5000);
    }

    /** @param pTimeout how long {@link #await(BooleanSupplier)} waits at most, in ms */
    public FPortProbe(long pTimeout) {
        mTimeout = pTimeout;
    }

    /** Listens to the port's counters and joins the view's link to the port's up link; @return the port */
    public <T extends FAbstractPort> T attach(T pPort) {
        pPort.addListener(this);
        attach(pPort.getUpLink());
        return pPort;
    }

    /** Joins the view's link to an up link (of a port item, say). */
    public void attach(FLink pUpLink) {
        mLink.attach(pUpLink);
    }

    /** Sends a text down to the port, as a view does. */
    public void send(String pText) throws IOException {
        // The texts sent here are ASCII, so each char becomes one byte and the sent counter
        // matches the text length.
        mLink.send(pText.getBytes());
    }

    /** @return what the port sent up so far, as text */
    public String got() {
        synchronized (mGot) {
            // ISO-8859-1 maps each byte to one char, so the text is as long as the byte count.
            return mGot.toString(StandardCharsets.ISO_8859_1);
        }
    }

    /** @return the port's count of bytes sent */
    public long sent() {
        return mSent;
    }

    /** @return the port's count of bytes received */
    public long received() {
        return mReceived;
    }

    /** Waits until the condition holds; fails (saying what the view has) after the timeout. */
    public void await(BooleanSupplier pCondition) throws InterruptedException {
        // The condition is checked at least once, even with a timeout of 0. After that it is
        // checked every 20 ms until the deadline passes.
        long tEnd = System.currentTimeMillis() + mTimeout;
        while (!pCondition.getAsBoolean()) {
            if (System.currentTimeMillis() > tEnd) fail("timed out; the view got [" + got() + "], sent " + mSent + ", received " + mReceived);
            Thread.sleep(20);
        }
    }

    /** @return a loopback port number no one listens on now */
    public static int freePort() throws IOException {
        try (ServerSocket tSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return tSocket.getLocalPort();
        }
    }

    // IPortListener: the byte counters are kept, the rest is not watched
    public void dataReceived(long pCount) { mReceived = pCount; }
    /**
     * Each call replaces the count rather than adding to it, since the port reports a total; one
     * 16-byte line gives 16.
     */
    public void dataSent(long pCount) { mSent = pCount; }
    public void dataSentSpeed(double pSpeed) {}
    public void dataReceivedSpeed(double pSpeed) {}
    public void portConnected(FAbstractPort pPort) {}
    public void portDisconnected(FAbstractPort pPort) {}
    public void portException(FAbstractPort pPort, Throwable pCause) {}
}
