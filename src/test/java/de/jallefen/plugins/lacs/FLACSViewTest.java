/*
 * Starts a loopback HTTP server that counts requests and answers any path with a small page,
 * points the lacs/url setting at it, then loads the plugin and opens the view. The test checks the
 * view's saved config node, then waits until the browser has hit the server and settled on that
 * address. The old setting is put back and the server stopped even when the test fails.
 */
package de.jallefen.plugins.lacs;

import static de.jallefen.plugins.FTestApp.pumpUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.jallefen.app.FApp;
import de.jallefen.plugins.FTestApp;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.sun.net.httpserver.HttpServer;

/**
 * The LACS view opened through its action saves <code>create=lacs_show</code> (so a saved profile reopens it) and its
 * browser loads the portal address of the setting <code>lacs/url</code>, here a page served on loopback.
 */
class FLACSViewTest {

    @AfterAll
    static void stopPlugins() {
        FTestApp.stopPlugins();
    }

    @Test
    @Timeout(60)
    void theViewSavesItsOwnActionAndLoadsTheSetPortal() throws Exception {
        FTestApp.ensure();
        AtomicInteger tHits = new AtomicInteger();
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        HttpServer tServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        tServer.createContext("/", pExchange -> {
            tHits.incrementAndGet();
            byte[] tPage = "<html><body>LACS local</body></html>".getBytes(StandardCharsets.UTF_8);
            pExchange.getResponseHeaders().add("Content-Type", "text/html");
            pExchange.sendResponseHeaders(200, tPage.length);
            pExchange.getResponseBody().write(tPage);
            pExchange.close();
        });
        tServer.start();
        // Saved so that finally can put the previous value back.
        String tOld = FApp.AppDb.getSettings().property("lacs", "url");
        try {
            String tUrl = "http://127.0.0.1:" + tServer.getAddress().getPort() + "/portal";
            // Set before the plugin loads and the view is created, so the view opens on this
            // address.
            FApp.AppDb.getSettings().node("lacs").putProperty("url", tUrl);
            FTestApp.plugin("lacs");
            FLACSView tView = (FLACSView) FTestApp.show("lacs_show");
            assertEquals("lacs_show", tView.getConfigNode().property("create"));
            assertEquals("lacs", tView.getConfigNode().property("plugin"));
            // last_used holds the portal address the view opened.
            assertEquals(tUrl, tView.getConfigNode().property("last_used"));
            // Waits for both a real request to the server and the browser's settled URL, not just
            // the setting.
            pumpUntil(() -> tHits.get() > 0 && tUrl.equals(tView.getBrowser().getUrl()));
            tView.dispose();
        } finally {
            FApp.AppDb.getSettings().node("lacs").putProperty("url", tOld);
            tServer.stop(0);
        }
    }
}
