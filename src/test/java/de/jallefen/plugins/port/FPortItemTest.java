/*
 * Writes a saved port view under gui/views/901 in the profile, with a TCP client port set to a
 * loopback listener and marked connected. A plugin initialised as "port" then loads the view from
 * that node, and the test waits for the connection.
 */
package de.jallefen.plugins.port;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import de.jallefen.app.FApp;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FTestApp;
import de.jallefen.view.widgets.FView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

/** A TCP client port saved as connected in the profile opens again when its port view is restored. */
class FPortItemTest {

    @Test
    void portSavedAsConnectedReopensWithTheProfile() throws Exception {
        FTestApp.ensure();
        // A listener on a loopback port the OS chooses, with a backlog of 1, plays the remote
        // side.
        try (ServerSocket tPeer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            FNode tSaved = FApp.AppDb.getProfile().node("gui", "views", "901");
            tSaved.putProperty("plugin", "port");
            tSaved.putProperty("create", "portview_show");
            tSaved.node("ports", "1").putProperty("porttype", EPortTypes.TCP_CLIENT);
            // The port's settings live in a child node named porttype under ports/1.
            FNode tSettings = tSaved.node("ports", "1", "porttype");
            tSettings.putProperty("address", "127.0.0.1");
            tSettings.putProperty("portnumber", tPeer.getLocalPort());
            tSettings.putProperty("connected", "1");

            FNode tConfig = new FNode("plugin");
            tConfig.putProperty("name", "port");
            FPortPlugin tPlugin = new FPortPlugin();
            // The plugin is initialised with its name before loadView uses it.
            tPlugin.init(tConfig);
            FView tView = tPlugin.loadView(tSaved);

            // accept waits at most 5 s, and a timeout fails the test with an exception.
            tPeer.setSoTimeout(5000);
            try (Socket tSocket = tPeer.accept()) {
                assertNotNull(tSocket);
                // The connected flag stays "1" once the port has opened again.
                assertEquals("1", tSettings.property("connected"));
            } finally {
                tView.dispose();
            }
        }
    }
}
