/*
 * Tests the logger view opened through its action, with one tapping FLink attached to the first
 * downlink (device side) and one to the first uplink (view side). Each tap collects, in its own
 * byte buffer, whatever the logger sends toward that side. The tests send lines through the taps,
 * pump the SWT event loop, and then compare both buffers and the log file. The log file is set as
 * the file dialog would set it, and the view's private setState is called to apply it. Each test
 * gets a fresh view in a fresh temporary directory.
 */
package de.jallefen.plugins.logger;

import static de.jallefen.plugins.FTestApp.get;
import static de.jallefen.plugins.FTestApp.pump;
import static de.jallefen.plugins.FTestApp.pumpUntil;
import static de.jallefen.plugins.FTestApp.select;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jallefen.com.FLink;
import de.jallefen.plugins.FTestApp;
import de.jallefen.view.widgets.FView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The logger opened through its action, between a device stand-in (on its downlink, where a port would be) and a
 * view stand-in (on its uplink, where a terminal would be): recording writes both directions to the log file with
 * timestamp and RX/TX mark; the player replays a log onto the views' side with delay, pause and single steps.
 */
class FLoggerTest {
    private FView mView;
    private FLoggerControl mControl;
    /**
     * What the logger forwards toward the device; mAtViews holds what it forwards toward the
     * views.
     */
    private final ByteArrayOutputStream mAtDevice = new ByteArrayOutputStream();
    private final ByteArrayOutputStream mAtViews = new ByteArrayOutputStream();
    private FLink mDevice;
    private FLink mViews;

    @TempDir
    Path mDir;

    @AfterAll
    static void stopPlugins() {
        FTestApp.stopPlugins();
    }

    /**
     * The consumer copies the remaining bytes and appends them while holding the buffer's lock;
     * text takes the same lock, so a read never sees half an append.
     */
    private static FLink tap(ByteArrayOutputStream pInto) {
        return new FLink(pBuffer -> {
            byte[] tBytes = new byte[pBuffer.remaining()];
            pBuffer.get(tBytes);
            synchronized (pInto) {
                pInto.writeBytes(tBytes);
            }
        });
    }

    private static String text(ByteArrayOutputStream pFrom) {
        synchronized (pFrom) {
            return pFrom.toString(StandardCharsets.ISO_8859_1);
        }
    }

