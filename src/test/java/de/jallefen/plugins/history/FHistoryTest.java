/*
 * Runs the history view's download and clear jobs against a scripted device on loopback. An FLink
 * peer attached to the control's first down link collects the bytes the view sends and splits them
 * into CRLF lines. It records each $PFAL:ID command and answers it on a single background thread,
 * taking read answers from a queue filled before the download starts. A timer on the UI thread
 * records and closes each Success, Error or Information box; the tests wait on that list, then
 * check the commands sent and the saved file. JUnit builds a new instance per test, so the command
 * list, answer queue and SetRead template start fresh each time.
 */
package de.jallefen.plugins.history;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jallefen.com.FDataConsumer;
import de.jallefen.com.FLink;
import de.jallefen.plugins.FTestApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The history view's jobs against a device played on loopback: an FLink peer attached to the view's down link
 * answers the PFAL history commands the view sends (SetRead, Read in the chosen format, Clear) as a device does;
 * one download per branch of the writer (the text formats RMC, TEXT and USER share one).
 * The stored track has three positions: an absolute record and a differential one in the first binary block, a
 * differential record with a user text and an IO extension in the second.
 */
class FHistoryTest {

    /**
     * Matches a command line: group 1 is the id echoed back in the end marker, and group 2 is the
     * command text.
     */
    private static final Pattern sCommand = Pattern.compile("\\$PFAL:ID(\\d+),(.*)");

    /** 2025-01-01 12:00:00 UTC, 51.5 N 13.0 E, 100 m, 5 m/s, 90 degrees, fix with 7 satellites. */
    private static final byte[] sBlock1 = join(record(0x01, 1735732800, 515000000, 130000000, (short) 100, 500, 9000, 0x87),
            record(0x02, 10, 0b010, 1000, 2000, 5, 600, 18000, 0x88));
    /**
     * After its differential record, block 2 carries the user text and IO extension that the
     * converted output turns into the Hello and GPIOP lines.
     */
    private static final byte[] sBlock2 = join(record(0x02, 10, 0, 1000, 0, 0, 700, 27000, 0x05),
            new byte[] { 0x20, 5, 'H', 'e', 'l', 'l', 'o' }, new byte[] { 0x10, 0x01, 0x02 });

    /**
     * The RMC lines the records convert to, up to the checksum. For the first record, 51.5 N is
     * written as 51 degrees 30.0000 minutes, 5 m/s becomes 5 × 3600 / 1852 ≈ 9.72 knots, and the
     * date is written ddmmyy.
     */
    private static final String sRmc1 = "$GPRMC,120000.00,A,5130.0000,N,01300.0000,E,9.72,90.00,010125,,*";
    private static final String sRmc2 = "$GPRMC,120010.00,A,5130.0060,N,01259.9880,E,11.66,180.00,010125,,*";
    private static final String sRmc3 = "$GPRMC,120020.00,V,5130.0120,N,01259.9880,E,13.61,270.00,010125,,*";

    @TempDir
    Path mDir;

    private FHistoryView mView;
    private FHistoryControl mControl;
    private FLink mDevice;
    /**
     * Runs the device's answers in arrival order, off the thread that delivers the view's bytes.
     */
    private final ExecutorService mDeviceThread = Executors.newSingleThreadExecutor();
    /**
     * Bytes from the view not yet ended by CRLF; a command split across deliveries is completed by
     * the next one.
     */
    private final StringBuilder mInput = new StringBuilder();
    /**
     * Copy-on-write lists, which the test reads while callbacks on other threads add to them.
     */
    private final List<String> mCommands = new CopyOnWriteArrayList<>();
    private final List<String> mDialogs = new CopyOnWriteArrayList<>();
    /** The device's answers to the read commands, in turn. */
    private final Deque<byte[]> mReads = new ArrayDeque<>();
    /**
     * The SetRead answer line; download fills %d with the announced size, and other tests set a
     * line of their own.
     */
    private String mSetRead = "$%d Bytes (0 KB) estimated";
    /**
     * When set, the device records commands but never answers them.
     */
    private boolean mMute;

    @AfterAll
    static void stopPlugins() {
        FTestApp.stopPlugins();
    }

