package de.jallefen.module.deviceserver.upload;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.jallefen.util.FBytes;
import de.jallefen.util.FCRC16;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * The device's side of an upload, for tests: reads <code>$PFAL:ID&lt;n&gt;,&lt;command&gt;</code> lines and the binary
 * data mode frames (<code>0xBA</code> length command id payload <code>0xEA</code>), writes the data into its flash and
 * answers each with a <code>$&lt;...&gt;</code> block (the CRC check with the flash's CRC16); it refuses the update state
 * request (no update to resume) and the command named to fail.
 */
public final class FUploadDevice {

    /** The commands read, binary ones as <code>BIN&lt;code&gt;</code> */
    public final List<String> mCommands = new CopyOnWriteArrayList<>();

    private final ByteArrayOutputStream mIn = new ByteArrayOutputStream();
    private final byte[] mFlash = new byte[0x20000];
    private final Consumer<byte[]> mOut;
    private final String mFailOn;
    private final Predicate<String> mAnswered;
    private int mFlashLength;

    /**
     * @param pOut where the answers go
     * @param pFailOn the command answered with <code>$ERROR</code>, <code>CRC</code> for a wrong CRC, or <code>null</code>
     * @param pAnswered which PFAL commands are answered (the others are read only)
     */
    public FUploadDevice(final Consumer<byte[]> pOut, final String pFailOn, final Predicate<String> pAnswered) {
        mOut = pOut;
        mFailOn = pFailOn;
        mAnswered = pAnswered;
    }

    /**
     * A device on a socket: it reads what comes in on a thread of its own and answers through the socket.
     *
     * @param pSocket the socket
     * @param pAnswered which PFAL commands are answered
     * @return the device
     * @throws IOException if the socket is closed
     */
    public static FUploadDevice onSocket(final Socket pSocket, final Predicate<String> pAnswered) throws IOException {
        final OutputStream tOut = pSocket.getOutputStream();
        final InputStream tIn = pSocket.getInputStream();
        final FUploadDevice tDevice = new FUploadDevice(tAnswer -> {
            try {
                tOut.write(tAnswer);
            } catch (final IOException tException) {
                throw new IllegalStateException(tException);
            }
        }, null, pAnswered);
        final Thread tReader = new Thread(() -> {
            final byte[] tBuffer = new byte[4096];
            try {
                for (int tCount; (tCount = tIn.read(tBuffer)) > 0;) {
                    tDevice.consume(tBuffer, tCount);
                }
            } catch (final IOException tClosed) {
                // the socket was closed
            }
        }, "device");
        tReader.setDaemon(true);
        tReader.start();
        return tDevice;
    }

    /**
     * @param pBytes bytes from the server
     * @param pLength their count
     */
    public synchronized void consume(final byte[] pBytes, final int pLength) {
        mIn.write(pBytes, 0, pLength);
        final byte[] tIn = mIn.toByteArray();
        int tPos = 0;
        while (tPos < tIn.length) {
            if (tIn[tPos] == (byte) 0xFF) {
                tPos++;
            } else if (tIn[tPos] == (byte) 0xBA) {
                if (tPos + 3 > tIn.length) {
                    break;
                }
                final boolean tWide = (tIn[tPos + 1] & 0x80) != 0;
                final int tHead = tWide ? 3 : 2;
                final int tLen = tWide ? ((tIn[tPos + 1] & 0x7F) << 8) | (tIn[tPos + 2] & 0xFF) : tIn[tPos + 1] & 0xFF;
                if (tPos + tHead + tLen + 1 > tIn.length) {
                    break;
                }
                assertEquals((byte) 0xEA, tIn[tPos + tHead + tLen]);
                final byte[] tFrame = new byte[tLen];
                System.arraycopy(tIn, tPos + tHead, tFrame, 0, tLen);
                tPos += tHead + tLen + 1;
                binary(tFrame);
            } else {
                final int tEnd = new String(tIn, tPos, tIn.length - tPos, StandardCharsets.ISO_8859_1).indexOf("\r\n");
                if (tEnd < 0) {
                    break;
                }
                final String tLine = new String(tIn, tPos, tEnd, StandardCharsets.ISO_8859_1);
                tPos += tEnd + 2;
                if (tLine.startsWith("$PFAL:ID")) {
                    pfal(tLine);
                }
            }
        }
        mIn.reset();
        mIn.write(tIn, tPos, tIn.length - tPos);
    }

    /**
     * @return the flash written so far
     */
    public synchronized byte[] flashed() {
        final byte[] tFlashed = new byte[mFlashLength];
        System.arraycopy(mFlash, 0, tFlashed, 0, mFlashLength);
        return tFlashed;
    }

    private void pfal(final String pLine) {
        final int tComma = pLine.indexOf(',');
        final String tId = pLine.substring("$PFAL:ID".length(), tComma);
        final String tCmd = pLine.substring(tComma + 1);
        mCommands.add(tCmd);
        final String tName = tCmd.split(",")[0];
        if (mAnswered.test(tName)) {
            answer(tId, tName, !tName.equals("SYS.RUpdate.State") && !tName.equals(mFailOn));
        }
    }

    private void binary(final byte[] pFrame) {
        final int tCmd = pFrame[0] & 0xFF;
        mCommands.add("BIN" + tCmd);
        if (tCmd == 0x03) {
            final int tOffset = ((pFrame[2] & 0xFF) << 8) | (pFrame[3] & 0xFF);
            System.arraycopy(pFrame, 4, mFlash, tOffset, pFrame.length - 4);
            mFlashLength = Math.max(mFlashLength, tOffset + pFrame.length - 4);
        }
        answer(Integer.toString(pFrame[1] & 0xFF), "BIN" + tCmd, !("BIN" + tCmd).equals(mFailOn));
    }

    private void answer(final String pId, final String pName, final boolean pOk) {
        final StringBuilder tB = new StringBuilder("$<").append(pName).append(">\r\n");
        if (pName.equals("BIN4")) {
            tB.append("$CRC=").append(FBytes.numToHex(FCRC16.doCRC16Cumul(0, mFlash, 0, mFlashLength)
                    ^ ("CRC".equals(mFailOn) ? 1 : 0), 16)).append("\r\n");
        }
        tB.append(pOk ? "$SUCCESS" : "$ERROR").append("\r\n$<end:").append(pId).append(">\r\n");
        mOut.accept(tB.toString().getBytes(StandardCharsets.ISO_8859_1));
    }
}