    /**
     * ISO-8859-1 maps each character to one byte, so the ASCII test lines come back unchanged from
     * text.
     */
    private static byte[] bytes(String pText) {
        return pText.getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Toggle tool buttons are switched through select, which flips their state; plain buttons get
     * a Selection event followed by a pump so their handlers finish.
     */
    private static void click(Button pButton) {
        if ((pButton.getStyle() & SWT.TOGGLE) != 0) {
            select(pButton, !pButton.getSelection());
        } else {
            pButton.notifyListeners(SWT.Selection, new Event());
            pump();
        }
    }

    @BeforeEach
    void open() {
        FTestApp.ensure();
        FTestApp.plugin("logger");
        mView = FTestApp.show("logger_show");
        mControl = (FLoggerControl) mView.getControl();
        mDevice = tap(mAtDevice);
        mViews = tap(mAtViews);
        // The control's first downlink is where a port would be; the tap there plays the device,
        // and the uplink tap plays the views.
        mControl.getDownlinks().get(0).attach(mDevice);
        mControl.getUplinks().get(0).attach(mViews);
    }

    @AfterEach
    void close() {
        // A test may already have disposed the view, and disposing it twice would fail.
        if (!mView.isDisposed()) {
            mView.dispose();
        }
    }

    /** The log file as the file dialog's choice sets it. */
    private void useLogFile(File pFile) throws Exception {
        mControl.setLogFile(pFile);
        // setState is private; it is invoked reflectively so the view picks up the new file as
        // after a dialog choice.
        Method tSetState = FLoggerView.class.getDeclaredMethod("setState");
        tSetState.setAccessible(true);
        tSetState.invoke(mView);
    }

    @Test
    @Timeout(30)
    void recordsBothDirectionsWithTimeAndMarks() throws Exception {
        File tLog = mDir.resolve("record.log").toFile();
        useLogFile(tLog);
        click(get(mView, "mToolRecord"));
        assertTrue(mControl.isLogging());

        // Two lines come from the device and one from the views, interleaved, to check both
        // directions and their order in the log.
        mDevice.send(bytes("$GPRMC,120000.000,A,4807.038,N,01131.000,E,0.0,0.0,101226,,*00\r\n"));
        mViews.send(bytes("$PFAL,Cnf.Show\r\n"));
        mDevice.send(bytes("$SUCCESS\r\n"));
        pump();
        /* passed on while recorded */
        assertEquals("$PFAL,Cnf.Show\r\n", text(mAtDevice));
        assertEquals("$GPRMC,120000.000,A,4807.038,N,01131.000,E,0.0,0.0,101226,,*00\r\n$SUCCESS\r\n", text(mAtViews));

        /* without timestamp and marks as the two check boxes choose */
        for (Button tCheck : FTestApp.all(mView, Button.class)) {
            if (tCheck.getText().startsWith("Add timestamp") || tCheck.getText().startsWith("Log RXTX")) {
                select(tCheck, false);
            }
        }
        mDevice.send(bytes("$GPIOP,0,0\r\n"));
        pump();

        click(get(mView, "mToolStop"));
        assertTrue(!mControl.isLogging());
        // Sent after Stop, so it is forwarded but must not show up in the file.
        mDevice.send(bytes("$not recorded\r\n"));
        pump();
        List<String> tLines = Files.readAllLines(tLog.toPath(), StandardCharsets.UTF_8);
        // Expected: three marked lines, then the plain $GPIOP line; the unrecorded line is absent.
        // Device-originated lines carry TX and the views' line carries RX.
        assertEquals(4, tLines.size(), tLines.toString());
        // A date and time followed by " >", which precedes the mark in each line.
        String tTime = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d >";
        assertTrue(tLines.get(0).matches(tTime + "TX >\\$GPRMC,120000\\.000,.*\\*00"), tLines.get(0));
        assertTrue(tLines.get(1).matches(tTime + "RX >\\$PFAL,Cnf\\.Show"), tLines.get(1));
        assertTrue(tLines.get(2).matches(tTime + "TX >\\$SUCCESS"), tLines.get(2));
        assertEquals("$GPIOP,0,0", tLines.get(3));
    }

    @Test
    @Timeout(30)
    void replaysALogWithDelayPauseAndStep() throws Exception {
        File tLog = mDir.resolve("replay.log").toFile();
        Files.writeString(tLog.toPath(), "$L1\r\n$L2\r\n$L3\r\n$L4\r\n$L5\r\n$L6\r\n");
        useLogFile(tLog);
        Spinner tDelay = get(mView, "mTimeoutSpinner");
        tDelay.setSelection(300);
        // Setting the selection alone fires no listener, so the event is sent by hand for the 300
        // ms delay to take effect.
        tDelay.notifyListeners(SWT.Selection, new Event());

        click(get(mView, "mToolPlay"));
        // Waiting for $L2 shows that playback runs; pausing then may still let one more line
        // through, hence the pumps and the startsWith check.
        pumpUntil(() -> text(mAtViews).contains("$L2\r\n"));
        click(get(mView, "mToolPause"));
        pump();
        pump();
        pump();
        pump();
        String tPaused = text(mAtViews);
        assertTrue(tPaused.startsWith("$L1\r\n$L2\r\n"), tPaused);
        // 700 ms covers more than two 300 ms delays, so a player that was still running would have
        // sent more lines.
        Thread.sleep(700);
        pump();
        assertEquals(tPaused, text(mAtViews)); // nothing more while paused
        // The slider position must equal the number of lines sent so far.
        int tSent = tPaused.split("\r\n").length;
        Scale tSlider = get(mView, "mToolSlider");
        assertEquals(tSent, tSlider.getSelection());

        // One step sends exactly the next line and moves the slider by one.
        click(get(mView, "mToolStepForward"));
        pump();
        assertEquals(tPaused + "$L" + (tSent + 1) + "\r\n", text(mAtViews));
        assertEquals(tSent + 1, tSlider.getSelection());

        click(get(mView, "mToolPlay"));
        pumpUntil(() -> text(mAtViews).endsWith("$L6\r\n"));
        assertEquals("$L1\r\n$L2\r\n$L3\r\n$L4\r\n$L5\r\n$L6\r\n", text(mAtViews));
        assertEquals("", text(mAtDevice)); // a replay goes to the views, not back to the device
    }

    @Test
    @Timeout(30)
    void logsOnlyFilteredStringsAndPassesAllOn() throws Exception {
        File tLog = mDir.resolve("filter.log").toFile();
        useLogFile(tLog);
        ((Text) get(mView, "mFilterText")).setText("GPRMC");
        ((FLoggerView) mView).setFilter("GPRMC");
        click(get(mView, "mToolRecord"));

        mDevice.send(bytes("$GPRMC,120000.000,A,4807.038,N,01131.000,E,0.0,0.0,101226,,*00\r\n"));
        mDevice.send(bytes("$SUCCESS\r\n"));
        pump();
        assertEquals("$GPRMC,120000.000,A,4807.038,N,01131.000,E,0.0,0.0,101226,,*00\r\n$SUCCESS\r\n", text(mAtViews));
        click(get(mView, "mToolStop"));
        List<String> tLines = Files.readAllLines(tLog.toPath(), StandardCharsets.UTF_8);
        // Both lines were forwarded, but only the line matching the filter was written.
        assertEquals(1, tLines.size(), tLines.toString());
        assertTrue(tLines.get(0).contains("$GPRMC"), tLines.get(0));
    }

    @Test
    @Timeout(30)
    void passesStringsOnWhileNotRecording() throws Exception {
        // With no recording, lines still pass through in both directions.
        assertTrue(!mControl.isLogging());
        mViews.send(bytes("$PFAL,Cnf.Show\r\n"));
        mDevice.send(bytes("$SUCCESS\r\n"));
        pump();
        assertEquals("$PFAL,Cnf.Show\r\n", text(mAtDevice));
        assertEquals("$SUCCESS\r\n", text(mAtViews));
    }
}