    @BeforeEach
    void open() {
        FTestApp.ensure();
        FTestApp.plugin("history");
        mView = (FHistoryView) FTestApp.show("history_show");
        mControl = (FHistoryControl) mView.getControl();
        mDevice = new FLink(new FDataConsumer() {
            @Override
            public void consume(org.apache.mina.core.buffer.IoBuffer pBuffer) {
                byte[] tBytes = new byte[pBuffer.remaining()];
                pBuffer.get(tBytes);
                mInput.append(new String(tBytes, StandardCharsets.ISO_8859_1));
                // ISO-8859-1 turns each byte into one char. The loop handles each complete line
                // and then deletes it together with its CRLF; lines that do not match the command
                // pattern are dropped.
                for (int tEnd; (tEnd = mInput.indexOf("\r\n")) >= 0; mInput.delete(0, tEnd + 2)) {
                    Matcher tMatcher = sCommand.matcher(mInput.substring(0, tEnd));
                    if (tMatcher.matches()) {
                        mCommands.add(tMatcher.group(2));
                        long tId = Long.parseLong(tMatcher.group(1));
                        String tCmd = tMatcher.group(2);
                        // The id and command are held in locals, so the queued answer uses this
                        // line's values; the answer is sent asynchronously.
                        mDeviceThread.execute(() -> answer(tId, tCmd));
                    }
                }
            }
        });
        // Linking to the first down link lets the peer see the view's commands and feed answers
        // back.
        mDevice.attach(mControl.getDownlinks().get(0));
        watchDialogs();
    }

    @AfterEach
    void close() {
        // Stops the device thread, dropping any queued answers, before the view is disposed.
        mDeviceThread.shutdownNow();
        mView.dispose();
    }

    @Test
    @Timeout(60)
    void binaryIsSavedAsTheDeviceSentIt() throws Exception {
        // Two read answers, the second marked as last; the file must hold only the block bytes,
        // without headers, length bytes or line ends.
        byte[] tFile = download(EDownloadFormat.BINARY, "bin", binRead(sBlock1, false), binRead(sBlock2, true));
        assertArrayEquals(join(sBlock1, sBlock2), tFile);
    }

    @Test
    @Timeout(60)
    void binaryConvertedGivesOneRmcPerEntryWithUserTextAndIo() throws Exception {
        // The device is still asked for binary (fmt=bin); the conversion to RMC lines happens on
        // the receiving side.
        String tFile = new String(download(EDownloadFormat.BIN_CONVERT, "bin", binRead(sBlock1, false), binRead(sBlock2, true)),
                StandardCharsets.US_ASCII);
        String[] tLines = tFile.split("\r\n");
        // Three RMC lines, one per position, then the user text and the IO line, all separated by
        // CRLF.
        assertEquals(5, tLines.length, tFile);
        // startsWith leaves the checksum after * unchecked.
        assertTrue(tLines[0].startsWith(sRmc1), tFile);
        assertTrue(tLines[1].startsWith(sRmc2), tFile);
        assertTrue(tLines[2].startsWith(sRmc3), tFile);
        assertEquals("Hello", tLines[3]);
        assertEquals("GPIOP,10000000,01000000", tLines[4]);
    }

    @Test
    @Timeout(60)
    void kmlHoldsTheTrack() throws Exception {
        String tFile = new String(download(EDownloadFormat.KML, "bin", binRead(sBlock1, false), binRead(sBlock2, true)),
                StandardCharsets.UTF_8);
        // Accepts the kml root element with or without a namespace prefix.
        assertTrue(tFile.matches("(?s).*<(\\w+:)?kml .*"), tFile);
        assertEquals(3, tFile.split("<(\\w+:)?LineString>", -1).length, tFile); // one line per block
        // Coordinates are written lon,lat,alt; the first block's line starts at the absolute
        // record's 13.0, 51.5 and 100 m.
        assertTrue(tFile.contains("coordinates>13.0,51.5,100.0 12.9998,51.5001,105.0<"), tFile);
        // The second block's line starts with a latitude that may carry further digits, which the
        // regex accepts after 51.50019999.
        assertTrue(tFile.matches("(?s).*coordinates>12\\.9998,51\\.50019999\\d*,105\\.0<.*"), tFile);
    }

    @Test
    @Timeout(60)
    void rmcIsSavedAsTheDeviceSentIt() throws Exception {
        // Text reads carry the sentences as lines, and their checksums 00, 11 and 22 are kept as
        // sent.
        String tFile = new String(download(EDownloadFormat.RMC, "rmc", textRead(false, sRmc1 + "00", sRmc2 + "11"),
                textRead(true, sRmc3 + "22")), StandardCharsets.US_ASCII);
        // \Q...\E quotes the sentences, \R allows any line break, and (?s) lets the tail match
        // whatever follows.
        assertTrue(tFile.matches("(?s)\\Q" + sRmc1 + "00\\E\\R\\Q" + sRmc2 + "11\\E\\R\\Q" + sRmc3 + "22\\E\\R.*"), tFile);
    }

