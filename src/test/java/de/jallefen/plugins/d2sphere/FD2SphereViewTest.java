package de.jallefen.plugins.d2sphere;

import de.jallefen.com.FLink;
import de.jallefen.plugins.FTestApp;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The D2Sphere view opens through its action and its "Read" asks the device for each key of its settings text
 * (<code>Cnf.Get</code> of the server connection); the read/set worker it shares with the feature view is
 * FFeatureViewTest's.
 */
class FD2SphereViewTest {

    @AfterAll
    static void stopPlugins() {
        FTestApp.stopPlugins();
    }

    @Test
    @Timeout(60)
    void readAsksForEachSetting() throws Exception {
        FTestApp.ensure();
        FTestApp.plugin("d2sphere");
        FD2SphereView tView = (FD2SphereView) FTestApp.show("d2sphere_show");
        StringBuffer tSent = new StringBuffer();
        // StringBuffer is synchronized, so appends from the link's consumer and reads in the pump
        // loop see a consistent text; this fake device records only and never answers.
        FLink tDevice = new FLink(pBuffer -> {
            byte[] tBytes = new byte[pBuffer.remaining()];
            pBuffer.get(tBytes);
            tSent.append(new String(tBytes, StandardCharsets.ISO_8859_1));
        });
        tDevice.attach(tView.getControl().getDownlinks().get(0));
        try {
            FTestApp.click(tView, "Read");
            // The whole sent text must be exactly one Cnf.Get for TCP.CLIENT.CONNECT with a
            // two-digit hex checksum; any second command makes the match fail until the timeout.
            FTestApp.pumpUntil(() -> tSent.toString().matches("\\$PFAL:ID\\d+,Cnf\\.Get,TCP\\.CLIENT\\.CONNECT\\*[0-9A-F]{2}\\s*"));
        } finally {
            tView.dispose();
        }
    }
}
