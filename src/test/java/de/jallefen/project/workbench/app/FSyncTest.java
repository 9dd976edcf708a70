/*
 * Checks that FSync.sync sends its request to the URL stored under the settings node sync. A
 * loopback HttpServer on a free port records the method, path and Accept header of each request
 * and answers 200 with an empty JSON array. The expected list has exactly one entry, so a second
 * request, another path or another Accept value fails the test.
 */
package de.jallefen.project.workbench.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.jallefen.app.FApp;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/** Sync asks the update server of the setting <code>sync/url</code> (a local HttpServer; needs a display). */
class FSyncTest {
    @Test
    void syncAsksTheConfiguredServer() throws Exception {
        // Requests are added from the server's thread, so a thread-safe list is used.
        List<String> tRequests = new CopyOnWriteArrayList<>();
        // Port 0 picks a free port, and a backlog of 0 uses the system default.
        HttpServer tServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        tServer.createContext("/", pExchange -> {
            tRequests.add(pExchange.getRequestMethod() + " " + pExchange.getRequestURI() + " "
                    + pExchange.getRequestHeaders().getFirst("Accept"));
            byte[] tBody = "[]".getBytes();
            pExchange.sendResponseHeaders(200, tBody.length);
            pExchange.getResponseBody().write(tBody);
            // close ends the exchange; stop(0) in finally shuts the server down without waiting.
            pExchange.close();
        });
        tServer.start();
        Shell tShell = new Shell(Display.getDefault());
        try {
            FApp.AppDb.getSettings().node("sync").putProperty("url",
                    "http://127.0.0.1:" + tServer.getAddress().getPort() + "/tPack/beta/");
            new FSync(tShell).sync();
        } finally {
            tShell.dispose();
            tServer.stop(0);
        }
        assertEquals(List.of("GET /tPack/beta/ application/json"), tRequests);
    }
}
