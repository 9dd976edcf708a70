package de.jallefen.plugins.map;

import static de.jallefen.plugins.FTestApp.pumpUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.jallefen.com.FLink;
import de.jallefen.plugins.FTestApp;
import de.jallefen.plugins.map.google.FGoogleMapsView;
import de.jallefen.view.widgets.FView;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.eclipse.swt.browser.Browser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The map view opened by its action draws the valid $GPRMC positions fed through a link on its local page; an
 * invalid ("V") and an unreadable line are not drawn as positions, the invalid one is shown as a marker on demand.
 */
class FGoogleMapsTest {

    @AfterAll
    static void stopPlugins() {
        FTestApp.stopPlugins();
    }

    @Test
    @Timeout(60)
    void gprmcPositionsAreDrawnOnThePage() throws Exception {
        FTestApp.ensure();
        FTestApp.plugin("googlemaps");
        FView tView = FTestApp.show("googlemaps_show");
        try {
            List<Browser> tBrowsers = FTestApp.all(tView, Browser.class);
            // Without WebKitGTK the view has no Browser, so the test is skipped rather than
            // failed.
            Assumptions.assumeFalse(tBrowsers.isEmpty(), "no SWT Browser (WebKitGTK missing)");
            Browser tBrowser = tBrowsers.get(0);
            // The page's script loads after the Browser exists; until showSinglePosition is a
            // function, no position can be drawn and track may not exist.
            pumpUntil(() -> Boolean.TRUE.equals(tBrowser.evaluate("return typeof showSinglePosition == 'function'")));

            FLink tFeed = new FLink();
            tFeed.attach(tView.getControl().getDownlinks().get(0));
            tFeed.send(("$GPRMC,120000,A,5055.0000,N,01135.0000,E,,,101226,,\r\n"
                        + "$GPRMC,120001,A,5055.6000,N,01135.6000,E,,,101226,,\r\n"
                        + "$GPRMC,120002,V,5056.0000,N,01136.0000,E,,,101226,,\r\n"
                        + "$GPRMC,garbage\r\n"
                        + "$GPRMC,120003,A,5056.2000,N,01136.2000,E,,,101226,,*00\r\n").getBytes(StandardCharsets.US_ASCII));
            // Only the three "A" lines count: the "V" line and the unreadable one stay out of the
            // track. The last line, ending in *00, is still drawn as the third point.
            pumpUntil(() -> Double.valueOf(3).equals(tBrowser.evaluate("return track.length")));
            // Degrees plus minutes over 60: 5055.0000 N is 50 + 55/60 = 50.916667, and 01135.6000
            // E is 11 + 35.6/60 = 11.593333.
            assertEquals("50.916667,11.583333 50.926667,11.593333 50.936667,11.603333", tBrowser.evaluate(
                "return track.map(function (p) { return p[0].toFixed(6) + ',' + p[1].toFixed(6); }).join(' ')"));
            // The drawn line on the page holds one point per track entry.
            assertEquals(3.0, tBrowser.evaluate("return document.getElementById('track').points.numberOfItems"));

            ((FGoogleMapsView) tView).showInvalidPosition(); // the state "V" line (the unreadable one: "V" at 0, 0)
            assertEquals("50.933333,11.600000 0.000000,0.000000", tBrowser.evaluate(
                "return invalids.map(function (p) { return p[0].toFixed(6) + ',' + p[1].toFixed(6); }).join(' ')"));
        } finally {
            // Disposed even when an assertion fails, so the next test starts without this view.
            tView.dispose();
        }
    }
}
