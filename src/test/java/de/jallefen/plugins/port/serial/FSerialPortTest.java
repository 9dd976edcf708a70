/*
 * Tests the serial port over a pseudo-terminal pair made by socat: the port opens one end, and a
 * jSerialComm SerialPort opened on the other end acts as the device. port() saves the settings to
 * a temp XML file and loads them back, so the settings round trip is covered too. It then adds a
 * state listener that latches Rx and Tx activity into mRx and mTx. tearDown closes both ends,
 * stops socat and removes the links and their folder, in that order. Without socat the test is
 * aborted, not failed.
 */
package de.jallefen.plugins.port.serial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.abort;

import com.fazecast.jSerialComm.SerialPort;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.port.FPortProbe;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The serial port against a socat pty pair standing in for the cable: the port opens one end with its settings,
 * the test answers as the device on the other end; bytes both ways, counters, Rx/Tx watched; and a missing port.
 */
class FSerialPortTest {

    /** A view joined to the port. */
    private final FPortProbe mView = new FPortProbe();
    /**
     * Written by the listener and read in await conditions; |= latches them, so a short pulse is
     * not lost between checks.
     */
    private volatile boolean mRx, mTx;
    private Process mSocat;
    private Path mDir;
    private FSerialPort mPort;
    private SerialPort mDevice;

    /** @return a port like the port view makes it (state listener, 20 ms check), with settings saved and loaded again */
    private FSerialPort port(String pName) throws IOException {
        FNode tNode = new FNode("porttype");
        FSerialPortSettings tSaved = new FSerialPortSettings(tNode);
        tSaved.setPortName(pName);
        tSaved.setBaudRate(EBaudRates.BR_9600);
        tSaved.setRts(true);
        tSaved.setDtr(false);
        Path tFile = Files.createTempFile("serial", ".xml");
        tNode.save(tFile.toString());
        FNode tLoaded = new FNode("porttype");
        tLoaded.load(tFile.toString(), true);
        Files.delete(tFile);
        FSerialPortSettings tSettings = new FSerialPortSettings(tLoaded);
        assertEquals(pName, tSettings.getPortName());
        assertTrue(tSettings.isRts()); // saved as "true", read back as true
        assertFalse(tSettings.isDtr());
        mPort = new FSerialPort();
        mPort.addStateChangeListener(new ISerialPortStateChangeListener() {
            public void sigRxOverflow() {}
            public void sigDSR() {}
            public void sigCTS() {}
            public void sigCD() {}
            public void sigFrameErr() {}
            public void sigOverrun() {}
            public void sigParityErr() {}
            public void sigRing() {}
            public void sigBreak() {}
            public void sigRx(boolean pActive) { mRx |= pActive; }
            public void sigTx(boolean pActive) { mTx |= pActive; }
        });
        mPort.setStateChangeInterval(20);
        mPort.setSettings(tSettings);
        return mView.attach(mPort);
    }

    /** Starts socat with a pty pair linked as ttyA and ttyB in a fresh folder. */
    private void startCable() throws Exception {
        mDir = Files.createTempDirectory("ptys");
        try {
            // raw and echo=0 keep the ttys from echoing or changing bytes, so each end gets
            // exactly what the other writes; link gives each end a fixed name in the folder.
            mSocat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + mDir.resolve("ttyA"), "pty,raw,echo=0,link=" + mDir.resolve("ttyB"))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        } catch (IOException e) {
            // abort marks the test as skipped on hosts without socat.
            abort("socat is missing");
        }
        // socat makes the links after it starts, so the test waits until both exist.
        mView.await(() -> Files.exists(mDir.resolve("ttyA")) && Files.exists(mDir.resolve("ttyB")));
    }

    @AfterEach
    void tearDown() throws Exception {
        // Both serial ends are closed before socat stops, and socat has exited before the links
        // are removed.
        if (mPort != null) mPort.closePort();
        if (mDevice != null) mDevice.closePort();
        if (mSocat != null) mSocat.destroy();
        if (mSocat != null) mSocat.waitFor();
        // The empty name resolves to the folder itself, deleted last, once it is empty.
        if (mDir != null) for (String tName : new String[] { "ttyA", "ttyB", "" }) Files.deleteIfExists(mDir.resolve(tName));
    }

    @Test
    void serialPortTalksToTheDevice() throws Exception {
        startCable();
        // The port opens the real pty path the link points to, while the device opens through the
        // link.
        String tPty = Files.readSymbolicLink(mDir.resolve("ttyA")).toString(); // /dev/pts/N
        FSerialPort tPort = port(tPty);
        assertTrue(tPort.openPort());
        assertEquals(EBaudRates.BR_9600.getValue(), tPort.getBaudRate());

        mDevice = SerialPort.getCommPort(mDir.resolve("ttyB").toString()); // the device, through the link
        // Semi-blocking with 100 ms: readBytes returns as soon as any bytes arrive, or with none
        // after 100 ms, so the await loop below keeps polling.
        mDevice.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 100, 0);
        assertTrue(mDevice.openPort());
        // 10 is the byte count of $GPRMC,1\r\n.
        mDevice.writeBytes("$GPRMC,1\r\n".getBytes(), 10);
        mView.await(() -> mView.got().equals("$GPRMC,1\r\n") && mView.received() == 10 && mRx);

        mView.send("$PFAL,Cnf.Show\r\n");
        ByteArrayOutputStream tDeviceGot = new ByteArrayOutputStream();
        byte[] tBuffer = new byte[64];
        // One read may return only part of the line, so pieces are gathered until all 16 bytes of
        // the command are in.
        mView.await(() -> {
            int tCount = mDevice.readBytes(tBuffer, tBuffer.length);
            if (tCount > 0) tDeviceGot.write(tBuffer, 0, tCount);
            return tDeviceGot.size() >= 16;
        });
        assertEquals("$PFAL,Cnf.Show\r\n", tDeviceGot.toString());
        mView.await(() -> mView.sent() == 16 && mTx);

        tPort.closePort();
        assertFalse(tPort.portIsConnected());
    }

    @Test
    void missingPortIsReported() throws Exception {
        FSerialPort tPort = port("/dev/ttyNoSuchPort9");
        // A path with no device behind it makes openPort throw IOException.
        assertThrows(IOException.class, tPort::openPort);
        assertFalse(tPort.portIsConnected());
    }
}