    @Test
    @Timeout(60)
    void emptyHistoryIsReported() throws Exception {
        // A SetRead answer announcing 0 bytes ends the job before any read.
        mSetRead = "$0 Bytes (0 KB) estimated";
        mControl.setDownloadFile(mDir.resolve("empty.txt").toFile());
        mControl.downloadHistory();
        FTestApp.pumpUntil(() -> !mDialogs.isEmpty());
        assertEquals("Information: History is empty!", mDialogs.get(0));
        // Only SetRead went down, so no read was asked for.
        assertEquals(List.of("GPS.History.SetRead,all"), mCommands);
    }

    @Test
    @Timeout(60)
    void clearGoesDownAndItsAnswerIsShown() {
        // Clear goes out in lower case, and the plain echo from answer becomes the success box.
        mControl.clearHistory();
        FTestApp.pumpUntil(() -> !mDialogs.isEmpty());
        assertEquals(List.of("gps.history.clear"), mCommands);
        assertEquals("Success: History successfully cleared", mDialogs.get(0));
    }

    @Test
    @Timeout(60)
    void noAnswerIsReportedAsError() {
        // The device stays silent, so the job runs into the time-out set below.
        mMute = true;
        File tFile = mDir.resolve("none.txt").toFile();
        mControl.setDownloadFile(tFile);
        mControl.getConfigModule().setSleep(300); // the command handler's time-out
        try {
            mControl.downloadHistory();
            // Waits up to 40 s with an explicit loop and stops as soon as a dialog appears.
            long tEnd = System.currentTimeMillis() + 40000;
            while (mDialogs.isEmpty() && System.currentTimeMillis() < tEnd) {
                FTestApp.pump();
            }
        } finally {
            // Puts 15000 back even when the wait throws.
            mControl.getConfigModule().setSleep(15000);
        }
        assertEquals(List.of("GPS.History.SetRead,all"), mCommands);
        assertTrue(mDialogs.get(0).startsWith("Error: Error occured while downloading history."), mDialogs.toString());
        // A failed download leaves no file behind.
        assertFalse(tFile.exists());
    }

    /** Downloads in a format into a file and returns what the file holds. */
    private byte[] download(EDownloadFormat pFormat, String pFmt, byte[]... pReads) throws IOException {
        int tSize = 0;
        for (byte[] tRead : pReads) {
            mReads.add(tRead);
        }
        // For BINARY the true block total is announced: 20 + 13 for block 1 plus 13 + 7 + 3 for
        // block 2 gives 56 bytes. The other formats announce 120.
        tSize = pFormat == EDownloadFormat.BINARY ? sBlock1.length + sBlock2.length : 120;
        // Replaces the %d of the fresh template with the size.
        mSetRead = String.format(mSetRead, tSize);
        mView.setDownloadType(pFormat);
        File tFile = mDir.resolve("history." + pFmt).toFile();
        mControl.setDownloadFile(tFile);
        mControl.downloadHistory();
        FTestApp.pumpUntil(() -> !mDialogs.isEmpty());
        assertEquals("Success: History successfully downloaded", mDialogs.get(0));
        assertEquals("GPS.History.SetRead,all", mCommands.get(0));
        // One SetRead plus one read per queued answer; the last answer's completion line ends the
        // reads.
        assertEquals(pReads.length + 1, mCommands.size(), mCommands.toString());
        for (String tCmd : mCommands.subList(1, mCommands.size())) {
            // Each read asks for the device-side format name passed in, which is bin for BINARY,
            // BIN_CONVERT and KML.
            assertEquals("gps.history.read,fmt=" + pFmt, tCmd);
        }
        return Files.readAllBytes(tFile.toPath());
    }

    /** The device's side: answers a command as the code parses it. */
    private void answer(long pId, String pCmd) {
        if (mMute) {
            return;
        }
        try {
            byte[] tAnswer;
            // Every answer ends with $SUCCESS and an end marker carrying the command's id.
            String tEnd = "$SUCCESS\r\n$<end:" + pId + ">\r\n";
            if (pCmd.startsWith("GPS.History.SetRead")) {
                tAnswer = ("$<GPS.History.SetRead>\r\n" + mSetRead + "\r\n" + tEnd).getBytes(StandardCharsets.US_ASCII);
            } else if (pCmd.startsWith("gps.history.read")) {
                // Read answers are taken from the queue in order, one per read command.
                tAnswer = join(mReads.poll(), tEnd.getBytes(StandardCharsets.US_ASCII));
            } else {
                // Any other command, such as clear, is echoed as $<command> and then ended.
                tAnswer = ("$<" + pCmd + ">\r\n" + tEnd).getBytes(StandardCharsets.US_ASCII);
            }
            mDevice.send(tAnswer);
        } catch (IOException tEx) {
            // Wraps the checked IOException from send, which then surfaces on the device thread.
            throw new IllegalStateException(tEx);
        }
    }

