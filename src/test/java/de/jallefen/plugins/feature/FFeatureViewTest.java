/*
 * Opens the feature view, attaches a fake device link to the view's first downlink and checks both
 * directions: Read fills the left text with the device's settings, and Set writes edited lines
 * back into the device's map. The fake device matches each incoming line against the PFAL pattern
 * and ignores anything else. It answers Show with every key in sorted order and Set with one
 * "written to flash" line, and it frames each answer as `$<Cnf.X>` … `$SUCCESS` `$<end:ID>`.
 * Answers are sent from a single-thread executor, and the test thread asserts on the shared
 * concurrent map.
 */
package de.jallefen.plugins.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jallefen.com.FDataConsumer;
import de.jallefen.com.FLink;
import de.jallefen.plugins.FTestApp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The feature view reads the device's features ("Read": Cnf.Show) and sets them ("Set": Cnf.Set): an FLink peer
 * attached to the view's down link plays the device with a small configuration, as the simulator answers.
 */
class FFeatureViewTest {

    /**
     * Group 1 is the command id, group 2 is Show or Set, and group 3 is the optional argument
     * after the comma; a star and two uppercase hex digits must close the line. For example,
     * "$PFAL:ID7,Cnf.Set,GPS.FIX=0*" plus two hex digits gives "7", "Set" and "GPS.FIX=0".
     */
    private static final Pattern sCommand = Pattern.compile("\\$PFAL:ID(\\d+),Cnf\\.(Show|Set)(?:,(.*))?\\*[0-9A-F]{2}");

    @AfterAll
    static void stopPlugins() {
        FTestApp.stopPlugins();
    }

    @Test
    @Timeout(60)
    void readAndSetFeatures() throws Exception {
        FTestApp.ensure();
        FTestApp.plugin("feature");
        FFeatureView tView = (FFeatureView) FTestApp.show("feature_show");
        Map<String, String> tConfig = new ConcurrentHashMap<>(Map.of("DEVICE.NAME", "FOX3_1", "GPS.FIX", "1"));
        ExecutorService tDeviceThread = Executors.newSingleThreadExecutor();
        FLink[] tDevice = new FLink[1];
        tDevice[0] = new FLink(new FDataConsumer() {
            @Override
            public void consume(org.apache.mina.core.buffer.IoBuffer pBuffer) {
                byte[] tBytes = new byte[pBuffer.remaining()];
                pBuffer.get(tBytes);
                // ISO-8859-1 maps each byte to one char. The trim drops the trailing CRLF, because
                // matches() must cover the whole string.
                Matcher tMatcher = sCommand.matcher(new String(tBytes, StandardCharsets.ISO_8859_1).trim());
                if (!tMatcher.matches()) {
                    return;
                }
                // The header echoes the command kind, so a Show answer starts with `$<Cnf.Show>`.
                StringBuilder tAnswer = new StringBuilder("$<Cnf." + tMatcher.group(2) + ">\r\n");
                if (tMatcher.group(2).equals("Show")) {
                    // Copying into a TreeMap sorts the keys, which gives the DEVICE.NAME, GPS.FIX
                    // order asserted after Read.
                    new TreeMap<>(tConfig).forEach((pKey, pValue) -> tAnswer.append('$').append(pKey).append('=').append(pValue).append("\r\n"));
                } else {
                    // A limit of 2 keeps any further '=' inside the value.
                    String[] tSet = tMatcher.group(3).split("=", 2);
                    tConfig.put(tSet[0], tSet[1]);
                    tAnswer.append('$').append(tSet[0]).append(" written to flash\r\n");
                }
                // The end tag carries the id from the request, so the view can match the answer to
                // its command.
                tAnswer.append("$SUCCESS\r\n$<end:").append(tMatcher.group(1)).append(">\r\n");
                // The reply is sent on the device thread, not inside consume.
                tDeviceThread.execute(() -> {
                    try {
                        tDevice[0].send(tAnswer.toString().getBytes(StandardCharsets.US_ASCII));
                    } catch (IOException tEx) {
                        throw new IllegalStateException(tEx);
                    }
                });
            }
        });
        tDevice[0].attach(tView.getControl().getDownlinks().get(0));
        FFeatureComposite tTexts = FTestApp.all(tView, FFeatureComposite.class).get(0);
        try {
            FTestApp.click(tView, "Read");
            // Blocks while pumping UI events until the answer's `$SUCCESS` line shows on the
            // right.
            FTestApp.pumpUntil(() -> tTexts.getTextRight().getText().contains("SUCCESS"));
            assertEquals(List.of("DEVICE.NAME=FOX3_1", "GPS.FIX=1"),
                    List.of(tTexts.getTextLeft().getText().trim().split("\\R")));

            // Two lines are edited. Waiting for the GPS.FIX confirmation and then comparing the
            // whole map proves that both lines reached the device.
            tTexts.getTextLeft().setText("DEVICE.NAME=TRUCK7\nGPS.FIX=0");
            FTestApp.click(tView, "Set");
            FTestApp.pumpUntil(() -> tTexts.getTextRight().getText().contains("GPS.FIX written to flash"));
            assertEquals(Map.of("DEVICE.NAME", "TRUCK7", "GPS.FIX", "0"), tConfig);
            // The right text reports each Set as the PFAL command followed by ": SUCCESS"; on
            // failure the assertion message shows the whole text.
            assertTrue(tTexts.getTextRight().getText().contains("$PFAL,Cnf.Set,DEVICE.NAME=TRUCK7: SUCCESS"),
                    tTexts.getTextRight().getText());
        } finally {
            // shutdownNow drops any reply still queued, so the device thread does not outlive the
            // test.
            tDeviceThread.shutdownNow();
            tView.dispose();
        }
    }
}
