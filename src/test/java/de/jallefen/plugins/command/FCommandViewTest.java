/*
 * Checks that the command view's buttons send their commands down its link. An FLink on the down
 * link plays the device: it records every chunk it receives, parses PFAL commands with sCommand,
 * and answers each one from a worker thread with a reply that echoes the command and its ID. After
 * the secured tab is built, two button clicks must yield the two upload commands in order. A third
 * click must yield a 21-byte binary frame with a fixed 4-byte start.
 */
package de.jallefen.plugins.command;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.jallefen.com.FDataConsumer;
import de.jallefen.com.FLink;
import de.jallefen.plugins.FTestApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The command view's buttons send their PFAL and binary commands down the linked port: an FLink peer attached to
 * the view's down link plays the device and answers each PFAL command.
 */
class FCommandViewTest {

    /**
     * Group 1 is the ID digits and group 2 the command; "$PFAL:ID7,File.Stopupload,1*3C" gives "7"
     * and "File.Stopupload,1". The checksum is matched but not verified, and a chunk holding two
     * commands does not match.
     */
    private static final Pattern sCommand = Pattern.compile("\\$PFAL:ID(\\d+),(.*)\\*[0-9A-F]{2}");

    @AfterAll
    static void stopPlugins() {
        FTestApp.stopPlugins();
    }

    @Test
    @Timeout(60)
    void buttonsSendTheirCommandsDownTheLink() throws Exception {
        FTestApp.ensure();
        FTestApp.plugin("command");
        FCommandView tView = (FCommandView) FTestApp.show("command_show");
        FCommandControl tControl = (FCommandControl) tView.getControl();
        // Answers are sent from this single thread, outside consume and in the order the commands
        // came in.
        ExecutorService tDeviceThread = Executors.newSingleThreadExecutor();
        ByteArrayOutputStream tReceived = new ByteArrayOutputStream();
        List<String> tCommands = new CopyOnWriteArrayList<>();
        // A one-element array lets the anonymous consumer reach the link that is still being
        // constructed.
        FLink[] tDevice = new FLink[1];
        tDevice[0] = new FLink(new FDataConsumer() {
            @Override
            public void consume(org.apache.mina.core.buffer.IoBuffer pBuffer) {
                byte[] tBytes = new byte[pBuffer.remaining()];
                pBuffer.get(tBytes);
                tReceived.writeBytes(tBytes);
                // ISO-8859-1 maps each byte to one char, so binary frames decode without error;
                // trim drops the CR LF that matches() would reject.
                Matcher tMatcher = sCommand.matcher(new String(tBytes, StandardCharsets.ISO_8859_1).trim());
                if (tMatcher.matches()) {
                    tCommands.add(tMatcher.group(2));
                    String tAnswer = "$<" + tMatcher.group(2) + ">\r\n$SUCCESS\r\n$<end:" + tMatcher.group(1) + ">\r\n";
                    tDeviceThread.execute(() -> {
                        try {
                            tDevice[0].send(tAnswer.getBytes(StandardCharsets.US_ASCII));
                        } catch (IOException tEx) {
                            throw new IllegalStateException(tEx);
                        }
                    });
                }
            }
        });
        tDevice[0].attach(tControl.getDownlinks().get(0));
        try {
            tView.mLoginOK = true; // as a granted login does
            tView.initSectab();
            FTestApp.click(tView, "Acme Upload 1 64k");
            FTestApp.click(tView, "Stop Upload Slot 1");
            // The list is a CopyOnWriteArrayList because consume may run on a thread other than
            // the test's.
            assertEquals(List.of("File.Startupload,1", "File.Stopupload,1"), tCommands);

            // The buffer is cleared so that only the frame sent by the decrypt button is measured.
            tReceived.reset();
            FTestApp.click(tView, "Acme Decrypt");
            byte[] tFrame = tReceived.toByteArray();
            assertEquals(21, tFrame.length);
            assertArrayEquals(new byte[] { 0x12, 0x10, 0x00, (byte) 0xCE }, Arrays.copyOf(tFrame, 4));
        } finally {
            // Queued answers are dropped and the view is disposed even when an assertion has
            // failed.
            tDeviceThread.shutdownNow();
            tView.dispose();
        }
    }
}
