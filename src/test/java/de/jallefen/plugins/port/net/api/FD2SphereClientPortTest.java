/*
 * Tests the REST client port against a JDK HttpServer on a free loopback port. The server's
 * handler checks Basic auth, method and path, records each command in mApiGot and answers with a
 * JSON array that holds the device's reply. Each test builds a port with port(), attaches it to an
 * FPortProbe view, opens it, sends a line through the view and waits on what the view got. A new
 * server is started before each test and stopped after it, and JUnit makes a new test instance per
 * test, so mApiGot starts empty every time.
 */
package de.jallefen.plugins.port.net.api;

import static de.jallefen.plugins.port.FPortProbe.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.port.FPortProbe;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The D2Sphere API port against a local stand-in of the D2Sphere REST API (<code>POST …/rest/ds/v1/devices/&lt;device&gt;/pfal</code>,
 * Basic auth, body: a JSON array of commands, answer: a JSON array of objects with the device's reply in
 * <code>response</code>): a PFAL command of a view and its framed answer; wrong credentials and a refused connection
 * are reported to the view.
 */
class FD2SphereClientPortTest {

    private static final String USER = "workbench";
    private static final String PASS = "secret";
    private static final String DEVICE = "357000000000001";

    /**
     * Created again for each test in startApi; address() reads the port it bound.
     */
    private HttpServer mApi;
    /** the commands the stand-in got */
    private final List<String> mApiGot = new CopyOnWriteArrayList<>();

    /** A view joined to the port. */
    private final FPortProbe mView = new FPortProbe();

    @BeforeEach
    void startApi() throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default; binding
        // to loopback keeps the server off other interfaces.
        mApi = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The context matches by prefix, so every path under it reaches answer(), which then sends
        // 404 for any path other than the one device's pfal path.
        mApi.createContext("/rest/ds/v1/devices/", this::answer);
        mApi.start();
    }

    @AfterEach
    void stopApi() {
        // Delay 0 stops at once, without waiting for open exchanges.
        mApi.stop(0);
    }

    /** Answers as the D2Sphere API does: 401 without the right user, 404 for another device, else the device's reply. */
    private void answer(HttpExchange pExchange) throws IOException {
        String tAuth = pExchange.getRequestHeaders().getFirst("Authorization");
        // The body is read before any branch, so it is drained for 401 and 404 too.
        String tBody = new String(pExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Stays empty unless the 200 branch fills it.
        byte[] tAnswer = new byte[0];
        int tStatus;
        // The header must equal the exact value built from USER and PASS, so a wrong password and
        // a missing header (null) both give 401.
        if (!("Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASS).getBytes(StandardCharsets.UTF_8))).equals(tAuth)) {
            pExchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"D2Sphere\"");
            tStatus = 401;
        } else if (!pExchange.getRequestMethod().equals("POST") || !pExchange.getRequestURI().getPath().equals("/rest/ds/v1/devices/" + DEVICE + "/pfal")) {
            tStatus = 404;
        } else {
            // Only the first array element is taken, e.g. the body ["Cnf.Show"] yields Cnf.Show.
            String tCommand = new JSONArray(tBody).getString(0);
            mApiGot.add(tCommand);
            // Only Cnf.Show gets a reply line; any other command gets an empty reply.
            String tReply = tCommand.equals("Cnf.Show") ? "GPS.Fix=1\n" : "";
            tAnswer = new JSONArray().put(new JSONObject().put("command", tCommand).put("response", tReply)).toString().getBytes(StandardCharsets.UTF_8);
            pExchange.getResponseHeaders().add("Content-Type", "application/json");
            tStatus = 200;
        }
        // HttpServer takes -1 as no body and 0 as chunked, so an empty answer must map to -1.
        pExchange.sendResponseHeaders(tStatus, tAnswer.length > 0 ? tAnswer.length : -1);
        pExchange.getResponseBody().write(tAnswer);
        pExchange.close();
    }

    /**
     * Fixes user and device, takes address and password from the test, and returns what attach
     * gives back.
     */
    private FD2SphereClientPort port(String pAddress, String pPass) {
        FD2SpherePortSettings tSettings = new FD2SpherePortSettings(new FNode("porttype"));
        tSettings.setAddress(pAddress);
        tSettings.setUser(USER);
        tSettings.setPass(pPass);
        tSettings.setDevice(DEVICE);
        FD2SphereClientPort tPort = new FD2SphereClientPort();
        tPort.setSettings(tSettings);
        return mView.attach(tPort);
    }

    private String address() {
        // Has no trailing slash; commandAndItsFramedAnswer adds one and still expects the exact
        // device path, so the port must not send a double slash.
        return "http://127.0.0.1:" + mApi.getAddress().getPort();
    }

    @Test
    void commandAndItsFramedAnswer() throws Exception {
        FD2SphereClientPort tPort = port(address() + "/", PASS);
        assertTrue(tPort.openPort());
        // The server records only Cnf.Show, while the view expects the reply framed as $<command>,
        // each reply line with a leading $, then $SUCCESS and $<end:12>.
        mView.send("$PFAL:ID12,Cnf.Show*5A\r\n");
        mView.await(() -> mView.got().endsWith("$<end:12>\r\n"));
        assertEquals(List.of("Cnf.Show"), mApiGot);
        assertEquals("$<Cnf.Show>\r\n$GPS.Fix=1\r\n$SUCCESS\r\n$<end:12>\r\n", mView.got());
        assertTrue(mView.sent() > 0 && mView.received() > 0);
        tPort.closePort();
        assertFalse(tPort.portIsConnected());
    }

    @Test
    void wrongCredentialsAreReported() throws Exception {
        FD2SphereClientPort tPort = port(address(), "wrong");
        // Opening still returns true with a wrong password; the 401 reaches the view only as a
        // text line after a command is sent.
        assertTrue(tPort.openPort());
        mView.send("$PFAL,Cnf.Show\r\n");
        mView.await(() -> mView.got().equals("REST ERROR STATUS : 401\r\n"));
        assertTrue(mApiGot.isEmpty());
        tPort.closePort();
    }

    @Test
    void refusedConnectionIsReported() throws Exception {
        // Nothing listens on this port, so the connect is refused.
        int tFree = freePort();
        FD2SphereClientPort tPort = port("http://127.0.0.1:" + tFree, PASS);
        assertTrue(tPort.openPort());
        mView.send("$PFAL,Cnf.Show\r\n");
        // The report begins with the address and ends with CRLF; the exception name in between is
        // checked below.
        mView.await(() -> mView.got().startsWith("REST ERROR : http://127.0.0.1:" + tFree) && mView.got().endsWith("\r\n"));
        assertTrue(mView.got().contains("ConnectException"), mView.got());
        tPort.closePort();
    }
}