    /** A binary read answer: header line, 16 bit length, the block, CRLF (and the completion line after the last). */
    private static byte[] binRead(byte[] pBlock, boolean pLast) {
        // The length goes high byte first; sBlock1's 33 bytes give 0x00 and 0x21.
        return join("$<gps.history.read>\r\n".getBytes(StandardCharsets.US_ASCII),
                new byte[] { (byte) (pBlock.length >> 8), (byte) pBlock.length }, pBlock,
                ("\r\n" + (pLast ? "$readout completed\r\n" : "")).getBytes(StandardCharsets.US_ASCII));
    }

    /** A text read answer: header line, the entries (and the completion line after the last). */
    private static byte[] textRead(boolean pLast, String... pLines) {
        StringBuilder tAnswer = new StringBuilder("$<gps.history.read>\r\n");
        for (String tLine : pLines) {
            tAnswer.append(tLine).append("\r\n");
        }
        // Only the last answer carries the completion line, after which the view sends no further
        // read.
        if (pLast) {
            tAnswer.append("$readout completed\r\n");
        }
        return tAnswer.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** An absolute (0x01) or differential (0x02) history record. */
    private static byte[] record(int pType, long pTime, long pSignsOrLat, long pLatOrLon, long pLonOrAlt, int... pRest) {
        // 20 bytes fit the larger, absolute record; a ByteBuffer is big-endian by default.
        ByteBuffer tBuffer = ByteBuffer.allocate(20);
        tBuffer.put((byte) pType);
        if (pType == 0x01) {
            // Absolute layout: type, then 4-byte time, latitude and longitude, a 2-byte altitude,
            // two 2-byte values and a byte from pRest, 20 bytes in all.
            tBuffer.putInt((int) pTime).putInt((int) pSignsOrLat).putInt((int) pLatOrLon).putShort((short) pLonOrAlt);
            tBuffer.putShort((short) pRest[0]).putShort((short) pRest[1]).put((byte) pRest[2]);
        } else {
            // Differential layout: type, 1-byte time and signs, 2-byte latitude and longitude,
            // then a byte, two shorts and a byte from pRest, 13 bytes in all.
            tBuffer.put((byte) pTime).put((byte) pSignsOrLat).putShort((short) pLatOrLon).putShort((short) pLonOrAlt);
            tBuffer.put((byte) pRest[0]).putShort((short) pRest[1]).putShort((short) pRest[2]).put((byte) pRest[3]);
        }
        // Copies out only the bytes written, so a differential record is 13 bytes long, not 20.
        byte[] tRecord = new byte[tBuffer.position()];
        tBuffer.flip().get(tRecord);
        return tRecord;
    }

    private static byte[] join(byte[]... pParts) {
        ByteArrayOutputStream tOut = new ByteArrayOutputStream();
        for (byte[] tPart : pParts) {
            tOut.writeBytes(tPart);
        }
        return tOut.toByteArray();
    }

    /** Notes the text of each message box the view opens and closes it, as the user's OK does. */
    private void watchDialogs() {
        // Runs every 50 ms on the UI thread and reschedules itself until the view is disposed.
        Display tDisplay = Display.getDefault();
        tDisplay.timerExec(50, new Runnable() {
            @Override
            public void run() {
                if (mView.isDisposed()) {
                    return;
                }
                for (Shell tShell : tDisplay.getShells()) {
                    // Visible shells titled Success, Error or Information count as the view's
                    // message boxes.
                    if (tShell.isVisible() && tShell.getText().matches("Success|Error|Information")) {
                        // The texts of all labels follow the title and a colon, joined without
                        // separators.
                        StringBuilder tText = new StringBuilder(tShell.getText()).append(": ");
                        for (Label tLabel : FTestApp.all(tShell, Label.class)) {
                            tText.append(tLabel.getText());
                        }
                        mDialogs.add(tText.toString());
                        tShell.close();
                    }
                }
                tDisplay.timerExec(50, this);
            }
        });
    }
}
