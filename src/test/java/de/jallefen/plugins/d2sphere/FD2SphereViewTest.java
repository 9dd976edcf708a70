package de.jallefen.plugins.d2sphere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jallefen.com.FDataConsumer;
import de.jallefen.com.FLink;
import de.jallefen.plugins.FTestApp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The D2Sphere view reads the device's D2Sphere settings ("Read": Cnf.Get of each key) and sets them
 * ("Set": Cnf.Set): an FLink peer attached to the view's down link plays the device with a small configuration,
 * as the simulator answers.
 */
class FD2SphereViewTest {

    private static final Pattern sCommand = Pattern.compile("\\$PFAL:ID(\\d+),Cnf\\.(Get|Set)(?:,(.*))?\\*[0-9A-F]{2}");

    @AfterAll
    static void stopPlugins() {
        FTestApp.stopPlugins();
    }

    @Test
    @Timeout(60)
    void readAndSetFeatures() throws Exception {
        FTestApp.ensure();
        FTestApp.plugin("d2sphere");
        FD2SphereView tView = (FD2SphereView) FTestApp.show("d2sphere_show");
        Map<String, String> tConfig = new ConcurrentHashMap<>(Map.of("TCP.CLIENT.CONNECT", "0,d2sphere.example,9399", "DEVICE.NAME", "FOX3_1"));
        ExecutorService tDeviceThread = Executors.newSingleThreadExecutor();
        FLink[] tDevice = new FLink[1];
        tDevice[0] = new FLink(new FDataConsumer() {
            @Override
            public void consume(org.apache.mina.core.buffer.IoBuffer pBuffer) {
                byte[] tBytes = new byte[pBuffer.remaining()];
                pBuffer.get(tBytes);
                Matcher tMatcher = sCommand.matcher(new String(tBytes, StandardCharsets.ISO_8859_1).trim());
                if (!tMatcher.matches()) {
                    return;
                }
                StringBuilder tAnswer = new StringBuilder("$<Cnf." + tMatcher.group(2) + ">\r\n");
                if (tMatcher.group(2).equals("Get")) {
                    tAnswer.append('$').append(tMatcher.group(3)).append('=').append(tConfig.get(tMatcher.group(3))).append("\r\n");
                } else {
                    String[] tSet = tMatcher.group(3).split("=", 2);
                    tConfig.put(tSet[0], tSet[1]);
                    tAnswer.append('$').append(tSet[0]).append(" written to flash\r\n");
                }
                tAnswer.append("$SUCCESS\r\n$<end:").append(tMatcher.group(1)).append(">\r\n");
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
        try {
            click(tView, "Read");
            FTestApp.pumpUntil(() -> tView.getComposite().getTextRight().getText().contains("SUCCESS"));
            assertEquals(List.of("TCP.CLIENT.CONNECT=0,d2sphere.example,9399"),
                    List.of(tView.getComposite().getTextLeft().getText().trim().split("\\R")));

            tView.getComposite().getTextLeft().setText("TCP.CLIENT.CONNECT=1,127.0.0.1,4444\nDEVICE.NAME");
            click(tView, "Set");
            FTestApp.pumpUntil(() -> tView.getComposite().getTextRight().getText().contains("TCP.CLIENT.CONNECT written to flash"));
            assertEquals(Map.of("TCP.CLIENT.CONNECT", "1,127.0.0.1,4444", "DEVICE.NAME", "FOX3_1"), tConfig);
            assertTrue(tView.getComposite().getTextRight().getText().contains("$PFAL,Cnf.Set,TCP.CLIENT.CONNECT=1,127.0.0.1,4444: SUCCESS"),
                    tView.getComposite().getTextRight().getText());
        } finally {
            tDeviceThread.shutdownNow();
            tView.dispose();
        }
    }

    private static void click(FD2SphereView pView, String pText) {
        Button tButton = FTestApp.all(pView, Button.class).stream().filter(pB -> pText.equals(pB.getText())).findFirst()
                .orElseThrow();
        tButton.notifyListeners(SWT.Selection, new Event());
        FTestApp.pump();
    }
}
